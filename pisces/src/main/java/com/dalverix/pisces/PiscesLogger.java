package com.dalverix.pisces;

import com.dalverix.commons.lang.StringUtil;
import com.dalverix.commons.util.CommonLogger;

/**
 * Hands out the loggers of Pisces.
 */
public class PiscesLogger {

    private static final CommonLogger DEFAULT_LOGGER = new CommonLogger("pisces");

    /**
     * @return the logger of that name; null or "" gives the default logger "pisces"
     */
    public static CommonLogger getLogger(String name) {
	if (StringUtil.isEmpty(name)) {
	    return DEFAULT_LOGGER;
	}
	return new CommonLogger(name);
    }
}
