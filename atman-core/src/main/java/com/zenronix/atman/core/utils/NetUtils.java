package com.zenronix.atman.core.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Host name and IP address of this machine. Neither is ever null: when the local host cannot be
 * resolved, the loopback address stands in.
 */
public final class NetUtils {

    private NetUtils() {
    }

    public static String getHostName() {
        return localHost().getHostName();
    }

    public static String getLocalHost() {
        return localHost().getHostAddress();
    }

    private static InetAddress localHost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress();
        }
    }
}
