/*
 * Supplies the process-wide sampler, serializer and reporter, plus a clock. The first three live
 * in a nested holder class, so they are built the first time any getter touches the holder, with
 * class initialization giving one instance of each; the reporter is built around the shared
 * serializer.
 */
package com.zenronix.atman.core;

import com.zenronix.atman.core.clock.Clock;
import com.zenronix.atman.core.clock.MillisClock;
import com.zenronix.atman.core.reporter.GsonSerializer;
import com.zenronix.atman.core.reporter.LogFileReporter;
import com.zenronix.atman.core.reporter.Reporter;
import com.zenronix.atman.core.reporter.Serializer;
import com.zenronix.atman.core.sampler.RatioSampler;
import com.zenronix.atman.core.sampler.Sampler;

public class InstanceFactory {
    public static final String ATMAN_PREFIX = "";
    public static final String SAMPLER_KEY = "SAMPLER";
    public static final String REPORTER_KEY = "REPORTER";

    private InstanceFactory() {
        throw new IllegalStateException("Utility class");
    }

    private static class InstanceHolder {
        public static final Sampler SAMPLER = new RatioSampler();
        public static final Serializer SERIALIZER = new GsonSerializer();
        public static final Reporter REPORTER = new LogFileReporter(SERIALIZER);
    }

    public static Sampler getSampler() {
        return InstanceHolder.SAMPLER;
    }

    public static Reporter getReporter() {
        return InstanceHolder.REPORTER;
    }

    public static Serializer getSerializer() {
        return InstanceHolder.SERIALIZER;
    }

    public static Clock getClock() {
        // Unlike the other getters, this returns a new MillisClock on every call.
        return new MillisClock();
    }
}
