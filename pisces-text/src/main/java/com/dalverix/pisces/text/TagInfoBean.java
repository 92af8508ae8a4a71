package com.dalverix.pisces.text;

import com.dalverix.commons.CommonBaseException;
import com.dalverix.pisces.PiscesUtil;

import java.util.Properties;

/**
 * One tag of the repository: its class, the attributes it needs ("a;b/c": "/" separates
 * alternatives, ";" joins names that must all be there) and the children it allows
 * ("column@id/column@ref": child tag @ attribute it must carry).
 */
public class TagInfoBean {

    private String className;
    private String attributes;
    private String children;

    /**
     * Fills this bean from a property element's attributes.
     */
    public void init(Properties properties) throws PiscesTextException {
	try {
	    PiscesUtil.inject(this, properties);
	} catch (CommonBaseException e) {
	    throw new PiscesTextException(PiscesTextException.TXTELEMENT_FAIL,
		    new String[] { properties.getProperty("tag") }, e);
	}
    }

    public String getClassName() {
	return className;
    }

    public void setClassName(String className) {
	this.className = className;
    }

    public String getAttributes() {
	return attributes;
    }

    public void setAttributes(String attributes) {
	this.attributes = attributes;
    }

    public String getChildren() {
	return children;
    }

    public void setChildren(String children) {
	this.children = children;
    }
}
