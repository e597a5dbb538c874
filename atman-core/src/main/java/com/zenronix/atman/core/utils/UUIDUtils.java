package com.zenronix.atman.core.utils;

import com.zenronix.atman.core.AtmanConfig;

import java.util.UUID;

/**
 * Random ids for traces and spans.
 */
public final class UUIDUtils {

    private UUIDUtils() {
    }

    /**
     * The configured prefix followed by a random UUID, e.g. "ATMAN-1b4e28ba-2fa1-11d2-883f-0016d3cca427".
     */
    public static String randomString() {
        return AtmanConfig.ATMAN_PREFIX_PARAM_DEF + UUID.randomUUID();
    }
}
