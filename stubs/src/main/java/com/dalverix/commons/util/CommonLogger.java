/*
 * Stand-in for the maker's commons library, written from this project's calls.
 */
package com.dalverix.commons.util;

import java.util.logging.Logger;

/**
 * Logs through the java.util.logging logger of the same name; debug is FINE.
 */
public class CommonLogger {

    private Logger logger;

    public CommonLogger(String name) {
        logger = Logger.getLogger(name);
    }

    public void debug(String message) {
        logger.fine(message);
    }

    public void info(String message) {
        logger.info(message);
    }
}
