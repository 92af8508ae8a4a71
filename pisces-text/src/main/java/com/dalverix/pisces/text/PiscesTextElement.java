/*
 * Abstract base of the text-parsing elements: holds an element's id, storage path, keep flag,
 * optional reference, pre and post handler hooks and a data-source filter, and declares the
 * execute, handler, child and source steps each subclass supplies. init fills the fields from a
 * Properties object through PiscesUtil.inject. The two-argument execute starts a run with a new
 * TextExecuteController and hands off to the subclass's three-argument execute, which in
 * ColumnFetcher keys results by the controller's execute path plus id. GetTextSourceInfo is a
 * small holder for what getSource reports.
 */
package com.dalverix.pisces.text;

import com.dalverix.commons.CommonBaseException;
import com.dalverix.commons.collection.DataObject;
import com.dalverix.commons.lang.ClassUtil;
import com.dalverix.pisces.APiscesElement;
import com.dalverix.pisces.IPiscesDataSource;
import com.dalverix.pisces.IPiscesDataSourceFilter;
import com.dalverix.pisces.PiscesException;
import com.dalverix.pisces.PiscesUtil;

import java.util.Map;
import java.util.Properties;

public abstract class PiscesTextElement extends APiscesElement {

	protected String id; // element的名稱
	protected String ref; //-- 參考內容
	protected String path; // 存放目前element內容時的位址
    protected boolean keep=false;//是否從現行資料流中刪除已經使用過的資料
    protected TextHandler preHandler; //這個記錄在跑此element 之前要先跑的一個勾織點handler
    protected TextHandler postHandler; //這個記錄在跑此element 之後要跑的一個勾織點handler
	protected String filterClassName;
	protected IPiscesDataSourceFilter filter;

	public String getFilterClassName() {
		return this.filterClassName;
	}


	public void setFilterClassName(String filterClassName) {

		this.filterClassName = filterClassName;
		// The filter is instantiated as soon as the class name is set, so a later setFilter
		// replaces it, and a class that is not an IPiscesDataSourceFilter fails on the cast here.
		filter = (IPiscesDataSourceFilter) ClassUtil.newInstance(filterClassName);
	}


	/**
	 * @return 傳回 filter。
	 */
	public IPiscesDataSourceFilter getFilter() {
		return filter;
	}

	/**
	 * @param filter 設定 filter。
	 */
	public void setFilter(IPiscesDataSourceFilter filter) {
		this.filter = filter;
	}



	
    public TextHandler getPreHandler() {
		return preHandler;
	}

	/**
	 * Null disables the hook: ColumnFetcher.execute calls doPreHandler only when this is set, and
	 * likewise for the post handler.
	 */
	public void setPreHandler(TextHandler preHandler) {
		this.preHandler = preHandler;
	}

	public TextHandler getPostHandler() {
		return postHandler;
	}

	public void setPostHandler(TextHandler postHandler) {
		this.postHandler = postHandler;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	/**
	 * In ColumnFetcher a true value leaves the line untouched and fetches from the source's
	 * start-fetch position instead of 0.
	 */
	public boolean isKeep() {
		return keep;
	}

	public void setKeep(boolean keep) {
		this.keep = keep;
	}
	
	public String getPath(){
		return path;
	}
	
	public void setPath(String path){
		this.path = path;
	}
	
  
	
	/**
	 * Injects the properties into matching fields of this element; a failure is rethrown with the
	 * property named path, which is null when that property is absent.
	 */
	public void init(Properties properties) throws PiscesException {
   		  try {
   		  	PiscesUtil.inject(this, properties);
		  } catch (CommonBaseException e) {
		  	throw new PiscesTextException(PiscesTextException.TXTELEMENT_FAIL,new String[]{properties.getProperty("path")},e);
		  }
 	}
	
	/**
	 * Main step each subclass implements; ColumnFetcher runs its hooks and fetch here and returns
	 * the fetched value or null.
	 */
	public abstract Object execute(TextDataSource source,DataObject dataObject,TextExecuteController controller) throws PiscesException;
	protected abstract GetTextSourceInfo getSource(TextDataSource source,DataObject dataObject,TextExecuteController controller) throws PiscesException;
	protected abstract HandleResultInfo doPreHandler(TextDataSource source,DataObject dataObject,TextExecuteController controller) throws PiscesException;
    protected abstract HandleResultInfo doPostHandler(TextDataSource source,DataObject dataObject,TextExecuteController controller,Object result) throws PiscesException;
	//--執行所有的子level,回傳結果是由executeChildren 所回傳, 其中的key值即為 各個子element的id
	protected abstract Map executeChildren(TextDataSource source,DataObject dataObject,TextExecuteController controller) throws PiscesException;
 
	
	/**
	 * Each call gets a new controller, so a top-level run starts from its initial state; a source
	 * that is not a TextDataSource fails on the cast.
	 */
	public Object execute(IPiscesDataSource source, DataObject dataObject) throws PiscesException {
		TextExecuteController controller = new TextExecuteController();	
		return execute((TextDataSource)source, dataObject, controller);
	}
		
   public void validate() throws PiscesTextException{
		
   }
   public String getId() {
		return id;
	}

	public void setId(String newId) {
		id = newId;
	}
  
    
	
	/**
	 * Non-static inner class, so instances are created through an element instance. Defaults are
	 * no lines read, no match and no exception to throw; an exception is carried here alongside
	 * the throwException flag rather than thrown directly.
	 */
	protected class GetTextSourceInfo {
		
		private int realines = 0;
		private boolean match = false;
		private boolean throwException = false;
		private PiscesTextException exception;

		public int getRealines() {
			return realines;
		}

		public void setRealines(int realines) {
			this.realines = realines;
		}

		public boolean isMatch() {
			return match;
		}

		public void setMatch(boolean match) {
			this.match = match;
		}

		public boolean isThrowException() {
			return throwException;
		}

		public void setThrowException(boolean throwException) {
			this.throwException = throwException;
		}

		public PiscesTextException getException() {
			return exception;
		}

		public void setException(PiscesTextException exception) {
			this.exception = exception;
		}

	 
	}
	
}
