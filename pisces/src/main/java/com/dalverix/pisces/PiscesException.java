package com.dalverix.pisces;

import com.dalverix.commons.CommonBaseException;
import com.dalverix.commons.lang.ExceptionInfo;

/**
 * Base exception of Pisces. A key is a two-element array {set, code}; the data source that was
 * being read when the error arose may be attached.
 */
public class PiscesException extends CommonBaseException {

    private IPiscesDataSource dataSource;

    public PiscesException(ExceptionInfo exInfo) {
	super(exInfo);
    }

    public PiscesException(String setId, String code, String[] msgArgs) {
	super(setId, code, msgArgs);
    }

    public PiscesException(String[] key, String[] msgArgs) {
	super(key[0], key[1], msgArgs);
    }

    public PiscesException(ExceptionInfo exInfo, Throwable t) {
	super(exInfo, t);
    }

    public PiscesException(String setId, String code, Throwable t) {
	super(new ExceptionInfo(setId, code, null), t);
    }

    public PiscesException(String setId, String code, String[] msgArgs, Throwable t) {
	super(new ExceptionInfo(setId, code, msgArgs), t);
    }

    public PiscesException(String[] key, String[] msgArgs, Throwable t) {
	super(new ExceptionInfo(key[0], key[1], msgArgs), t);
    }

    public PiscesException(Throwable t) {
	super(t);
    }

    public IPiscesDataSource getDataSource() {
	return dataSource;
    }

    public void setDataSource(IPiscesDataSource dataSource) {
	this.dataSource = dataSource;
    }
}
