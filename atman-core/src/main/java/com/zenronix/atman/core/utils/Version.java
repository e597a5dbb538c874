/*
 * Reads the library version once, when the class initialises, from the atman-version.properties
 * classpath resource, and serves it from a constant after that.
 */
package com.zenronix.atman.core.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The library's version, as the build wrote it into atman-version.properties.
 */
public final class Version {
    private static final String VERSION = load();

    private Version() {
    }

    public static String getVersion() {
        return VERSION;
    }

    private static String load() {
        Properties properties = new Properties();
        try (InputStream in = Version.class.getResourceAsStream("/atman-version.properties")) {
            if (null != in) {
                properties.load(in);
            }
        } catch (IOException e) {
            // the version stays unknown
        }
        // The result is "unknown" when the resource is absent, cannot be read or has no version
        // key.
        return properties.getProperty("version", "unknown");
    }
}
