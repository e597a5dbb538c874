/*
 * Static entry point to one shared AtmanTrace taken from AtmanTracing.getInstance(), kept in a
 * volatile field and closed by a shutdown hook when the JVM exits. Callers read trace and span ids
 * from the active span, start spans that become active at once, and pass contexts across process
 * boundaries through TEXT_MAP inject and extract adapters. The error helpers log onto a span and
 * set its status tag to ERR. Spans started here stay active until deactivated; AtmanSpan.finish
 * does this by calling deactivateActiveSpan.
 */
package com.zenronix.atman.core;

import com.zenronix.atman.core.propagation.TextValueExtractAdapter;
import com.zenronix.atman.core.propagation.TextValueInjectAdapter;

import io.opentracing.ActiveSpan;
import io.opentracing.BaseSpan;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.propagation.Format;

import java.util.ArrayList;
import java.util.List;

/**
 * Atman tracing static API.
 * • ActiveSpan will not be invalid after logging exception.
 */
public class Atman {

    private static volatile AtmanTrace atmanTrace = AtmanTracing.getInstance();

    static {
        // The hook closes the tracer at JVM exit; the null check keeps the hook from throwing if
        // no tracer instance was ever obtained.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (null != atmanTrace) {
                atmanTrace.close();
            }
        }));
    }

    private Atman() {
    }

    //----------------------------------------------------
    // get active trace/span id
    //----------------------------------------------------

    public static String getActiveTraceId() {
        ActiveSpan activeSpan = atmanTrace.activeSpan();
        if (null == activeSpan) {
            return null;
        }
        SpanContext context = activeSpan.context();
        // Only AtmanContext carries a trace id, so an active span with any other SpanContext type
        // yields null here, just as having no active span does.
        if (null != context && context instanceof AtmanContext) {
            return ((AtmanContext) context).getTraceId();
        }
        return null;
    }

    public static String getActiveSpanId() {
        ActiveSpan activeSpan = atmanTrace.activeSpan();
        if (null == activeSpan) {
            return null;
        }
        SpanContext context = activeSpan.context();
        if (null != context && context instanceof AtmanContext) {
            return ((AtmanContext) context).getSpanId();
        }
        return null;
    }


    //----------------------------------------------------
    // new span
    //----------------------------------------------------

    public static Span newSpan(String operationName) {
        // startManual only builds the span, and makeActive then puts it on top of the active
        // stack. The caller must still finish it, which also deactivates the active span.
        Span span = atmanTrace.buildSpan(operationName).startManual();
        atmanTrace.makeActive(span);
        return span;
    }

    /**
     * The given trace id becomes the parent trace for the new span; how it is resolved is left to
     * the tracer's span builder.
     */
    public static Span newSpan(String operationName, String traceId) {
        Span span = atmanTrace.buildSpan(operationName, traceId).startManual();
        atmanTrace.makeActive(span);
        return span;
    }

    public static Span newSpan(String operationName, SpanContext spanContext) {
        Span span = atmanTrace.buildSpan(operationName, spanContext).startManual();
        atmanTrace.makeActive(span);
        return span;
    }

    //----------------------------------------------------
    // Active Span
    //----------------------------------------------------

    public static ActiveSpan makeActiveSpan(Span span) {
        return atmanTrace.makeActive(span);
    }

    /**
     * Does nothing when no span is active.
     */
    public static void deactivateActiveSpan() {
        // This deactivates whichever span is active now, which need not be the span the caller has
        // in mind.
        ActiveSpan activeSpan = atmanTrace.activeSpan();
        if (null != activeSpan) {
            activeSpan.deactivate();
        }
    }

    //----------------------------------------------------
    // inject & extract
    //----------------------------------------------------

    public static void inject(SpanContext spanContext, TextValueInjectAdapter injectAdapter) {
        atmanTrace.inject(spanContext, Format.Builtin.TEXT_MAP, injectAdapter);
    }

    public static SpanContext extract(String traceId) {
        // Wraps a bare trace id in an extract adapter, so callers that carry only the id string
        // can rebuild a parent context.
        return atmanTrace.extract(Format.Builtin.TEXT_MAP, new TextValueExtractAdapter(traceId));
    }

    public static SpanContext extract(TextValueExtractAdapter extractAdapter) {
        return atmanTrace.extract(Format.Builtin.TEXT_MAP, extractAdapter);
    }

    //----------------------------------------------------
    // logs
    //----------------------------------------------------

    public static void error(BaseSpan span, String message) {
        // On an AtmanSpan the timestamp only appears in the error text for a finished span. Logs
        // are a map keyed by field name, so a later "message" entry replaces an earlier one.
        span.log(System.currentTimeMillis(), "message", message);
        span.setTag(AtmanConfig.STATUS_KEY, AtmanConfig.Status.ERR.getCode());
    }

    public static void exception(BaseSpan span, Throwable t) {
        // getMessage can be null; AtmanSpan.log(String, Object) then returns without logging, so
        // only the stack trace is recorded.
        span.log(System.currentTimeMillis(), "message", t.getMessage());
        span.log(System.currentTimeMillis(), "stackTrace", getStackTrace(t));
        span.setTag(AtmanConfig.STATUS_KEY, AtmanConfig.Status.ERR.getCode());
    }

    /**
     * Each collected line gets a trailing newline. For a RuntimeException caused by an
     * IOException, the result is the RuntimeException line, its "    at" frames, "Caused by: "
     * plus the IOException line, then its frames.
     */
    public static String getStackTrace(Throwable t) {
        List<String> stacks = new ArrayList<>();
        fullStackTrace(stacks, t, (byte) 0);
        StringBuilder string = new StringBuilder();
        for (String stack : stacks) {
            string.append(stack).append("\n");
        }
        return string.toString();
    }

    /**
     * type 0 marks the outermost throwable, 0x01 a cause and 0x02 a suppressed one. The order is
     * the header, then the frames, then each suppressed throwable in full, then the cause, handled
     * recursively.
     */
    public static void fullStackTrace(List<String> stacks, Throwable t, byte type) {
        if (0x01 == type) {
            stacks.add("Caused by: " + t.toString());
        } else if (0x02 == type) {
            stacks.add("    Suppressed: " + t.toString());
        } else {
            stacks.add(t.toString());
        }

        StackTraceElement[] stackTraces = t.getStackTrace();
        for (int i = 0, length = stackTraces.length; i < length; i++) {
            // Frames of suppressed throwables use eight spaces so they sit under their four-space
            // "Suppressed:" header.
            if (0x02 == type) {
                stacks.add("        at " + stackTraces[i].toString());
            } else {
                stacks.add("    at " + stackTraces[i].toString());
            }
        }

        Throwable[] suppressed = t.getSuppressed();
        if (null != suppressed && 0 < suppressed.length) {
            for (Throwable sce : suppressed) {
                fullStackTrace(stacks, sce, (byte) 0x02);
            }
        }

        Throwable cause = t.getCause();
        if (null != cause) {
            fullStackTrace(stacks, cause, (byte) 0x01);
        }
    }
}
