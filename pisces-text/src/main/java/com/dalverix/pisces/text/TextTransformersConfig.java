/*
 * Wraps one Config, loaded from a transformation file with XPath enabled, and turns tag, id and
 * method lookups into XPath expressions against it. The entry element supplies the root
 * transformer's attributes and child list. Pooled elements are found by tag plus id attribute,
 * handler methods through a nested method element, and custom property tags through their tag
 * attribute. getInstance keeps a shared instance for the default file, while the factory creates
 * one instance per transformation file.
 */
package com.dalverix.pisces.text;

import com.dalverix.commons.config.Config;
import com.dalverix.commons.config.ConfigFactory;
import com.dalverix.pisces.PiscesUtil;

import java.util.List;
import java.util.Properties;

public class TextTransformersConfig {

    private Config config = null;

    private String configFile;

    private static volatile TextTransformersConfig me = null;

    private static final String _CONFIG_FILE = "/conf/transformation.xml";
    // root element to fetch properties
    private static final String _TRANSFORMER = "entry";
    private static final String _POOL = "";

    //properties tag's ids 
    private static String _PROPERTY_IDS = "property/@tag";
    //load the propertys by certain tag 
    private static String _PROPERTY       = "property[@tag=''{0}'']";

    // {0} element id
    private static final String _FETCHER_TAG       = "[@id=''{0}'']";
    /**
     * {0} takes the handler id and {1} the method name, selecting the method child of that element
     * whose methodName attribute matches.
     */
    private static final String _METHOD_PATH = 
        _FETCHER_TAG + "/method[@methodName=''{1}'']";
    
    public List getTransformerChildren() {
        return config.getChildren(_TRANSFORMER);
    }
    
    public Properties getTransformerAttributes() {
        return config.getAttributes(_TRANSFORMER);
    }
    public Properties getPoolElementAttributes(String tag,String id) {
        // The tag is prefixed to the filled id filter, so tag handler with id fmt selects the
        // handler element whose id attribute is fmt.
        String xpath = tag + PiscesUtil.assembleString(_FETCHER_TAG,new String[]{id});
        return config.getAttributes(xpath);
    }
    
    public Properties getPoolMethodAttributes(String tag,String hid,String mid) {
        String xpath = tag + PiscesUtil.assembleString(_METHOD_PATH,new String[]{hid,mid});
        return config.getAttributes(xpath);
    }
    public List getPoolElementChildren(String tag,String id) {
        String xpath = tag + PiscesUtil.assembleString(_FETCHER_TAG,new String[]{id});
        return config.getChildren(xpath);
    }
    
	/**
	 * Loads the fixed default file; a null Config becomes CONFIG_NOTFOUND, so an instance never
	 * holds a null config.
	 */
	private TextTransformersConfig() throws PiscesTextException {
        config = ConfigFactory.newConfig(_CONFIG_FILE);
        if (config==null) {
            throw new PiscesTextException(PiscesTextException.CONFIG_NOTFOUND,new String[]{_CONFIG_FILE});
        }
		// elements are looked up by XPath
        config.enableXpath(true);
		this.configFile = _CONFIG_FILE;
	}
    
    public String getConfigFile(){
        return configFile;
    }

    /**
     * Only changes the name reported by getConfigFile; the Config that is already loaded is not
     * reloaded.
     */
    public void setConfigFile(String configName)
    {
    	configFile = configName;
    }
    
	public TextTransformersConfig(String configName) throws PiscesTextException {
        config = ConfigFactory.newConfig(configName);
        if (config==null) {
            throw new PiscesTextException(PiscesTextException.CONFIG_NOTFOUND,new String[]{configName});
        }
		config.enableXpath(true);
		this.configFile = configName;
	}
	

	public static TextTransformersConfig getInstance()
		throws PiscesTextException {
		
		// Same double-checked pattern as the factory's getInstance, locking on the cached Class
		// object so that only one default instance is created.
		if(me==null) {
			Class clazz = configClass;
			if (clazz==null) {
				try {
					clazz =
						Class.forName("com.dalverix.pisces.text.TextTransformersConfig");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				configClass = clazz;
			}
        synchronized(clazz) {
			if(me==null) {
				me = new TextTransformersConfig();
			}        
        }//synchronized	
		}
		return me;

	}
	
	static Class configClass;

	public String getPoolLoaction(String id) {
		return config.getString(PiscesUtil.assembleString(_POOL,new String[]{id}));
	}    
   public Properties getPropertiesAttributes(String tag) throws PiscesTextException {
		return config.getAttributes(PiscesUtil.assembleString(_PROPERTY,new String[]{tag}));
	}    
   	/**
   	 * Returns the tag attribute of every property element; initCustomTag rejects the set if any
   	 * value repeats.
   	 */
   	public String[] getPropertiesIDs() throws PiscesTextException{
		return config.getStringArray(_PROPERTY_IDS);
	}
}
