package com.dalverix.pisces;

/**
 * A source of data that Pisces elements read from, delete from and roll back.
 */
public interface IPiscesDataSource {

    /**
     * Reads the next unit onto the current content, skipping the ones that the filter filters.
     * 
     * @return the unit read, or null at the end
     */
    public Object next(Object separatorType, IPiscesDataSourceFilter filter) throws PiscesException;

    /**
     * @return the current content
     */
    public Object current();

    /**
     * Adds to the archive; a null argument only returns it.
     */
    public Object archive(Object need);

    /**
     * Makes the last num units read come again.
     */
    public boolean rollback(int num);

    public boolean hasNext() throws PiscesException;

    public void close() throws PiscesException;

    /**
     * Deletes as much of the current content as deleteValue holds.
     */
    public Object delete(Object deleteValue) throws PiscesException;

    public Object delete(int beginIndex, int endIndex) throws PiscesException;

    public boolean clearCurrent();
}
