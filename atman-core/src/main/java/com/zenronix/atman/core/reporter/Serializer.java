/*
 * Converts a span into a string for a Reporter to write out.
 */
package com.zenronix.atman.core.reporter;

import io.opentracing.Span;

public interface Serializer {
    public String serialize(Span span);
}
