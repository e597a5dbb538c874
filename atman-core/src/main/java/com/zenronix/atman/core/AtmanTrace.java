/*
 * Tracer that can also build spans under a parent trace id or context, and be closed.
 */
package com.zenronix.atman.core;

import io.opentracing.SpanContext;
import io.opentracing.Tracer;

/**
 * Atman tracing API.
 */
public interface AtmanTrace extends Tracer {

    SpanBuilder buildSpan(String operationName, String parentTraceId);

    SpanBuilder buildSpan(String operationName, SpanContext parentSpanContext);

    void close();
}
