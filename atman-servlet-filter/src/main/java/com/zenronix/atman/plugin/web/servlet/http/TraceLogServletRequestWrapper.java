/*
 * Buffers the whole request body in memory in the constructor. Every later getInputStream() or
 * getReader() call is then served from a fresh stream over the same bytes. getBody decodes the
 * bytes as text using the request's character encoding, or UTF-8. The wrapper must be built before
 * anything else reads the original stream, because the copy is taken from that stream only once.
 */
package com.zenronix.atman.plugin.web.servlet.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Reads the request body once and keeps it, so that the filter can log it and the servlet after
 * the filter still reads the same body through getInputStream() and getReader().
 */
public class TraceLogServletRequestWrapper extends HttpServletRequestWrapper {
    private final byte[] body;

    public TraceLogServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = request.getInputStream();
        byte[] buffer = new byte[4096];
        // Copies until read returns -1. An empty body gives a zero-length array, and a body of any
        // size is held whole in memory.
        for (int n = in.read(buffer); -1 != n; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        this.body = out.toByteArray();
    }

    public String getBody() {
        return new String(body, charset());
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call opens a new stream at byte 0, so the body can be read any number of times, by
        // the filter and by the servlet.
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                // The stream counts as finished once every buffered byte has been read.
                return 0 == in.available();
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Only blocking reads are offered; registering a listener for asynchronous reading
                // throws.
                throw new UnsupportedOperationException("setReadListener");
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }

    private Charset charset() {
        String encoding = getCharacterEncoding();
        // UTF-8 is used when the request declares no character encoding. getBody and getReader
        // both decode with this charset.
        return null == encoding ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }
}
