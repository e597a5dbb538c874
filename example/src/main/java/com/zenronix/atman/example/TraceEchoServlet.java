/*
 * Reads the whole request body, then works inside a child span named echo. The span is marked as
 * an error when the body is empty. The servlet answers in plain text with the body, the active
 * trace id and the span's context as injected into a carrier. The span is finished in finally, so
 * it is reported even when writing the response throws.
 */
package com.zenronix.atman.example;

import com.zenronix.atman.core.Atman;
import com.zenronix.atman.core.propagation.TextValueInjectAdapter;

import io.opentracing.Span;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Example servlet behind AtmanServletFilter: works in a child span of the request's span and
 * answers with the body it read, the active trace id and the child's injected context.
 */
public class TraceEchoServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder body = new StringBuilder();
        BufferedReader reader = request.getReader();
        // readLine strips line breaks, so a body of several lines is echoed as one joined line.
        // Only an empty body triggers the error.
        for (String line = reader.readLine(); null != line; line = reader.readLine()) {
            body.append(line);
        }

        Span span = Atman.newSpan("echo");
        try {
            if (0 == body.length()) {
                Atman.error(span, "empty body");
            }
            TextValueInjectAdapter carrier = new TextValueInjectAdapter();
            Atman.inject(span.context(), carrier);

            response.setContentType("text/plain;charset=UTF-8");
            PrintWriter writer = response.getWriter();
            writer.println("body: " + body);
            // This prints the active trace id, which is the echo span's trace id while that span
            // is active.
            writer.println("traceId: " + Atman.getActiveTraceId());
            writer.println("atman-trace: " + carrier.getTraceValue());
        } finally {
            span.finish();
        }
    }
}
