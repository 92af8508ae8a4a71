/*
 * Builds and caches text transformers, one per transformation id (mid). On the first request for a
 * mid, getTransformer loads that mid's config file into configPool and registers its custom
 * property tags with the TagElementConvertor. It then creates the root transformer from the entry
 * element and builds each top-level child through getPiscesTextElement. That method resolves the
 * child's ref against the config, builds the element through getTagElement, attaches pre/post
 * handlers through loadHandler and initHandler, and recurses into referenced children while
 * tracking a path of ids. Handler instances are collected in handlerPool during one build and
 * handed to the finished transformer. Builds run under a lock on the factory's Class object, while
 * cached transformers are read from transformerPool without locking.
 */
package com.dalverix.pisces.text;

import com.dalverix.commons.collection.KeyValue;
import com.dalverix.commons.lang.ClassUtil;
import com.dalverix.commons.util.CommonLogger;
import com.dalverix.pisces.APiscesCmdFactory;
import com.dalverix.pisces.APiscesTransformer;
import com.dalverix.pisces.PiscesException;
import com.dalverix.pisces.PiscesLogger;
import com.dalverix.pisces.PiscesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class TextTransformerFactory extends APiscesCmdFactory {
    /**
     * Lazily created singleton returned by getInstance; volatile so the unlocked null check sees a
     * fully constructed factory.
     */
    private static volatile TextTransformerFactory me;
	private static final String TAG_TRANSFORMER = "transformer";
	private static final String PATH_ATTRIBUTE = "path";
	private static final String ID_ATTRIBUTE = "id";
	private static final String PREHANDLER_ATTRIBUTE = "preHandler";
	private static final String POSTHANDLER_ATTRIBUTE = "postHandler";
	private static final String TAG_REF = "ref";
	private static final String TAG_ID = "id"; 
	private static final String TAG_HANDLER="handler";
	
	/**
	 * Shared by all transformations this factory builds; initCustomTag registers each
	 * transformation's custom tags on it keyed by mid, so lookups for one mid see only that mid's
	 * tags.
	 */
	private TagElementConvertor teConvertor;
    //mid | TextTransformer
    private ConcurrentHashMap transformerPool = new ConcurrentHashMap(10);
    //mid |TextTransformersConfig
    private HashMap configPool = new HashMap(10);
    /**
     * Only reached through getLoggerName and setLoggerName; getTransformer picks loggers through
     * its own local name.
     */
    private String loggerName;
	/**
	 * handler name | handler instance, filled while a transformer is being built.
	 */
    private HashMap handlerPool;

	/**
	 * Used by getInstance with the default configuration; the argument is not stored, and
	 * per-transformation configs arrive later through getTransformer.
	 */
	private TextTransformerFactory(TextTransformersConfig pc) throws PiscesTextException{
		this.teConvertor = new TagElementConvertor();		
	}
	
	public TextTransformerFactory() throws PiscesTextException {
		this.teConvertor = new TagElementConvertor();		
	}
	
	/**
	 * load the transformationConfig and return the shared factory
	 */
	public static TextTransformerFactory getInstance() throws PiscesException {
		// Double-checked creation: the outer check skips locking once the singleton exists, and
		// the inner check stops two threads that both saw null from creating two factories.
		if(me==null) {
			Class clazz = factoryClass;
			if (clazz==null) {
				try {
					clazz =
						Class.forName("com.dalverix.pisces.text.TextTransformerFactory");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				factoryClass = clazz;
			}
        synchronized(clazz) {
			if(me==null) {
				// Creating the singleton requires the default configuration to load, so a missing
				// default file makes getInstance fail.
				me = new TextTransformerFactory(TextTransformersConfig.getInstance());			
			}    
        }//synchronized	
		}
		return me;

	}
	/**
	 * Cached Class object used as the monitor by both getInstance and getTransformer, so singleton
	 * creation and transformer builds share one lock.
	 */
	static Class factoryClass;

	public PiscesTextElement getPoolTextElementFetcher(String mid,String ref) throws PiscesException{
		PiscesTextElement result = (PiscesTextElement)configPool.get(mid);
		return result;

	}
		
	/**
	 * all the customTag information must not duplicated
	 */
	private void initCustomTag(String mid) throws PiscesTextException{
		TextTransformersConfig config = 
				(TextTransformersConfig)configPool.get(mid);
		String []ids = config.getPropertiesIDs();
		// A non-null result names a repeated tag id; for ids {a, b, a} the build stops with
		// DUPLICATE_TAG_NAME, carrying that id and mid, before any tag is registered.
		String duplicated = PiscesUtil.isDuplicate(ids);
		if (duplicated!=null){
			throw new PiscesTextException(PiscesTextException.DUPLICATE_TAG_NAME,new String[]{duplicated,mid});
		}
		// Registers each property tag's attributes under mid, so the converter can later build
		// elements for these custom tags within this transformation.
		for (int i=0;i<ids.length;i++){
			teConvertor.setTagInfo(mid,ids[i],config.getPropertiesAttributes(ids[i]));
		}	
	}
	
	private TextTransformersConfig loadNewTransformerConfig(String mid,String configFile) throws PiscesTextException{
		// Overwrites any config already stored for mid; getTransformer calls this only when no
		// transformer is cached for mid.
		TextTransformersConfig config = new TextTransformersConfig(configFile);
		configPool.put(mid,config);
		return config;
	}
	

	public static void main(String[] args)
		throws Exception {

		String temp ="m01.pages.tail.pages.tail.pages";
		String temp2 = "tail";
		// Prints 10, the index of the first "tail" in the sample string; nothing in transformer
		// building calls this method.
		System.out.println(temp.indexOf(temp2));
	}

    /**
     * Returns the cached transformer for mid or builds it from configFile; once a mid is cached,
     * later calls ignore configFile.
     */
    public APiscesTransformer getTransformer(String mid, String configFile) throws PiscesException {
        
        TextTransformer result = 
                (TextTransformer)transformerPool.get(mid);
        if (result!=null) { return result; }
        
        // The initialize period.

        Class clazz = factoryClass;
        if (clazz==null) {
            try {
                clazz =
                    Class.forName("com.dalverix.pisces.text.TextTransformerFactory");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            factoryClass = clazz;            
        }

        // Repeats the lookup under the lock, so a thread that waited here while another built the
        // same mid returns that result instead of building again.
        synchronized(clazz) {
            result = 
                (TextTransformer)transformerPool.get(mid);
            if (result!=null) { return result; }            
                          
            // handlerPool is an instance field, so it is only touched inside this lock; resetting
            // it per build means handler objects are shared only within one transformer.
            this.handlerPool = new HashMap(10);
                
            TextTransformersConfig config = 
                    this.loadNewTransformerConfig(mid,configFile);
            // Must follow loadNewTransformerConfig, since initCustomTag reads the config back
            // from configPool.
            this.initCustomTag(mid);
                
                
            Properties pro = config.getTransformerAttributes();
            //add path value
            pro.setProperty(ID_ATTRIBUTE, mid);
            pro.setProperty(PATH_ATTRIBUTE,mid);
            List children = config.getTransformerChildren();
            result = 
                (TextTransformer)this.teConvertor.getTagElement(mid,TAG_TRANSFORMER,pro,children,mid);

            PiscesTextElement element = null;
            ArrayList path = new ArrayList();
            path.add(mid);
            // generate tree structure
            KeyValue temp = null;
            Properties subPro = null;
            // make sure each node has a reference id 
            for (int i=0;i<children.size();i++) {
                temp = (KeyValue)children.get(i);
                subPro = (Properties)temp.getValue();
                String ref = subPro.getProperty(TAG_REF);
                if (ref==null) {
                    throw new PiscesTextException(PiscesTextException.TRANFORMER_NODE_MUST_REF,new String[]{mid,subPro.getProperty(TAG_ID),""});
                }
            }                
            // path starts as [mid]; getPiscesTextElement pops what it pushes, so path is back to
            // [mid] before the next child is built.
            for (int i=0;i<children.size();i++) {
                temp = (KeyValue)children.get(i);
                String tag = (String)temp.getKey();
                subPro = (Properties)temp.getValue();
                element = this.getPiscesTextElement(path,mid,tag,subPro);
                result.addElements(element);
            }                
            
            result.setHandlerPool(handlerPool);
            // clear the handlerPool
            this.handlerPool = null;
        
            // factoriesConfig and fid come from the superclass; when a mapping exists, the
            // transformer gets the logger named for this mid, otherwise the default logger.
            if(factoriesConfig != null) {
                String loggerName = factoriesConfig.getMappingLoggerName(fid,mid);
                result.setLogger(getTransformerLogger(loggerName));
            } else {
                result.setLogger(getTransformerLogger(null));
            }
            // Cached last, so the unlocked fast path never sees a transformer still being set up.
            this.transformerPool.put(mid,result);
        }//synchronized
        
        return result;
    }
    
    /**
     * A non-empty name gets its own logger; a null or empty name uses the inherited logger field,
     * which is fetched once with that name and reused on later calls.
     */
    private CommonLogger getTransformerLogger(String loggerName) {
        CommonLogger comlogger = null;
        if(loggerName != null && !loggerName.equals(""))
            comlogger = PiscesLogger.getLogger(loggerName);
        else {  
            if(logger == null) {
               logger = PiscesLogger.getLogger(loggerName);
               comlogger = logger; 
            } 
            else
               comlogger = logger;
        }
        return comlogger;
   }
  
    
 
    
    /**
     * Each of the preHandler and postHandler attributes that is present becomes a TextHandler
     * through initHandler; an absent attribute leaves that slot of the element unset.
     */
    private void loadHandler(PiscesTextElement element,TextTransformersConfig config,String path,String mid,Properties attributes) throws PiscesException {
		// the field has preHandler / postHandler
		String preHandler = attributes.getProperty(PREHANDLER_ATTRIBUTE);
		String postHandler = attributes.getProperty(POSTHANDLER_ATTRIBUTE);
		if(preHandler!=null){
			element.setPreHandler(initHandler(preHandler,path,mid,config));
		}
		if(postHandler!=null){
			element.setPostHandler(initHandler(postHandler,path,mid,config));
		}
			
    }
    
    private TextHandler initHandler(String handler, String path,String mid,TextTransformersConfig config) throws PiscesException {
		Properties handlerAttributes = null;
		Properties methodAttributes = null;
		Properties clsAttributes = null;
    	// A handler spec has the form handlerName.methodName and is split on a literal dot:
    	// fmt.trim gives fmt and trim, while fmt or a.b.c is rejected with ELEMENT_MISSORNOUNIQUE.
    	String []clsMethodPair = handler.split("\\.");
		if(clsMethodPair.length!=2) {
			throw new PiscesTextException(PiscesTextException.ELEMENT_MISSORNOUNIQUE,new String[]{TAG_HANDLER,handler,mid,path});
		}
		String handlerName = clsMethodPair[0];
		String methodName = clsMethodPair[1];

		try {
			clsAttributes =
				config.getPoolElementAttributes(TAG_HANDLER, handlerName);
			methodAttributes =
			config.getPoolMethodAttributes(TAG_HANDLER, handlerName, methodName);
			handlerAttributes = new Properties();
			// Method attributes are merged after class attributes, so a key present in both takes
			// the method's value; any failure while fetching or merging is rethrown as
			// ELEMENT_MISSORNOUNIQUE with the spec, mid and path.
			handlerAttributes.putAll(clsAttributes);
			handlerAttributes.putAll(methodAttributes);
		} catch (Exception ex) {
			throw new PiscesTextException(PiscesTextException.ELEMENT_MISSORNOUNIQUE, new String[]{TAG_HANDLER,handler,mid,path}, ex);
		}
		TextHandler result =
			(TextHandler) this.teConvertor.getTagElement(mid, TAG_HANDLER, handlerAttributes,
		null, path);
		
		// One instance per handler name per build: fmt.trim and fmt.pad on different elements
		// share the same fmt object, created from its className attribute the first time the name
		// is seen.
		Object classObject = handlerPool.get(handlerName);
		if (classObject == null) {
			String className = clsAttributes.getProperty("className");
			classObject = ClassUtil.newInstance(className);
			// A null from ClassUtil.newInstance is reported as CLS_NOFIND, with the class name,
			// the handler tag and the handler name.
			if (classObject == null) {
				String args[] = { className, TAG_HANDLER, handlerName };
				throw new PiscesTextException(PiscesTextException.CLS_NOFIND, args);
			}
			handlerPool.put(clsMethodPair[0], classObject);
		}	
		result.setClassObject(classObject);
		return result;
    }
    

    
	/**
	 * Hides preHandler and postHandler from the converter while it builds the element, then puts
	 * them back so loadHandler can read them and the caller's Properties keep the same keys.
	 */
	private PiscesTextElement getTagElement(TextTransformersConfig config,String mid,String tag, Properties attributes, List children,String path) throws PiscesException {
		PiscesTextElement result = null;
		String preHandler = attributes.getProperty(PREHANDLER_ATTRIBUTE);
		String postHandler = attributes.getProperty(POSTHANDLER_ATTRIBUTE);
		if(preHandler != null)
		    attributes.remove(PREHANDLER_ATTRIBUTE);
		if(postHandler != null)
		    attributes.remove(POSTHANDLER_ATTRIBUTE);
		result = (PiscesTextElement)this.teConvertor.getTagElement(mid,tag,attributes,children,path);
		if(preHandler != null)
		    attributes.put(PREHANDLER_ATTRIBUTE,preHandler);
		if(postHandler != null)
		    attributes.put(POSTHANDLER_ATTRIBUTE,postHandler);
		this.loadHandler(result,config,path,mid,attributes);
		return result;
	}
	/**
	 * Builds the element for one node and, recursively, its referenced children.
	 * @param path the ids of the enclosing nodes, starting with the transformation id
	 * @param mid TransformationID
	 * @param tag
	 * @param pro
	 */
	private PiscesTextElement getPiscesTextElement(List path,String mid,String tag,Properties pro) throws PiscesException{
		PiscesTextElement result = null;
		String ref = pro.getProperty(TAG_REF);
		String id = pro.getProperty(TAG_ID);
	    TextTransformersConfig config = 
                    (TextTransformersConfig) configPool.get(mid);
		List children = null;
		// A node with a ref takes its attributes and children from the pooled element
		// tag[@id=ref]; its own id names it on the path if present, otherwise the ref does. For
		// example, under m01 a node with ref pages and no id gives path [m01, pages].
		if (ref != null){
			if (id==null) {
				path.add(ref);	//add path
			} else {
				path.add(id);
			}
			Properties refPro = null;
			try{
			  refPro = config.getPoolElementAttributes(tag,ref);
			} catch(Exception ex) {
				throw new PiscesTextException(PiscesTextException.ELEMENT_MISSORNOUNIQUE,new String[]{tag,ref,mid,PiscesUtil.convertToPathString(path)},ex);
			}
			//set path
			refPro.setProperty(PATH_ATTRIBUTE,PiscesUtil.convertToPathString(path));

			children = config.getPoolElementChildren(tag,ref);
			
			result = this.getTagElement(config,mid,tag,refPro,children,PiscesUtil.convertToPathString(path));
			// Both id and ref are recorded on the element; without an id, the element carries only
			// its ref.
			if (id!=null) {
				result.setId(id);
				result.setRef(ref);
			} else {
				result.setRef(ref);
			}

			PiscesTextElement element = null;
			KeyValue temp = null;
            Properties subPro = null;

			String subRef = null;
			String subTag = null;
			
			// a child referencing this node's ref or a node already on the path would recurse forever
			for (int i=0;i<children.size();i++){
				temp = (KeyValue)children.get(i);
				subTag = (String)temp.getKey();
                subPro = (Properties)temp.getValue();
                subRef = subPro.getProperty(TAG_REF);
                // For example, with path [m01, pages] a child with ref pages throws REF_DEADLOCK;
                // so does a child with the same tag and this node's ref, even when this node's id
                // rather than its ref is on the path.
                if (subRef!=null && (path.contains(subRef) || (subRef.equals(ref) && subTag.equals(tag)))) {
                	throw new PiscesTextException(PiscesTextException.REF_DEADLOCK,new String[]{subTag,subRef,tag,ref,mid,PiscesUtil.convertToPathString(path)});
                }
			}

			// Children are built only after all of them pass the check above; each one recurses
			// with this node still on the path and gets this element as its parent.
			for (int i=0;i<children.size();i++){
				temp = (KeyValue)children.get(i);
				subTag = (String)temp.getKey();
				subPro = (Properties)temp.getValue();
				element = this.getPiscesTextElement(path,mid,subTag,subPro);
				result.addChildren(element);
				element.setParent(result);
           }
		} else if (id!=null) {
			path.add(id);
			pro.setProperty(PATH_ATTRIBUTE,PiscesUtil.convertToPathString(path));
			children = null;
			result = this.getTagElement(config,mid,tag,pro,children,PiscesUtil.convertToPathString(path));
		} else {
			// A node with neither ref nor id is rejected, with null in the id slot of the message.
			throw new PiscesTextException(PiscesTextException.ELEMENT_MISSORNOUNIQUE,new String[]{tag,id,mid,PiscesUtil.convertToPathString(path)});
		}
		// Pops the entry pushed above so the caller's path is restored; the branch that throws
		// never pushes.
		path.remove(path.size()-1);

		return result;		
	}
	
	/**
	 * Returns the file a transformation was loaded from, or null when no config is loaded for tid.
	 */
	public String getConfigFile(String tid) {
		TextTransformersConfig config=
		(TextTransformersConfig) configPool.get(tid);
		if(config!=null) {
			return config.getConfigFile();
		}
		return null;
	}

	/**
	 * Delegates to the two-argument form, so the reload flag has no effect and a cached
	 * transformer is returned as is.
	 */
	public APiscesTransformer getTransformer(String id, String file,
			boolean reload) throws PiscesException {
		return this.getTransformer(id, file);
	}

	public String getLoggerName() {
		return loggerName;
	}

	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

}
