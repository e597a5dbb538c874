package com.zenronix.atman.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.LongSerializationPolicy;
import com.zenronix.atman.core.utils.NetUtils;
import com.zenronix.atman.core.utils.StringUtils;
import com.zenronix.atman.core.utils.Version;

/**
 * Atman configuration utility.
 */
public final class AtmanConfig {
    public static final String VERSION_KEY = "version";
    public static final String VERSION_VAL = Version.getVersion();
    public static final String HOST_NAME_KEY = "hostname";
    public static final String HOST_NAME_VAL = NetUtils.getHostName();
    public static final String HOST_IP_KEY = "hostip";
    public static final String HOST_IP_VAL = NetUtils.getLocalHost();
    public static final String SERVICE_TYPE_KEY = "span.type";
    public static final String SERVICE_LABEL_KEY = "span.label";
    public static final String STATUS_KEY = "status";
    /**
     * Spans default to OK until Atman.error or Atman.exception sets ERR.
     */
    public static final String STATUS_VAL = Status.OK.getCode();
    /**
     * Longs are written as JSON strings, e.g. 1234567890123 becomes "1234567890123", and null
     * fields are kept. This is used for span tags and logs.
     */
    public static final Gson GSON = new GsonBuilder().setLongSerializationPolicy(LongSerializationPolicy.STRING).serializeNulls().create();
    public static final String STACK_TRACE_TAB = "    ";

    /**
     * The name of configuration item for service name.
     */
    public static final String SERVICE_NAME_D_KEY = "atman.name";

    /**
     * The name of configuration item for service name in the environment.
     */
    public static final String SERVICE_NAME_ENV_KEY = "ATMAN_NAME";

    /**
     * The name of configuration item for prefix of traceId or spanId.
     */
    public static final String ATMAN_PREFIX_PARAM_D_KEY = "atman.prefox";

    /**
     * The name of configuration item for prefix of traceId or spanId in the environment.
     */
    public static final String ATMAN_PREFIX_PARAM_ENV_KEY = "ATMAN_PREFIX";

    /**
     * The prefix of traceId or spanId.
     */
    public static String ATMAN_PREFIX_PARAM_DEF = "ATMAN-";

    /**
     * The name of service.
     */
    public static String SERVICE_NAME_VAL = "default";

    /**
     * The key of configuration item for sampled.
     */
    public static final String SAMPLED_D_KEY = "atman.sampled";

    /**
     * Sampling rate, default 100.
     */
    public static short SAMPLED_VAL = 100;

    static {
        // extract default parameters
        if (null != System.getenv(SERVICE_NAME_ENV_KEY) && !StringUtils.isEmpty(System.getenv(SERVICE_NAME_ENV_KEY))) {
            // The environment value applies first and replaces "default" only if non-empty.
            SERVICE_NAME_VAL = System.getenv(SERVICE_NAME_ENV_KEY);
        }
        // A non-empty atman.name system property overrides the environment value.
        if (null != System.getProperty(SERVICE_NAME_D_KEY) && !StringUtils.isEmpty(System.getProperty(SERVICE_NAME_D_KEY))) {
            SERVICE_NAME_VAL = System.getProperty(SERVICE_NAME_D_KEY);
        }

        // overwrite prefix
        if (null != System.getenv(ATMAN_PREFIX_PARAM_ENV_KEY) && !StringUtils.isEmpty(System.getenv(ATMAN_PREFIX_PARAM_ENV_KEY))) {
            // Precedence for the prefix: an atman.prefox property beats this environment value,
            // which beats "ATMAN-".
            ATMAN_PREFIX_PARAM_DEF = System.getenv(ATMAN_PREFIX_PARAM_ENV_KEY);
        }
        if (null != System.getProperty(ATMAN_PREFIX_PARAM_D_KEY) && !StringUtils.isEmpty(System.getProperty(ATMAN_PREFIX_PARAM_D_KEY))) {
            ATMAN_PREFIX_PARAM_DEF = System.getProperty(ATMAN_PREFIX_PARAM_D_KEY);
        }

        if (null != System.getProperty(SAMPLED_D_KEY) && !StringUtils.isEmpty(System.getProperty(SAMPLED_D_KEY))) {
            // A value that is not numeric or lies outside -32768..32767 throws
            // NumberFormatException, and class initialisation then fails.
            SAMPLED_VAL = Short.parseShort(System.getProperty(SAMPLED_D_KEY));
        }
    }

    /**
     * The status of span.
     */
    public enum Status {
        /**
         * These codes are the values written under the "status" tag.
         */
        OK("OK"),
        ERR("ERR");

        private String code;

        Status(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    public enum ServiceType {
        MQ("MQ"),
        ONS("ONS"),
        MYSQL("MYSQL"),
        HTTP("HTTP"),
        DUBBO("DUBBO");

        private String code;

        ServiceType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

}
