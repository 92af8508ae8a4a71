/*
 * Shared state of transformer factories: a logger, a factory id and a settings object.
 */
package com.dalverix.pisces;

import com.dalverix.commons.util.CommonLogger;

/**
 * Base of the factories that build transformers.
 */
public abstract class APiscesCmdFactory {

    protected CommonLogger logger;

    protected String fid;

    /**
     * Its getMappingLoggerName may give null or "", which PiscesLogger.getLogger turns into the
     * default logger.
     */
    protected IPiscesFactoriesConfig factoriesConfig;

    public void setFid(String fid) {
	this.fid = fid;
    }

    public void setFactoriesConfig(IPiscesFactoriesConfig factoriesConfig) {
	this.factoriesConfig = factoriesConfig;
    }
}
