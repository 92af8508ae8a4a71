/*
 * Creates user beans by reflection, through a constructor that takes a single Map, and reads
 * stored values back from a DataObject by key.
 */
package com.dalverix.pisces.text;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.ClassUtil;

import java.util.Map;

public class TextUserBeanManager {
    public static Object createUserBean(String clsName,
                                        Map map) {
        return createUserBean(clsName, map, false);
    }

    /**
     * Passes map as the only constructor argument, so the named class needs a public constructor
     * taking a Map.
     */
    public static Object createUserBean(String clsName,
                                        Map map, boolean free) {
        // free 保留未用
        return ClassUtil.newInstance(clsName,
                                     new Class[] { Map.class },
                                     new Object[] { map });
    }

    public static Object getUserBean(DataObject dao, String key) {
        return dao.getValue(key);
    }
}
