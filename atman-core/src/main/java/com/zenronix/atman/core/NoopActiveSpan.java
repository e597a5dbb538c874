/*
 * Implements an active span that records nothing: every setter and log method returns this so
 * chained calls still work, deactivate and close have no effect, and every query answers null. Its
 * null context, if passed to the builder's addReference, is dropped there, so it never acts as a
 * parent.
 */
package com.zenronix.atman.core;

import io.opentracing.ActiveSpan;
import io.opentracing.NoopActiveSpanSource;
import io.opentracing.SpanContext;

import java.util.Map;

public class NoopActiveSpan implements NoopActiveSpanSource.NoopActiveSpan {
    @Override
    public void deactivate() {
        // no-op
    }

    @Override
    public void close() {
        // no-op
    }

    @Override
    public ActiveSpan.Continuation capture() {
        // No continuation is produced, so there is nothing to reactivate on another thread.
        return null;
    }

    @Override
    public SpanContext context() {
        return null;
    }

    @Override
    public ActiveSpan setTag(String key, String value) {
        return this;
    }

    @Override
    public ActiveSpan setTag(String key, boolean value) {
        return this;
    }

    @Override
    public ActiveSpan setTag(String key, Number value) {
        return this;
    }

    @Override
    public ActiveSpan log(Map<String, ?> fields) {
        return this;
    }

    @Override
    public ActiveSpan log(long timestampMicroseconds, Map<String, ?> fields) {
        return this;
    }

    @Override
    public ActiveSpan log(String event) {
        return this;
    }

    @Override
    public ActiveSpan log(long timestampMicroseconds, String event) {
        return this;
    }

    @Override
    public ActiveSpan setBaggageItem(String key, String value) {
        return this;
    }

    @Override
    public String getBaggageItem(String key) {
        // Baggage is never stored, so a read after setBaggageItem still gives null.
        return null;
    }

    @Override
    public ActiveSpan setOperationName(String operationName) {
        return this;
    }

    @Override
    public ActiveSpan log(String eventName, Object payload) {
        return this;
    }

    @Override
    public ActiveSpan log(long timestampMicroseconds, String eventName, Object payload) {
        return this;
    }
}
