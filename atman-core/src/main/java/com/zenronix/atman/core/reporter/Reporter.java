/*
 * Destination for spans, with close to release whatever the reporter holds.
 */
package com.zenronix.atman.core.reporter;

import io.opentracing.Span;

public interface Reporter {
    
    public void report(Span span);
    
    public void close();

}
