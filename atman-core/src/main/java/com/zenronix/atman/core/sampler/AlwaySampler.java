/*
 * Sampler that keeps every trace and ignores any ratio it is given.
 */
package com.zenronix.atman.core.sampler;

public class AlwaySampler implements Sampler {
    
    @Override
    public boolean isSampled(String traceId) {
        return true;
    }

    @Override
    public void setRatio(short ratio) {
        
    }
}
