package com.dalverix.pisces;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.util.CommonLogger;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Turns a data source into a DataObject by running its top-level elements.
 */
public abstract class APiscesTransformer {

    protected CommonLogger logger;

    private String id;

    private ArrayList elements = new ArrayList();

    public String getId() {
	return id;
    }

    public void setId(String id) {
	this.id = id;
    }

    public ArrayList getElements() {
	return elements;
    }

    public void addElements(APiscesElement element) {
	elements.add(element);
    }

    public void setLogger(CommonLogger logger) {
	this.logger = logger;
    }

    public abstract void init(Properties properties) throws PiscesException;

    /**
     * @return a new DataObject holding what the source gave
     */
    public abstract DataObject transfer(IPiscesDataSource source) throws PiscesException;

    /**
     * Fills the given DataObject from the source.
     * 
     * @return the source, still open when input is left
     */
    public abstract IPiscesDataSource transfer(IPiscesDataSource source, DataObject dataObject)
	    throws PiscesException;
}
