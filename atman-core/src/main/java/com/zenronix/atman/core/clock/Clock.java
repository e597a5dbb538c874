/*
 * Contract for timing a unit of work by its start, finish and elapsed time.
 */
package com.zenronix.atman.core.clock;

public interface Clock {
    public long getStartTime();
    public long getFinishTime();
    public long getDuration();
}
