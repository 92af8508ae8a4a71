package com.dalverix.pisces;

/**
 * Decides which units a data source drops while reading.
 */
public interface IPiscesDataSourceFilter {

    /**
     * @param line the unit just read, null at the end of the input
     * @param current the content before the unit was added
     * @return true to drop the unit
     */
    public boolean isFilted(Object line, Object current);
}
