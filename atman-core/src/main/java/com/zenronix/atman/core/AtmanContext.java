/*
 * Span context that stores every field, including trace id, span id, parent data, service name and
 * the sampling flag, as string entries in one mutable HashMap. The getters read these fixed keys
 * back, so changing the baggage through withBaggage, withBaggageItem or the map from getBaggage
 * also changes the ids.
 */
package com.zenronix.atman.core;

import io.opentracing.SpanContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation for {@link SpanContext}.
 */
public class AtmanContext implements SpanContext {

    private final Map<String, String> baggage = new HashMap<>();

    public AtmanContext(String traceId, String spanId, String parentId, String parentName, String serviceName, Boolean canSampled) {
        withBaggageItem("traceId", traceId);
        withBaggageItem("spanId", spanId);
        withBaggageItem("parentId", parentId);
        withBaggageItem("parentName", parentName);
        withBaggageItem("serviceName", serviceName);
        // A null canSampled is stored as the text "null", which getSampled later reads as false.
        withBaggageItem("sampled", String.valueOf(canSampled));
    }

    /**
     * Returns the live map, not a copy, so writes through it change this context.
     */
    public Map<String, String> getBaggage() {
        return baggage;
    }

    public String getBaggageItem(String key) {
        return baggage.get(key);
    }

    /**
     * putAll replaces existing keys, so incoming baggage that holds "traceId" or "spanId"
     * overwrites the ids.
     */
    public AtmanContext withBaggage(Map<String, String> baggage) {
        this.baggage.putAll(baggage);
        return this;
    }

    public AtmanContext withBaggageItem(String key, String val) {
        baggage.put(key, val);
        return this;
    }

    public Iterable<Map.Entry<String, String>> baggageItems() {
        return baggage.entrySet();
    }

    public String getTraceId() {
        return this.getBaggageItem("traceId");
    }

    public String getSpanId() {
        return this.getBaggageItem("spanId");
    }

    public String getParentId() {
        return this.getBaggageItem("parentId");
    }

    public String getParentName() {
        return this.getBaggageItem("parentName");
    }

    public String getServiceName() {
        return this.getBaggageItem("serviceName");
    }

    public boolean getSampled() {
        // Any text other than "true", ignoring case, including a missing entry, yields false.
        return Boolean.valueOf(this.getBaggageItem("sampled"));
    }
}
