package com.zenronix.atman.core.propagation;

import io.opentracing.propagation.TextMap;

import java.util.Iterator;
import java.util.Map;

/**
 * Inject carrier that keeps the one value a codec puts, for the caller to send on, for example as
 * the "atman-trace" HTTP header.
 */
public class TextValueInjectAdapter implements TextMap {
    private String traceValue;

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
        throw new UnsupportedOperationException("TextValueInjectAdapter should only be used with Tracer.inject()");
    }

    @Override
    public void put(String key, String value) {
        this.traceValue = value;
    }

    public String getTraceValue() {
        return traceValue;
    }
}
