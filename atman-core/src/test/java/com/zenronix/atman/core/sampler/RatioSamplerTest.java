package com.zenronix.atman.core.sampler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The bucket of a trace id is |hashCode| % 100 + 1, sampled when it is at most the ratio.
 */
public class RatioSamplerTest {

    @Test
    public void samplesTraceIdsWhoseBucketIsWithinTheRatio() {
        RatioSampler sampler = new RatioSampler();
        assertTrue(sampler.isSampled("a"));
        assertFalse(sampler.isSampled(""));
        assertFalse(sampler.isSampled(null));

        // "a" hashes to 97, bucket 98; "trace-1" to -1067402839, bucket 40
        sampler.setRatio((short) 98);
        assertTrue(sampler.isSampled("a"));
        sampler.setRatio((short) 97);
        assertFalse(sampler.isSampled("a"));
        sampler.setRatio((short) 40);
        assertTrue(sampler.isSampled("trace-1"));
        sampler.setRatio((short) 39);
        assertFalse(sampler.isSampled("trace-1"));
        sampler.setRatio((short) 0);
        assertFalse(sampler.isSampled("zz"));
    }
}
