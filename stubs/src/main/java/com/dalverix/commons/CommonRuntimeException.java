/*
 * Stand-in for the maker's commons library, written from this project's calls.
 */
package com.dalverix.commons;

import com.dalverix.commons.lang.ExceptionInfo;

/**
 * Unchecked exception whose message comes from a registered set and code.
 */
public class CommonRuntimeException extends RuntimeException {

    public CommonRuntimeException(String setId, String code) {
        super(new ExceptionInfo(setId, code, null).getMessage());
    }
}
