package com.dalverix.pisces;

import com.dalverix.commons.CommonBaseException;
import com.dalverix.commons.CommonRuntimeException;
import com.dalverix.commons.lang.StringUtil;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Class for utilities of Pisces project.
 */
public class PiscesUtil {
  
  /**
	*
	*   用java.lang.reflect可通過Method類調用一個對象或物件的方法，其語法為：
	*    Object obj = null; 或是其他非static物件
	*    String method = ""; //後台方法名稱
	*    Object[] args = null;  //需要傳遞的參數物件陣列
	*    Class[] args_type = null; //參數對應的型態陣列
	*    Method method_invoker = obj.getClass().getMethod(method, args_type);
	*    method_invoker.invoke(obj, args);  或是   method_invoker.invoke(null, args);
	*
	*/
	public static Object invoke(Object obj, String methodName, Class[] args_type, Object[] args) throws CommonBaseException {
		if(obj == null || StringUtil.isEmpty(methodName)) 
			throw new CommonRuntimeException(
					"ClassUtil", 
                    "40201");
		
		Object returnObj = null;
		
		try {
          Class target_class = obj.getClass();
          // Passing a Class looks up its public methods, so static methods can be called without
          // an instance.
          if ( obj instanceof Class ) {
            target_class = (Class)obj;
          }
			Method method_invoker = target_class.getMethod(methodName, args_type);
			returnObj = method_invoker.invoke(obj, args);
		} catch (Exception e) {
			String[] msgArgs = {methodName, e.getMessage()};
            CommonBaseException cbe = new CommonBaseException(
					"ClassUtil", 
                    "42201",
                    msgArgs);
            // Failures inside the target method arrive wrapped in InvocationTargetException, so
            // keeping the cause preserves the real error.
            cbe.initCause(e);
            throw cbe;
		}
		
		return returnObj;
	}
	
	/**
	 *  依據讀入的屬性傳入該物件，必須提供相關的setter methods。
	 *  讀入屬性方法類似下列幾種方法：
	 *  1.讀入屬性檔配合org.apache.commons.configuration.PropertiesConfiguration
	 *  2.讀入資料庫資料
	 *  3.直接在Programming中使用Hashmap的方式，傳入attribute和value
	 *  
	 * @param target 要傳入屬性的物件
	 * @param pro    含有attribute and value 物件
	 */
	 public static void inject(Object target,Map pro) throws CommonBaseException{
	 	Class cls = target.getClass();	
	 	Method[] methods = cls.getMethods();
		Iterator ito = pro.keySet().iterator();
		String key = "";
		String method = "";
		while(ito.hasNext()){
			key = (String)ito.next();
			// The value is passed without conversion, so its runtime type must already fit the
			// setter parameter.
			method = new StringBuffer("set").append(key.substring(0,1).toUpperCase()).append(key.substring(1)).toString();
			for (int i = 0; i < methods.length; i++) {
				if(methods[i].getName().equals(method)){
					String paramClass = "";
					try {
						Class[] parameters = methods[i].getParameterTypes();
						if(parameters.length!=1) break;
						paramClass = parameters[0].getName();
						methods[i].invoke(target,pro.get(key));
	    				break;
					} catch (Exception e){
						throw new CommonBaseException(new StringBuffer("Fail to inject ").append(paramClass).append(".").append(
								methods[i].getName()).append(" where value=").append(pro.get(key)).append("! ").append(e.getMessage()).toString());
					} 
				}
			}
			
		}	
	}
	
	 /**
	  * 依據讀入的attribute and value to target物件
	  * @param target 要傳入屬性的物件
	  * @param pro    屬性物件(attribute and value )
	  */
	 public static void inject(Object target,Properties pro) throws CommonBaseException{
	 	Class cls = target.getClass();	
	 	Method[] methods = cls.getMethods();
		Iterator ito = pro.keySet().iterator();
		String key = "";
		String method = "";
		while(ito.hasNext()){
			key = (String)ito.next();
			// Key "maxSize" maps to "setMaxSize". An empty key throws
			// StringIndexOutOfBoundsException outside the try, and keys without a matching setter
			// are skipped silently.
			method = new StringBuffer("set").append(key.substring(0,1).toUpperCase()).append(key.substring(1)).toString();
			for (int i = 0; i < methods.length; i++) {
				if(methods[i].getName().equals(method)){
					String paramClass = "";
					try {
						Class[] parameters = methods[i].getParameterTypes();
						if(parameters.length!=1) break;
						paramClass = parameters[0].getName();
						// Property values are strings, so each supported type is parsed here.
						// Primitive parameters accept the wrapper because Method.invoke unboxes
						// it.
						if(paramClass.equals("java.lang.Boolean") || paramClass.equals("boolean"))
			    		{
			    			Boolean[] parm = new Boolean[1];
			    			// This is true only for "true" in any letter case. Any other text sets
			    			// false.
			    			parm[0] = new Boolean(pro.getProperty(key));
			    			methods[i].invoke(target,parm);
			    			break;
			    		}
						if(paramClass.equals("java.lang.Integer")|| paramClass.equals("int"))
			    		{
			    			Integer[] parm = new Integer[1];
			    			// A value that does not parse throws NumberFormatException, which is
			    			// rethrown below with the setter name and the value.
			    			parm[0] = new Integer(pro.getProperty(key));
			    			methods[i].invoke(target,parm);
			    			break;
			    		}
			    		if(paramClass.equals("java.lang.Double") || paramClass.equals("double"))
			    		{
			    			Double[] parm = new Double[1];
			    			parm[0] = new Double(pro.getProperty(key));
			    			methods[i].invoke(target,parm);
			    			break;
			    		}
			    		if(paramClass.equals("java.lang.Float") || paramClass.equals("float"))
			    		{
			    			Float[] parm = new Float[1];
			    			parm[0] = new Float(pro.getProperty(key));
			    			methods[i].invoke(target,parm);
			    			break;
			    		}
			    		if(paramClass.equals("java.lang.Short") || paramClass.equals("short"))
			    		{
			    			Short[] parm = new Short[1];
			    			parm[0] = new Short(pro.getProperty(key));
			    			methods[i].invoke(target,parm);
			    			break;
			    		}
			    		// Any other parameter type gets the raw String. If the setter cannot take
			    		// a String, invoke fails and the failure is reported the same way.
			    		String[] parm = new String[1];
			    		parm[0] = new String(pro.getProperty(key));
			    		methods[i].invoke(target,parm);
			    		break;
					} catch (Exception e){
						e.printStackTrace();
						throw new CommonBaseException(new StringBuffer("Fail to inject ").append(paramClass).append(".").append(
								methods[i].getName()).append(" where value=").append(pro.getProperty(key)).append("! ").append(e.getMessage()).toString());
					} 
				}
			}
			
		}
	}
	
	/**
	 * Convert path in array form to string representation: parent.child.name
	 * 
	 * @param path list of path segment
	 * @return converted string
	 */
	 public static String convertToPathString( List path) {
	     return convertToPathString(path, ".");
	 }
 
	 
	/**
	 * Convert path in array form to string representation: parent.child.name
	 * 
	 * @param path list of path segment
	 * @param concat to connect different segment
	 * @return converted string
	 */
	 public static String convertToPathString( List path, String concat ) {
            
	    StringBuffer result = new StringBuffer();
		// ["a","b","c"] with "." gives "a.b.c". An empty list gives "", and a null concat inserts
		// the text "null".
		for( int i=0; i < path.size(); i++) {
			if( i != 0 )
				result.append(concat).append(path.get(i));
			else
				result.append(path.get(i));
		}

		return result.toString();
	}
	
	/**
	 * use to assemble message key object
	 * @param template sth like '{0}-Description'
	 * @param key array with content
	 * @return assembled string in given template.
	 */
	public static String assembleString(String template, String[] key){
		if ( template == null ) return null;
		// One null element makes the whole result null instead of formatting "null" into the
		// template.
		for ( int i=0; i < key.length; i++ ) {
			if ( key[i] == null ) return null;
		}
		return MessageFormat.format(template, key);
	}
	
	/**
	 * use to assemble message key object
	 * @param template sth like '{0}-Description'
	 * @param list list with content
	 * @return assembled string in given template.
	 */
	public static String assembleString(String template, List list){
		if ( template == null ) return null;
		String[] key = new String[list.size()];
		// Every element must be a String, or toArray throws ArrayStoreException.
		key = (String[])list.toArray(key);
		for ( int i=0; i < key.length; i++ ) {
			if ( key[i] == null ) return null;
		}
		return MessageFormat.format(template, key);
	}
	
	/**
	 * use to check duplicate items and return the first one.
	 * @param ids
	 * @return duplicate element. Null if no.
	 */
	public static String isDuplicate(String[] ids){
		// This returns the earliest element that appears again, so {"a","b","b","a"} gives "a". A
		// null anywhere but the last position throws NullPointerException.
		for (int i=0; i<ids.length; i++) {
			String temp = ids[i];
			for(int j=i+1; j<ids.length; j++) {
				if (temp.equals(ids[j])) {
					return temp;
				}
			}
		}

		return null;
	}
	
	/**
	 * This method is used to get pure parameter.
	 *
	 * @param ref reference in the form ${path}, where path segments are separated by '/' and may start with '..'
	 * @param currentPath dot-separated path the reference is resolved against
	 * @return resolved path, or null if ref is not of the form ${...}
	 */
	 public static String getRef(String ref, String currentPath) {
		// The reference must end at its first closing brace: "${../item}" gives "../item", "a${b}"
		// gives "b", and text without "${" gives null.
		String result = getContainString(ref, "${", "}", false);
		if (result == null) {
			return null;
		}
		
		String[] temp = result.split("/");
		// A single segment is returned unchanged, without resolving against currentPath.
		if (temp.length == 1) {
		    return temp[0];
		}
		
		StringBuffer buf = new StringBuffer();
		int countUp = 0;
		// Only leading ".." segments move up the path.
		for (int i = 0; i < temp.length; i++) {
			if (temp[i].equals("..")) {
				countUp++;
			} else {
				break;
			}
		}
		String[] splitCurrent = currentPath.split("\\.");
		// If there are more ".." steps than current segments, only the reference's last segment is
		// returned.
		if (countUp > splitCurrent.length) {
			return temp[temp.length - 1];
		}
		// Example: "${../../item}" against "record.detail[0].so_no" gives countUp 2, parentRef 1,
		// base "record", and the result "record.item".
		int parentRef = splitCurrent.length - countUp;
		for (int i = 0; i < parentRef; i++) {
			if (i != 0) buf.append(".").append(splitCurrent[i]);
			else buf.append(splitCurrent[i]);
		}
		String tempIndex = "";
		for (int i = countUp; i < temp.length; i++) {
			tempIndex = getContainString(temp[i], "[", "]", true);
			if (tempIndex == null) {
				int relateParent = parentRef + i - countUp;
				if (relateParent < splitCurrent.length && i != temp.length - 1) {
					tempIndex = getContainString(splitCurrent[relateParent], "[", "]", true);
					buf.append(".").append(temp[i]).append(tempIndex == null ? "" : tempIndex);
				} else {
					buf.append(".").append(temp[i]);
				}
			} else {
				buf.append(".").append(temp[i]);
			}
		}
		
		// With as many ".." steps as current segments the base is empty, so no leading dot is kept.
		if (parentRef == 0 && buf.length() > 0) buf.deleteCharAt(0);
		return  buf.toString();
	 }
	 
	/** 
	 * This method is used to assemble executePath and count. <br>
	 * Assemble like  &quot;record.detail[0]&quot; and so on.
	 *
	 * @param executePath - execute xml path
	 * @param count -  data object size.
	 * @return a string for data object.
	 */
	 public static String assembleDataObjectKey(String executePath, int count) {
		 // ("record.detail", 0) gives "record.detail[0]". A null path gives "null[0]".
		 return executePath + "[" + count + "]";
		 
	 }
	 
	 /**
	  * Returns the part of src between start and the first occurrence of end,
	  * only if that end closes src; include keeps the delimiters. Null otherwise.
	  */
	 private static String getContainString (String src, String start, String end, boolean include) {
		// Both searches find the first occurrence, so src matches only when its first end
		// delimiter is also its final characters. Text before start is dropped.
		int indexStart = src.indexOf(start);
		int indexEnd = src.indexOf(end);
		if (indexStart >= 0 && indexEnd + end.length() == src.length()) {
			String result = null;
			if (include) {
				// With include, the delimiters are kept: "x[2]" with "[" and "]" gives "[2]".
				result = src.substring(indexStart, indexEnd + end.length());
			} else {
				result = src.substring(indexStart + start.length(), indexEnd);
			}
			return result;
		} else {
			return null;
		}
	}

    /**
     * Test main.
     * @param args input arguments
     */
    public static void main(String[] args) {
        System.out.println(PiscesUtil.getRef("${./so_no}", "record.detail[0].so_no2"));
        String abc = "abcd.ade";
        String[] temp = abc.split("/");
        for (int i = 0; i < temp.length; i++) {
            System.out.println(new StringBuffer("-->").append(temp[i]).toString());
        }
        
        abc = "dd.abcd.ade";
        temp = abc.split("\\.");
        for (int i = 0; i < temp.length; i++) {
            System.out.println(new StringBuffer("--*").append(temp[i]).toString());
        }
    }
}
