/*
 * Turns a span into JSON text using the shared Gson instance held in AtmanConfig.
 */
package com.zenronix.atman.core.reporter;

import com.zenronix.atman.core.AtmanConfig;

import io.opentracing.Span;

public class GsonSerializer implements Serializer {

    public GsonSerializer() {

    }

    @Override
    public String serialize(Span span) {
        return AtmanConfig.GSON.toJson(span);
    }
}
