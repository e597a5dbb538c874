/*
 * Drives the core end to end through Atman and AtmanTracing, and checks the JSON lines
 * LogFileReporter logs, captured per test in an in-memory list. The tests cover span nesting
 * through the active span, contexts that round-trip through inject and extract, errors and
 * exceptions that mark a span and log stack traces, and the tracer's builder handling references,
 * tags and the active span. The tests share Atman's active-span state, so a span left active by
 * one test changes what the next one sees.
 */
package com.zenronix.atman.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenronix.atman.core.propagation.TextValueExtractAdapter;
import com.zenronix.atman.core.propagation.TextValueInjectAdapter;
import com.zenronix.atman.core.reporter.LogFileReporter;

import io.opentracing.References;
import io.opentracing.Span;
import io.opentracing.propagation.Format;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The core's tracing, propagation and reporting, through Atman and AtmanTracing, reading the
 * lines LogFileReporter writes.
 */
public class AtmanTest {
    /**
     * The appender keeps each logged event in a list, so a test can read reported lines by index
     * in the order the spans finished.
     */
    private final Logger reporterLogger = (Logger) LoggerFactory.getLogger(LogFileReporter.class);
    private final ListAppender<ILoggingEvent> reported = new ListAppender<>();

    /**
     * With additivity off, reported lines go only to the list and not to the appenders of ancestor
     * loggers.
     */
    @Before
    public void captureReportedLines() {
        reported.start();
        reporterLogger.addAppender(reported);
        reporterLogger.setAdditive(false);
    }

    /**
     * Restores the logger for later tests. JUnit 4 creates a new test object for each method, so
     * each test also gets a fresh, empty list.
     */
    @After
    public void stopCapture() {
        reporterLogger.detachAppender(reported);
        reporterLogger.setAdditive(true);
    }

    /**
     * Parses the message of the index-th reported event as a JSON object. Index 0 is the first
     * span finished in the test.
     */
    private JsonObject line(int index) {
        return JsonParser.parseString(reported.list.get(index).getFormattedMessage()).getAsJsonObject();
    }

    /**
     * The cast gives access to the ids and throws ClassCastException for spans from any other
     * tracer.
     */
    private static AtmanContext context(Span span) {
        return (AtmanContext) span.context();
    }

    @Test
    public void newSpanStartsTraceAndNestsChildren() {
        Span parent = Atman.newSpan("parent");
        // The pom sets the environment variable ATMAN_PREFIX to ENV- for the tests.
        assertTrue(context(parent).getTraceId().startsWith("ENV-"));
        // A root span's parent id is empty, not null.
        assertEquals("", context(parent).getParentId());
        Span child = Atman.newSpan("child");
        assertEquals(context(parent).getTraceId(), context(child).getTraceId());
        assertEquals(context(parent).getSpanId(), context(child).getParentId());

        // Finishing the child makes the parent active again.
        child.finish();
        assertEquals(context(parent).getSpanId(), Atman.getActiveSpanId());
        parent.finish();

        // Lines come in finish order, so the child is at index 0 and the parent at index 1.
        assertEquals(2, reported.list.size());
        assertEquals("child", line(0).get("op").getAsString());
        assertEquals(context(parent).getSpanId(), line(0).get("pi").getAsString());
        assertEquals("parent", line(1).get("op").getAsString());
    }

    @Test
    public void activeIdsFollowTheActiveSpan() {
        // This requires that no span is active when the test starts.
        assertNull(Atman.getActiveTraceId());
        assertNull(Atman.getActiveSpanId());
        Span span = Atman.newSpan("active");
        assertEquals(context(span).getTraceId(), Atman.getActiveTraceId());
        assertEquals(context(span).getSpanId(), Atman.getActiveSpanId());
        span.finish();
        assertNull(Atman.getActiveTraceId());
    }

    @Test
    public void injectedContextContinuesTheTrace() {
        Span upstream = Atman.newSpan("upstream");
        TextValueInjectAdapter carrier = new TextValueInjectAdapter();
        // Inject writes the whole context as one string into the carrier. Extracting that string
        // gives a context whose span id becomes the downstream span's parent id.
        Atman.inject(upstream.context(), carrier);
        upstream.finish();

        Span downstream = Atman.newSpan("downstream", Atman.extract(carrier.getTraceValue()));
        assertEquals(context(upstream).getTraceId(), context(downstream).getTraceId());
        assertEquals(context(upstream).getSpanId(), context(downstream).getParentId());
        assertTrue(context(downstream).getSampled());
        downstream.finish();

        // The test expects these results for colon-separated values: six fields ending in false
        // give an unsampled context, one field is taken as the trace id, and two fields or an
        // empty string give null.
        assertFalse(((AtmanContext) Atman.extract("t-1:s-1:::svc:false")).getSampled());
        assertEquals("foreign-id", ((AtmanContext) Atman.extract("foreign-id")).getTraceId());
        assertNull(Atman.extract("t-1:s-1"));
        assertNull(Atman.extract(""));

        AtmanTracing tracer = AtmanTracing.getInstance();
        TextValueInjectAdapter headers = new TextValueInjectAdapter();
        // Through HTTP_HEADERS, the fields t-1, s-1, "", "", svc and true are joined with colons,
        // and each colon is percent-encoded as %3A. Extracting through TextValueExtractAdapter
        // decodes them again, as the span id check shows.
        tracer.inject(new AtmanContext("t-1", "s-1", "", "", "svc", true), Format.Builtin.HTTP_HEADERS, headers);
        assertEquals("t-1%3As-1%3A%3A%3Asvc%3Atrue", headers.getTraceValue());
        AtmanContext back = (AtmanContext) tracer.extract(Format.Builtin.HTTP_HEADERS, new TextValueExtractAdapter(headers.getTraceValue()));
        assertEquals("s-1", back.getSpanId());
        // The BINARY format gives null rather than throwing, even with a null carrier.
        assertNull(tracer.extract(Format.Builtin.BINARY, null));
    }

    @Test
    public void errorsMarkTheSpanAndLogTheStackTrace() {
        Span failing = Atman.newSpan("error");
        // error() sets the status tag to ERR and logs the text under the key "message".
        Atman.error(failing, "bad input");
        failing.finish();
        assertEquals("ERR", line(0).getAsJsonObject("tags").get("status").getAsString());
        assertEquals("bad input", line(0).getAsJsonObject("logs").get("message").getAsString());

        // A cause plus a suppressed exception pin the stack-trace layout. Frames are indented four
        // spaces, the Suppressed section one level deeper, and it comes before Caused by.
        RuntimeException top = new RuntimeException("top", new IOException("disk"));
        top.addSuppressed(new IllegalStateException("closing"));
        Span throwing = Atman.newSpan("exception");
        Atman.exception(throwing, top);
        throwing.finish();
        String stackTrace = line(1).getAsJsonObject("logs").get("stackTrace").getAsString();
        assertEquals("ERR", line(1).getAsJsonObject("tags").get("status").getAsString());
        // The first frame is in this test class because top was created here.
        assertTrue(stackTrace.startsWith("java.lang.RuntimeException: top\n    at " + getClass().getName()));
        int suppressed = stackTrace.indexOf("\n    Suppressed: java.lang.IllegalStateException: closing\n        at ");
        int cause = stackTrace.indexOf("\nCaused by: java.io.IOException: disk\n    at ");
        assertTrue(0 < suppressed && suppressed < cause);

        Span logging = Atman.newSpan("log");
        // Logging a Throwable under "error" stores the same text that Atman.getStackTrace gives,
        // under the key stackTrace.
        logging.log("error", top);
        logging.finish();
        assertEquals(Atman.getStackTrace(top), line(2).getAsJsonObject("logs").get("stackTrace").getAsString());
    }

    @Test
    public void finishedSampledSpanIsOneJsonLine() {
        Span span = Atman.newSpan("reported");
        span.log("event", "done");
        span.finish();
        // Once a span is finished, setTag throws IllegalStateException.
        try {
            span.setTag("late", "x");
            fail("a finished span took a tag");
        } catch (IllegalStateException expected) {
            // finished spans refuse tags
        }
        // A context extracted with sampled set to false gives a span that is never reported, so
        // only one line is captured.
        Atman.newSpan("unsampled", Atman.extract("t-2:s-2:::svc:false")).finish();

        assertEquals(1, reported.list.size());
        // ti and si must match the span's context, and pi and pn must be empty for a root span.
        // The test also expects st to be all digits and dt to be non-negative.
        JsonObject line = line(0);
        assertEquals(context(span).getTraceId(), line.get("ti").getAsString());
        assertEquals("", line.get("pi").getAsString());
        assertEquals("", line.get("pn").getAsString());
        assertEquals(AtmanConfig.SERVICE_NAME_VAL, line.get("sn").getAsString());
        assertEquals(context(span).getSpanId(), line.get("si").getAsString());
        assertTrue(line.get("st").getAsString().matches("\\d+"));
        assertTrue(0 <= line.get("dt").getAsLong());
        assertEquals("reported", line.get("op").getAsString());
        JsonObject tags = line.getAsJsonObject("tags");
        // The version tag must start with three dot-separated digit groups, and anything may
        // follow them.
        assertTrue(tags.get("version").getAsString().matches("\\d+\\.\\d+\\.\\d+.*"));
        assertEquals(AtmanConfig.HOST_IP_VAL, tags.get("hostip").getAsString());
        assertEquals(AtmanConfig.HOST_NAME_VAL, tags.get("hostname").getAsString());
        assertEquals("OK", tags.get("status").getAsString());
        assertEquals("done", line.getAsJsonObject("logs").get("event").getAsString());
    }

    @Test
    public void tracerBuildsSpansFromReferencesAndTags() {
        AtmanTracing tracer = AtmanTracing.getInstance();
        Span active = Atman.newSpan("active");
        // The explicit CHILD_OF reference wins over the FOLLOWS_FROM reference added before it, so
        // the trace id and parent id come from t-c and s-c.
        Span span = tracer.buildSpan("built")
                .addReference(References.FOLLOWS_FROM, new AtmanContext("t-f", "s-f", "", "", "svc", true))
                .asChildOf(new AtmanContext("t-c", "s-c", "", "", "svc", true))
                .withTag("text", "v").withTag("flag", true).withTag("count", 3)
                .startManual();
        assertEquals("t-c", context(span).getTraceId());
        assertEquals("s-c", context(span).getParentId());

        // The built span becomes active on top of "active", and finishing it restores "active".
        Atman.makeActiveSpan(span);
        span.finish();
        assertEquals(context(active).getSpanId(), Atman.getActiveSpanId());
        // Tags keep their JSON types: string, boolean and number.
        JsonObject tags = line(0).getAsJsonObject("tags");
        assertEquals("v", tags.get("text").getAsString());
        assertTrue(tags.get("flag").getAsBoolean());
        assertEquals(3, tags.get("count").getAsInt());

        // With only a FOLLOWS_FROM reference, that reference's span id becomes the parent id.
        assertEquals("s-f", context(tracer.buildSpan("follows")
                .addReference(References.FOLLOWS_FROM, new AtmanContext("t-f", "s-f", "", "", "svc", true))
                .startManual()).getParentId());
        // ignoreActiveSpan gives a root span even while "active" is active. Without it, the active
        // span becomes the parent.
        assertEquals("", context(tracer.buildSpan("root").ignoreActiveSpan().startManual()).getParentId());
        assertEquals(context(active).getSpanId(), context(tracer.buildSpan("under").startManual()).getParentId());
        active.finish();

        // Deactivating finishes the span when no span is active any more.
        tracer.buildSpan("closed").startActive().deactivate();
        // Only "built" and "active" were reported before this span, so it is at index 2. The
        // manual spans follows, root and under are never finished.
        assertEquals("closed", line(2).get("op").getAsString());
    }
}
