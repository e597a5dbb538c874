/*
 * Runs AtmanServletFilter for REQUEST dispatches in front of EchoServlet, inside one embedded
 * Jetty server shared by all tests. The tests send real HTTP requests to it with
 * HttpURLConnection. Each test captures the lines LogFileReporter logs and keeps only the request
 * spans. It checks their tags and logs, how a trace continues from a header, which URIs are
 * excluded, and how the filter handles a failing servlet. Because the servlet echoes what it read,
 * the tests also show that the body is still readable after the filter has read it.
 */
package com.zenronix.atman.plugin.web.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenronix.atman.core.Atman;
import com.zenronix.atman.core.AtmanContext;
import com.zenronix.atman.core.propagation.TextValueInjectAdapter;
import com.zenronix.atman.core.reporter.LogFileReporter;

import io.opentracing.Span;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * AtmanServletFilter in an embedded Jetty on a loopback port, before a servlet that echoes the
 * body it reads.
 */
public class AtmanServletFilterTest {
    /**
     * These fields are shared by all tests: the server, and a base URL built from the port Jetty
     * picked.
     */
    private static Server server;
    private static String base;
    /**
     * The counter is static because Jetty creates the servlet instance, and the servlet needs a
     * place to count the /fail requests that reach it.
     */
    private static final AtomicInteger failures = new AtomicInteger();

    private final Logger reporterLogger = (Logger) LoggerFactory.getLogger(LogFileReporter.class);
    private final ListAppender<ILoggingEvent> reported = new ListAppender<>();

    /**
     * Answers with the body it read through getInputStream(), and throws for /fail.
     */
    public static class EchoServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            // getRequestURI leaves out the query string, so /fail with a query also matches.
            if ("/fail".equals(request.getRequestURI())) {
                failures.incrementAndGet();
                throw new ServletException("downstream failed");
            }
            // The servlet reads through getInputStream, so the echo shows whether the body was
            // still available after the filter read it.
            response.getOutputStream().write(readAll(request.getInputStream()));
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        ((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.INFO);
        // Port 0 lets the operating system choose a free loopback port, which is read back from
        // the connector after start.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        // The filter covers every path but only REQUEST dispatches, so forwards and includes pass
        // without it.
        FilterHolder filter = context.addFilter(AtmanServletFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        // excludedUrisPassWithNoSpan expects both /static/app.js and /site.css to pass through
        // with no span under this setting.
        filter.setInitParameter("exclusions", "/static, .css");
        context.addServlet(EchoServlet.class, "/*");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * The same capture as in the core tests: during each test, reported events go only to this
     * list.
     */
    @Before
    public void captureReportedLines() {
        reported.start();
        reporterLogger.addAppender(reported);
        reporterLogger.setAdditive(false);
    }

    @After
    public void stopCapture() {
        reporterLogger.detachAppender(reported);
        reporterLogger.setAdditive(true);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); -1 != n; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Sends a GET, or a JSON POST when body is not null, since setDoOutput makes HttpURLConnection
     * default to POST. It always sets X-Request-Id and sets the atman-trace header only when
     * traceHeader is given. It returns the response body as UTF-8, and getInputStream throws
     * IOException for error statuses.
     */
    private static String send(String path, String traceHeader, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestProperty("X-Request-Id", "r-1");
        if (null != traceHeader) {
            connection.setRequestProperty("atman-trace", traceHeader);
        }
        if (null != body) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    /**
     * The span lines of requests, leaving out spans the test itself reported.
     */
    private List<JsonObject> requestSpans() {
        List<JsonObject> spans = new ArrayList<>();
        for (ILoggingEvent event : reported.list) {
            JsonObject line = JsonParser.parseString(event.getFormattedMessage()).getAsJsonObject();
            // Request spans are named after the URI path, so their op starts with "/". Spans the
            // tests start themselves, such as "client", do not.
            if (line.get("op").getAsString().startsWith("/")) {
                spans.add(line);
            }
        }
        return spans;
    }

    @Test
    public void recordsTheRequestAsASpanAndPassesTheBodyOn() throws IOException {
        String body = "{\"user\":\"ann\",\"count\":2}";
        // The query repeats tag, and the body is JSON. The echo must match the sent body exactly.
        assertEquals(body, send("/orders?tag=a&tag=b", null, body));

        List<JsonObject> spans = requestSpans();
        assertEquals(1, spans.size());
        JsonObject span = spans.get(0);
        assertEquals("/orders", span.get("op").getAsString());
        assertEquals("", span.get("pi").getAsString());
        JsonObject tags = span.getAsJsonObject("tags");
        assertEquals("HTTP", tags.get("span.type").getAsString());
        assertEquals("SERVLET", tags.get("span.label").getAsString());
        assertEquals("server", tags.get("span.kind").getAsString());
        JsonObject logs = span.getAsJsonObject("logs");
        // Header logs are named "header." plus the name without non-word characters, so
        // X-Request-Id becomes XRequestId.
        assertEquals("r-1", logs.get("header.XRequestId").getAsString());
        // Repeated query parameters are joined with commas, and the JSON body's fields user and
        // count are also logged as parameters.
        assertEquals("a,b", logs.get("parameter.tag").getAsString());
        assertEquals("ann", logs.get("parameter.user").getAsString());
        assertEquals(2, logs.get("parameter.count").getAsInt());
        // No header from the excluded families may be logged, in any letter case.
        for (Map.Entry<String, ?> log : logs.entrySet()) {
            assertFalse(log.getKey(), log.getKey().matches("header\\.(?i)(accept|cache|connection|upgrade|content).*"));
        }
    }

    @Test
    public void continuesTheTraceOfAnInjectedHeader() throws IOException {
        Span upstream = Atman.newSpan("client");
        TextValueInjectAdapter carrier = new TextValueInjectAdapter();
        Atman.inject(upstream.context(), carrier);
        upstream.finish();

        // The injected value goes in as the atman-trace header. The request span must take the
        // upstream trace id and use the upstream span id as its parent.
        send("/stock", carrier.getTraceValue(), null);
        JsonObject span = requestSpans().get(0);
        assertEquals(((AtmanContext) upstream.context()).getTraceId(), span.get("ti").getAsString());
        assertEquals(((AtmanContext) upstream.context()).getSpanId(), span.get("pi").getAsString());
    }

    @Test
    public void excludedUrisPassWithNoSpan() throws IOException {
        // Excluded URIs still reach the servlet with their body intact, but they report no span.
        assertEquals("x", send("/static/app.js", null, "x"));
        assertEquals("y", send("/site.css", null, "y"));
        assertTrue(requestSpans().isEmpty());
    }

    @Test
    public void bodyThatIsNotJsonStillReachesTheServlet() throws IOException {
        // A body that is not JSON is still echoed unchanged and still yields exactly one request
        // span.
        assertEquals("plain, not json", send("/notes", null, "plain, not json"));
        assertEquals(1, requestSpans().size());
    }

    @Test
    public void downstreamFailureIsHandledOnceAndPassedOn() throws IOException {
        // getResponseCode is used here because getInputStream would throw on the 500. The servlet
        // must run exactly once, and exactly one span must be reported.
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/fail").openConnection();
        assertEquals(500, connection.getResponseCode());
        assertEquals(1, failures.get());
        assertEquals(1, requestSpans().size());
    }
}
