/*
 * Wall-clock timer in milliseconds that starts when built and fixes its finish time on the first
 * read of it, so repeated reads give one stable duration.
 */
package com.zenronix.atman.core.clock;

public class MillisClock implements Clock {
    private final long createTimestamp;
    
    private long finishTime = 0L;
    
    public MillisClock(){
        this.createTimestamp = this.getMillis();
    }

    @Override
    public long getStartTime() {
        return createTimestamp;
    }
    
    @Override
    public long getFinishTime() {
        // Zero marks a finish not yet taken; after the first read, getDuration and getFinishTime
        // keep returning the same values.
        if ( 0L == finishTime ) {
            this.finishTime = this.getMillis();
        }
        return finishTime;
    }
    
    @Override
    public long getDuration() {
       return this.getFinishTime() - this.createTimestamp;
    }
    
    private long getMillis(){
       return System.currentTimeMillis();
    }

}
