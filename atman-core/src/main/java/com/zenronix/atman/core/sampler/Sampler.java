/*
 * Decides from a trace id whether a trace is recorded; setRatio tunes implementations that sample
 * at a rate.
 */
package com.zenronix.atman.core.sampler;

public interface Sampler {
    
    public boolean isSampled(String traceId);
    
    public void setRatio(short ratio);
}
