/*
 * Helpers that turn servlet headers and parameters into tag names and values: a prefix list
 * filters out headers, names lose non-word characters, and multi-valued parameters join with
 * commas.
 */
package com.zenronix.atman.core.utils;

public class ServletParamUtil {

    private static String[] EXCLUDE_NAME = new String[]{"accept","cache","connection","upgrade","content"} ;
    
    public static void setExcludeName(final String ...names){
        // A null or empty list is ignored, so the defaults can never be cleared; otherwise the
        // given array replaces the list whole, and its prefixes must be lower case to match.
        if ( null == names || 0 >= names.length ){
            return;
        }
        EXCLUDE_NAME = names;
    }
    
    public static boolean excludeHeaderName(String name){
        if ( null == name || 0 == name.trim().length() ){
            return true;
        }
        name = name.toLowerCase();
        for ( String ex : EXCLUDE_NAME ){
            // Matching is by prefix on the lower-cased name, so content-type is excluded by
            // content.
            if ( name.startsWith(ex) ){
                return true;
            }
        }
        return false;
    }
    
    public static String getParameterName(String name) {
        if ( null == name ) {
            return null;
        }
        // Strips every non-word character, e.g. x-user.id becomes xuserid.
        return name.replaceAll("\\W", "");
    }

    public static String getParameterValue(String[] value) {
        if (null == value) {
            return "";
        }
        if ( 1 == value.length ){
            return value[0];
        }
        return StringUtils.join(value, ",");
    }
}
