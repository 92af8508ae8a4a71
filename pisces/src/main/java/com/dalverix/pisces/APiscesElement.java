package com.dalverix.pisces;

import com.dalverix.commons.util.CommonLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a transformation tree: its parent and its ordered children.
 */
public abstract class APiscesElement {

    protected CommonLogger logger = PiscesLogger.getLogger(null);

    private APiscesElement parent;

    private List children = new ArrayList();

    public APiscesElement getParent() {
	return parent;
    }

    public void setParent(APiscesElement parent) {
	this.parent = parent;
    }

    /**
     * @return the children in order; empty, never null
     */
    public List getChildren() {
	return children;
    }

    public void addChildren(APiscesElement child) {
	children.add(child);
    }
}
