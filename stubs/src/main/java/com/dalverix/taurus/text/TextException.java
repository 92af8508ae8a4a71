/*
 * Stand-in for the maker's taurus text library, written from this project's calls.
 */
package com.dalverix.taurus.text;

/**
 * A failure while reading text.
 */
public class TextException extends Exception {

    public TextException(Throwable t) {
        super(t);
    }
}
