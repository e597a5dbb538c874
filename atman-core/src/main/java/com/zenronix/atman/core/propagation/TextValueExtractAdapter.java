/*
 * Wraps one propagated trace value as a carrier for Tracer.extract(). Iterating yields a single
 * entry, keyed by TextMapCodec.SPAN_CONTEXT_KEY, for a codec to read, and put() always throws.
 */
package com.zenronix.atman.core.propagation;

import io.opentracing.propagation.TextMap;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Extract carrier built from one value, which it gives under {@link TextMapCodec#SPAN_CONTEXT_KEY}.
 */
public class TextValueExtractAdapter implements TextMap {
    private final Map<String, String> entries;

    public TextValueExtractAdapter(String traceValue) {
        // The map cannot be changed, and a null traceValue is kept as the entry's value.
        this.entries = Collections.singletonMap(TextMapCodec.SPAN_CONTEXT_KEY, traceValue);
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        return entries.entrySet().iterator();
    }

    @Override
    public void put(String key, String value) {
        throw new UnsupportedOperationException("TextValueExtractAdapter should only be used with Tracer.extract()");
    }
}
