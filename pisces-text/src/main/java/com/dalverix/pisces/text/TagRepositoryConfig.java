package com.dalverix.pisces.text;

import com.dalverix.commons.config.Config;
import com.dalverix.commons.config.ConfigFactory;
import com.dalverix.pisces.PiscesUtil;

import java.util.Properties;

/**
 * The Pisces Text TagRepositoryConfig provide a method to get tag info from xml
 * 
 * @see PiscesTextException
 * @see Config
 */
public class TagRepositoryConfig {
    private static volatile TagRepositoryConfig me;

    private Config config;

    /**
     * get all tag names
     * 
     */
    private static String _TAG_IDS = "property/@tag";

    /**
     * get tag attributes by a special id
     * 
     */
    private static String _TAG = "property[@tag=''{0}'']";

    private TagRepositoryConfig() throws PiscesTextException {
	this(TagElementConvertor._TAG_LOCATION);
    }

    public static TagRepositoryConfig getInstance() throws PiscesTextException {
	if (me == null) {
	    synchronized (TagRepositoryConfig.class) {
		if (me == null) {
		    me = new TagRepositoryConfig();
		}
	    }
	}
	return me;
    }

    /**
     * XPath is enabled because both lookup strings are XPath expressions. A null config means the
     * url could not be loaded.
     */
    public TagRepositoryConfig(String url) throws PiscesTextException {
	config = ConfigFactory.newConfig(url);
	if (config == null) {
	    throw new PiscesTextException(PiscesTextException.CONFIG_NOTFOUND, new String[] { url });
	}
	config.enableXpath(true);
    }

    /**
     * get all tag names
     * 
     * @return String[]
     */
    public String[] getTagIDS() {
	// The value of the tag attribute of every property element, in document order.
	return config.getStringArray(_TAG_IDS);
    }

    /**
     * get tag attributes by a special id
     * 
     * @return Properties
     */
    public Properties getTagAttributes(String id) {
	// {0} in the property expression is filled with id; the result is that element's attributes.
	return config.getAttributes(PiscesUtil.assembleString(_TAG, new String[] { id }));
    }

}
