/*
 * Stand-in for the maker's commons library, written from this project's calls.
 */
package com.dalverix.commons;

import com.dalverix.commons.lang.ExceptionInfo;

/**
 * Checked exception whose message comes from an ExceptionInfo (set, code and arguments).
 */
public class CommonBaseException extends Exception {

    private ExceptionInfo exceptionInfo;

    public CommonBaseException(ExceptionInfo exInfo) {
        super(exInfo.getMessage());
        this.exceptionInfo = exInfo;
    }

    public CommonBaseException(ExceptionInfo exInfo, Throwable t) {
        super(exInfo.getMessage(), t);
        this.exceptionInfo = exInfo;
    }

    /**
     * The cause stays unset, so a caller may still call initCause.
     */
    public CommonBaseException(String setId, String code, String[] msgArgs) {
        this(new ExceptionInfo(setId, code, msgArgs));
    }

    public CommonBaseException(String message) {
        super(message);
    }

    public CommonBaseException(Throwable t) {
        super(t);
    }

    /**
     * @return the set, code and arguments of this exception, or null when it was built from a
     *         plain message or a cause
     */
    public ExceptionInfo getExceptionInfo() {
        return exceptionInfo;
    }
}
