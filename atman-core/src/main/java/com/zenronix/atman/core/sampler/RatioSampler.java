/*
 * Keeps roughly ratio percent of traces, deciding from the trace id's hash so the same id always
 * gets the same answer.
 */
package com.zenronix.atman.core.sampler;

import com.zenronix.atman.core.AtmanConfig;
import com.zenronix.atman.core.utils.StringUtils;

public class RatioSampler implements Sampler {
    
    private short ratio = AtmanConfig.SAMPLED_VAL;
    
    public RatioSampler() {
        
    }
    
    @Override
    public boolean isSampled(String traceId) {
        if ( StringUtils.isEmpty(traceId) ) {
            return false;
        }
        // With ratio 30, a hash of 1234 gives 1234 % 100 + 1 = 35, above 30, so the trace is
        // dropped; a ratio of 100 keeps every non-empty id.
        int hc = Math.abs(traceId.hashCode());
        if ( (((hc % 100) + 1) <= this.ratio) ) {
            return true;
        }
        return false;
    }

    @Override
    public void setRatio(short ratio) {
        this.ratio = ratio;
    }
}
