/*
 * Pins ServletParamUtil's naming rules: which header names the filter skips, how names lose their
 * non-word characters, and how a multi-valued parameter becomes one string.
 */
package com.zenronix.atman.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules by which the servlet filter names and logs headers and parameters.
 */
public class ServletParamUtilTest {

    @Test
    public void excludesHeadersByLowercasePrefix() {
        assertTrue(ServletParamUtil.excludeHeaderName("Content-Type"));
        assertTrue(ServletParamUtil.excludeHeaderName("Accept-Encoding"));
        assertTrue(ServletParamUtil.excludeHeaderName("Cache-Control"));
        // Prefix matches ignore case, and a blank or null name also counts as excluded.
        assertTrue(ServletParamUtil.excludeHeaderName(" "));
        assertTrue(ServletParamUtil.excludeHeaderName(null));
        assertFalse(ServletParamUtil.excludeHeaderName("X-Request-Id"));
        assertFalse(ServletParamUtil.excludeHeaderName("Host"));
    }

    @Test
    public void namesDropNonWordCharactersAndValuesJoinWithCommas() {
        // The hyphen is dropped while the underscore is kept, since regex word characters include
        // the underscore. A null name stays null.
        assertEquals("XRequestId", ServletParamUtil.getParameterName("X-Request-Id"));
        assertEquals("user_id", ServletParamUtil.getParameterName("user_id"));
        assertNull(ServletParamUtil.getParameterName(null));

        // A null array gives an empty string, not null, and more than one value is joined with
        // commas and no spaces.
        assertEquals("", ServletParamUtil.getParameterValue(null));
        assertEquals("one", ServletParamUtil.getParameterValue(new String[]{"one"}));
        assertEquals("a,b,c", ServletParamUtil.getParameterValue(new String[]{"a", "b", "c"}));
    }
}
