/*
 * Sampler that drops every trace and ignores any ratio it is given.
 */
package com.zenronix.atman.core.sampler;

public class NoopSampler implements Sampler {
    
    @Override
    public boolean isSampled(String traceId) {
        return false;
    }

    @Override
    public void setRatio(short ratio) {
        
    }
}
