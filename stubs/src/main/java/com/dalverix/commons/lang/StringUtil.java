/*
 * Stand-in for the maker's commons library, written from this project's calls.
 */
package com.dalverix.commons.lang;

public class StringUtil {

    /**
     * @return true for null or ""
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
