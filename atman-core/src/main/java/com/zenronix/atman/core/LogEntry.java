/*
 * Record of one log event: a timestamp plus a read-only field map.
 */
package com.zenronix.atman.core;

import com.zenronix.atman.core.utils.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class LogEntry {
    private final long timestamp;
    private Map<String, Object> fields;

    public LogEntry(long timestamp, Map<String, Object> fields) {
        this.timestamp = timestamp;
        // The map is wrapped, not copied, so later changes to the caller's map show through the
        // view.
        this.fields = Collections.unmodifiableMap(fields);
    }

    /**
     * A null or empty message and a null payload are left out, so the map holds zero, one or two
     * keys.
     */
    public LogEntry(long timestamp, String message, Object payload) {
        this.timestamp = timestamp;
        Map<String, Object> tmpMap = new HashMap<>();
        if (!StringUtils.isEmpty(message)) {
            tmpMap.put("message", message);
        }
        if (null != payload) {
            tmpMap.put("payload", payload);
        }
        fields = Collections.unmodifiableMap(tmpMap);
    }

    public long timestamp() {
        return timestamp;
    }

    public Map<String, Object> fields() {
        return fields;
    }
}
