/*
 * Span that copies its ids out of an AtmanContext when built, collects tags and logs in concurrent
 * maps, and hands itself to the Reporter on the first finish if the context says it is sampled.
 * Once finished, setting tags, logs or baggage throws IllegalStateException, while
 * setOperationName still works. Timestamp arguments are ignored throughout. The nested Serializer
 * writes the span as compact JSON for reporting and refuses to read spans back.
 */
package com.zenronix.atman.core;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.zenronix.atman.core.clock.Clock;
import com.zenronix.atman.core.reporter.Reporter;
import com.zenronix.atman.core.utils.StringUtils;

import io.opentracing.Span;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation for {@link Span}.
 */
@JsonAdapter(AtmanSpan.Serializer.class)
public class AtmanSpan implements Span {

    /**
     * The ids are copied once, so later baggage changes to the context do not alter what the
     * serializer writes.
     */
    private final String traceId;
    private final String spanId;
    private final String parentId;
    private final String parentName;
    private String operationName;

    private final transient Clock clock;
    private final transient Reporter reporter;
    private final transient AtmanContext context;

    /**
     * Tags for span.
     */
    private final Map<String, Object> tags = new ConcurrentHashMap<>();

    /**
     * Logs for span.
     */
    private final Map<String, Object> logs = new ConcurrentHashMap<>();

    /**
     * Read under this span's lock in finish and finishedCheck; once true it is never reset.
     */
    private transient volatile boolean finished = false;

    public AtmanSpan(String operationName, AtmanContext context, Clock clock, Reporter reporter) {
        this.traceId = context.getTraceId();
        this.spanId = context.getSpanId();
        this.parentId = context.getParentId();
        this.parentName = context.getParentName();
        this.operationName = operationName;
        this.context = context;
        this.clock = clock;
        this.reporter = reporter;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    @Override
    public synchronized void finish() {
        // A second finish returns here, so a span is reported at most once.
        if (this.finished) {
            return;
        }
        this.finished = true;
        // The return value is discarded; the serializer later reads start time and duration from
        // the same clock.
        this.clock.getFinishTime();
        // This deactivates whatever span is active now, which is this span only if it is on top of
        // the active stack.
        Atman.deactivateActiveSpan();
        if (this.context.getSampled()) {
            this.reporter.report(this);
        }
    }

    @Override
    public void finish(long finishMicros) {
        // finishMicros is ignored; the clock decides the finish time.
        finish();
    }

    @Override
    public synchronized AtmanContext context() {
        return this.context;
    }

    @Override
    public Span setTag(String key, String value) {
        return setObjectTag(key, value);
    }

    @Override
    public Span setTag(String key, boolean value) {
        return setObjectTag(key, value);
    }

    @Override
    public Span setTag(String key, Number value) {
        return setObjectTag(key, value);
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so setTag with a null value throws
     * NullPointerException. Holding the span lock keeps a tag from landing after finish has set
     * the flag.
     */
    private synchronized AtmanSpan setObjectTag(String key, Object value) {
        finishedCheck("Adding tag {%s:%s} to already finished span", key, value);
        this.tags.put(key, value);
        return this;
    }

    @Override
    public Span log(Map<String, ?> fields) {
        // Passes 0 because timestamps are not stored; the value only appears in the error message.
        return log(0, fields);
    }

    @Override
    public final synchronized AtmanSpan log(long timestampMicroseconds, Map<String, ?> fields) {
        finishedCheck("Adding logs %s at %d to already finished span", fields, timestampMicroseconds);
        // putAll overwrites same-named fields, so logging "event" twice keeps only the last value.
        // A null field value throws, as it does for tags.
        this.logs.putAll(fields);
        return this;
    }

    @Override
    public Span log(String event) {
        return log(Collections.singletonMap("event", event));
    }

    @Override
    public Span log(long timestampMicroseconds, String event) {
        // The timestamp is dropped and the event is stored under "event".
        return log(event);
    }

    @Override
    public Span log(String eventName, Object payload) {
        // An empty name or a null payload is dropped without error, before any finished check.
        if (StringUtils.isEmpty(eventName) || null == payload) {
            return this;
        }

        // Throwables always go under "stackTrace", whatever eventName is, as the text that
        // Atman.getStackTrace lays out.
        if (payload instanceof Throwable) {
            return log(0, Collections.singletonMap("stackTrace", Atman.getStackTrace((Throwable) payload)));
        }
        return log(0, Collections.singletonMap(eventName, payload));
    }

    @Override
    public Span log(long timestampMicroseconds, String eventName, Object payload) {
        return log(eventName, payload);
    }

    @Override
    public synchronized Span setBaggageItem(String key, String value) {
        finishedCheck("Adding baggage {%s:%s} to already finished span", key, value);
        this.context.withBaggageItem(key, value);
        return this;
    }

    public String getBaggageItem(String key) {
        return this.context.getBaggageItem(key);
    }

    @Override
    public Span setOperationName(String operationName) {
        // This is neither synchronized nor checked against finished, so a rename after finish
        // succeeds but can be missed by a reporter that has already serialized the span.
        this.operationName = operationName;
        return this;
    }

    /**
     * The format arguments fill a message, for example "Adding tag {k:v} to already finished
     * span".
     */
    private synchronized void finishedCheck(String format, Object... args) {
        if (finished) {
            throw new IllegalStateException(String.format(format, args));
        }
    }

    /**
     * Write-only Gson serializer for {@link AtmanSpan}.
     */
    static class Serializer extends TypeAdapter<AtmanSpan> {
        @Override
        public void write(JsonWriter out, AtmanSpan span) throws IOException {
            out.beginObject();
            // Short field names keep each reported record small: ti trace, pi parent, pn parent
            // name, sn service, si span, st start, dt duration, op operation.
            out.name("ti").value(span.traceId);
            out.name("pi").value(span.parentId);
            out.name("pn").value(span.parentName);
            // The service name comes from the global AtmanConfig value, not from the context's
            // serviceName entry.
            out.name("sn").value(AtmanConfig.SERVICE_NAME_VAL);
            out.name("si").value(span.spanId);

            // The start time is written as a string, while the duration is written as a plain
            // number.
            out.name("st").value(String.valueOf(span.clock.getStartTime()));
            out.name("dt").value(span.clock.getDuration());
            out.name("op").value(span.operationName);

            if (span.tags != null) {
                // AtmanConfig.GSON writes Long values as strings and keeps null entries, so a Long
                // tag of 42 appears as "42".
                out.name("tags").jsonValue(AtmanConfig.GSON.toJson(span.tags));
            }
            if (span.logs != null) {
                out.name("logs").jsonValue(AtmanConfig.GSON.toJson(span.logs));
            }
            out.endObject();
        }

        @Override
        public AtmanSpan read(JsonReader in) throws IOException {
            // Spans are only serialized here; reading one back always fails with IOException.
            throw new IOException("Can't deserialize span at agent side for performance consideration");
        }
    }
}
