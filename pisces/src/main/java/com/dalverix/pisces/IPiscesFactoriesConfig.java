package com.dalverix.pisces;

/**
 * The settings that a caller hands to a factory: which logger each transformation uses.
 */
public interface IPiscesFactoriesConfig {

    /**
     * @param fid the factory id
     * @param mid the transformation id
     * @return the logger name for that transformation, or null or "" for the default
     */
    public String getMappingLoggerName(String fid, String mid);
}
