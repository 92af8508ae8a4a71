/*
 * Takes one field out of the current text line of a TextDataSource and stores it in a DataObject
 * under the controller's execute path plus this element's id. execute picks one source in order of
 * priority: a fixed or referenced value, then a regular expression match, then a byte length in
 * the source charset. Unless keep is set, fetching starts at position 0 and the fetched text is
 * removed from the line; with keep, fetching starts at the source's start-fetch position and
 * nothing is deleted. Optional pre and post handlers are invoked reflectively around the fetch,
 * and the post handler may rewrite the result before it is stored again.
 */
package com.dalverix.pisces.text;

import com.dalverix.commons.CommonBaseException;
import com.dalverix.commons.collection.DataObject;
import com.dalverix.pisces.IPiscesDataSource;
import com.dalverix.pisces.PiscesException;
import com.dalverix.pisces.PiscesUtil;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 對文字列進行擷取的element.
 * <ul>
 * <li>skip: 是否要跳開這個欄位不進行值的動作,但是會繼續計算長度</li>
 * <li>allowEmpty: false 時內容不可為空</li>
 * <li>keep: 保留目前欄位的內容, 不將此內容刪除, 以供其他element來使用</li>
 * <li>value: 設值,會忽略length, pattern, 內容放到這裡的內容</li>
 * <li>pattern: 使用pattern來決定長度,會忽略 length 的屬性</li>
 * <li>trim: 去掉頭尾的空白字元</li>
 * </ul>
 */
public class ColumnFetcher extends PiscesTextElement {

	private boolean skip; // 忽略取值
	private boolean trim; //是否去除頭尾的空白

	/**
	 * Counted in bytes of the source charset. A negative value takes everything from the start
	 * position to the end, and the default 0 yields an empty string.
	 */
	private int length = 0; //	長度
	private String pattern; //使用pattern來擷取


	/**
	 * Compiled form of pattern, set only by setPattern; executePattern reads it, so a pattern has
	 * to be configured through that setter.
	 */
	private Pattern ptn;

	private boolean less = true; //-- 當內容不足所欲長度時,取至內容結束; false 則丟出例外
 
	private String value; //--如果有值,那麼不要在檔案內取值
 
	private boolean allowEmpty = true; //-- true 表示不檢查內容(不一定要有值)

	public boolean isAllowEmpty() {
		return allowEmpty;
	}

	public void setAllowEmpty(boolean allowEmpty) {
		this.allowEmpty = allowEmpty;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

 
	public boolean isLess() {
		return less;
	}

	public void setLess(boolean less) {
		this.less = less;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int newLength) {
		length = newLength;
	}

	public boolean getSkip() {
		return skip;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String newPattern) {
		pattern = newPattern;
		// Compiling here makes an invalid expression fail at configuration time rather than during
		// a fetch.
		ptn = Pattern.compile(pattern);
	}

	public void setSkip(boolean newSkip) {
		skip = newSkip;
	}

	public boolean getTrim() {
		return trim;
	}

	public void setTrim(boolean newTrim) {
		trim = newTrim;
	}
  
	/**
	 * Builds the post handler's arguments from its configured placeholder names, each mapped to a
	 * value and a fixed declared type, e.g. $index becomes the controller's current child count as
	 * Integer; unrecognised names pass null typed as Object. Unlike doPreHandler, $path here
	 * includes this element's id and $result carries the fetched value, which execute passes as a
	 * StringBuffer so the handler can edit it in place.
	 */
	protected HandleResultInfo doPostHandler(TextDataSource source,DataObject dataObject,TextExecuteController controller,Object result)throws PiscesException{
        String executePath=controller.getExecutePath()+"."+this.id;		
		Integer childIndex=new Integer(controller.getCurrentChildNums());
		Integer occurs=new Integer(controller.getOccurTimes());
		HandleResultInfo info=new HandleResultInfo();
		String[] methodArgs=postHandler.getMethodArgs();
		Object[] objs=new Object[methodArgs.length];
		Class[] args_type=new Class[methodArgs.length];
		for(int i=0;i<methodArgs.length;i++){
			if(methodArgs[i].equals("$currentLine")){
				objs[i]=source.current();
				args_type[i]=StringBuffer.class;
			}else if(methodArgs[i].equals("$dataObject")){
				objs[i]=dataObject;
				args_type[i]=DataObject.class;
			}else if(methodArgs[i].equals("$self")){
				objs[i]=this;
				args_type[i]=PiscesTextElement.class;
			}else if(methodArgs[i].equals("$parent")){
				objs[i]=this.getParent();
				args_type[i]=PiscesTextElement.class;
			}else if(methodArgs[i].equals("$path")){
				objs[i]=executePath;
				args_type[i]=String.class;
			}else if(methodArgs[i].equals("$index")){
				objs[i]=childIndex;
				args_type[i]=Integer.class;
			}else if(methodArgs[i].equals("$occurs")){
				objs[i]=occurs;
				args_type[i]=Integer.class;
			}else if(methodArgs[i].equals("$children")){
				objs[i]=this.getChildren();
				args_type[i]=java.util.List.class;
			}else if(methodArgs[i].equals("$result")){
				objs[i]=result;
				args_type[i]=Object.class;
			}else{
				objs[i]=null;
				args_type[i]=Object.class;
			}
		} 
		try{
		   // A failed reflective call is rethrown with the class name, method name and execute
		   // path so the failing hook can be located.
		   PiscesUtil.invoke(postHandler.getClassObject(),postHandler.getMethodName(),args_type,objs);
		}catch(CommonBaseException e){
			throw new PiscesTextException(PiscesTextException.EXE_ClS_INVOKE,new String[]{postHandler.getClassName(),postHandler.getMethodName(),executePath},e);
		}
		return info;
	}
	/**
	 * Same placeholder mapping as doPostHandler but without $result, since nothing has been
	 * fetched yet; $path is the controller's path without this element's id.
	 */
	protected HandleResultInfo doPreHandler(TextDataSource source,DataObject dataObject,TextExecuteController controller) throws PiscesException{
		String executePath=controller.getExecutePath();
		Integer childIndex=new Integer(controller.getCurrentChildNums());
		Integer occurs=new Integer(controller.getOccurTimes());
		HandleResultInfo info=new HandleResultInfo();
		String[] methodArgs=preHandler.getMethodArgs();
		Object[] objs=new Object[methodArgs.length];
		Class[] args_type=new Class[methodArgs.length];
		for(int i=0;i<methodArgs.length;i++){
			if(methodArgs[i].equals("$currentLine")){
				objs[i]=source.current();
				args_type[i]=StringBuffer.class;
			}else if(methodArgs[i].equals("$dataObject")){
				objs[i]=dataObject;
				args_type[i]=DataObject.class;
			}else if(methodArgs[i].equals("$self")){
				objs[i]=this;
				args_type[i]=PiscesTextElement.class;
			}else if(methodArgs[i].equals("$parent")){
				objs[i]=this.getParent();
				args_type[i]=PiscesTextElement.class;
			}else if(methodArgs[i].equals("$path")){
				objs[i]=executePath;
				args_type[i]=String.class;
			}else if(methodArgs[i].equals("$index")){
				objs[i]=childIndex;
				args_type[i]=Integer.class;
			}else if(methodArgs[i].equals("$occurs")){
				objs[i]=occurs;
				args_type[i]=Integer.class;
			}else if(methodArgs[i].equals("$children")){
				objs[i]=this.getChildren();
				args_type[i]=java.util.List.class;
			}else{
				objs[i]=null;
				args_type[i]=Object.class;
			}
		} 
		try{
		   PiscesUtil.invoke(preHandler.getClassObject(),preHandler.getMethodName(),args_type,objs);
		}catch(CommonBaseException e){
			throw new PiscesTextException(PiscesTextException.EXE_ClS_INVOKE,new String[]{preHandler.getClassName(),preHandler.getMethodName(),executePath},e);
		}
		return info;
	}
	 
	public Object execute(TextDataSource source,
			DataObject dataObject, TextExecuteController controller)
			throws PiscesException {
	    Object result=null;
	    // The pre handler runs before any fetch, so it sees the line before this element has
	    // consumed anything from it.
	    if(this.preHandler!=null){
	    	doPreHandler(source,dataObject,controller);
	    }
 		String executePath=controller.getExecutePath()+"."+this.id; 
     
 		boolean isCheckRefValue = false;

 		// value wins over pattern, and pattern over length. When PiscesUtil.getRef finds a
 		// reference in value, the content comes from another path in the DataObject; otherwise
 		// value itself is the literal content.
 		if(this.value!=null){
	  
			if (PiscesUtil.getRef(this.value,executePath)==null) {
				result=executeValue(source, dataObject, controller);
			}else{
				result=executeValueRef(source, dataObject, controller);
				isCheckRefValue = true; 
			}
			
		}else if ( this.pattern != null ) {
            result=executePattern(source, dataObject, controller);
		}else{
		    result=executeLength(source, dataObject, controller);
		}
		// The result is wrapped in a StringBuffer (empty when null) for the handler to modify; its
		// final text is written again to this element's path, replacing what the fetch stored,
		// even when skip left nothing stored.
		if(this.postHandler!=null){
			StringBuffer bufResult=null;
			if(result!=null){
			  bufResult=new StringBuffer(result.toString());
			}else{
			  bufResult=new StringBuffer();
			}
			doPostHandler(source,dataObject,controller,bufResult);
			result=bufResult.toString();
			String currentPath=controller.getExecutePath() + "." + this.getId();
			dataObject.setValue(currentPath,result);
		}
		// Referenced values bypass this check, because an unresolved ref yields null. With
		// allowEmpty false, skip also triggers the exception for literal, pattern and length
		// fetches, since those return null when skipping, unless a post handler fills the result.
		if ( !allowEmpty && !isCheckRefValue && (result == null || result.equals("")) ) {
			throw new PiscesTextException(PiscesTextException.EXE_VALUE_EMPTY,new String[]{executePath});
		}
		return result;
	}
	
    /**
     * Looks up the referenced path in the DataObject. On a hit the text, trimmed if asked, is
     * copied to this element's path and returned; on a miss the pair is registered with the
     * controller and null is returned. With skip set no lookup happens at all.
     */
    public Object executeValueRef(IPiscesDataSource source, DataObject dataObject,
			TextExecuteController controller) throws PiscesException {
    	
    	String tempValue = "";
    	String currentPath=controller.getExecutePath() + "." + this.getId();
	    String valueRef = PiscesUtil.getRef(value,currentPath);
    	if (!this.getSkip()){ 
    		//-- 必需到全部測完一輪才去拿到未解出來的ref, 如此不需要每次都跑一輪
			tempValue = (String)dataObject.getValue(valueRef);
			if (tempValue == null){
				controller.setGlobalRefValue(currentPath, valueRef);
			} else {
				
				if (this.getTrim()) {
					tempValue = tempValue.trim();
				}
					
				dataObject.setValue(currentPath, tempValue);
			} 
			
			return tempValue;

		}	
	    
	    return null;
	}
	
	
    /**
     * Returns the configured literal, trimmed if asked, and stores it; it reads nothing from the
     * line, deletes nothing and leaves the start-fetch position alone.
     */
    public Object executeValue(IPiscesDataSource source, DataObject dataObject,
			TextExecuteController controller) throws PiscesException {
    	
    	String valueTemp = value;
    	
		if (!this.getSkip()){ 

			if (this.getTrim()) {
				valueTemp = valueTemp.trim();
			}
				
			dataObject.setValue(controller.getExecutePath() + "." + this.getId(), valueTemp);
			return valueTemp;
		}	 
		return null;
	}

   /**
    * 使用pattern來擷取
    */
	public Object executePattern(IPiscesDataSource source, DataObject dataObject, TextExecuteController controller) throws PiscesException {
 
		TextDataSource td = (TextDataSource)source;
 		
		StringBuffer current = (StringBuffer) td.current();
		int startFetch = td.getStartFetch();
 
		 // Without keep the search starts at 0 and, on a match, the range handed to td.delete runs
		 // from 0 to the match end, so it also covers any text before the match; with keep the
		 // search starts at the source's start-fetch position and nothing is deleted.
		 if ( !isKeep() ) {
		   startFetch = 0;
		 } else {
		   startFetch = td.getStartFetch() ;
		 }

		   Matcher mch = ptn.matcher(current.toString());
		  // find(int) resets the matcher and searches from that index. Example: pattern [0-9]+ on
		  // "ab12cd" from 0 matches 2 to 4 and yields "12". With no match nothing is stored or
		  // removed and null is returned; the start-fetch position is never changed here.
		  if ( mch.find(startFetch) ) {
		  int begin = mch.start();
		  int end = mch.end();
		   String value = current.toString().substring(begin,end);

		  if ( !isKeep() )
		   		td.delete(startFetch, end);
		  if (!this.getSkip()) {
		 	
				if (this.getTrim()) {
					value = value.trim();
				}
 
				dataObject.setValue(controller.getExecutePath() + "." + this.getId(), value);
				return value;
		   }
		   return null;
		 }
		 return null;
     }
	  
	
	/**
	 * Works in bytes of the source charset, not characters: the line is encoded, a slice of
	 * templength bytes from startFetch is decoded, removed from the source unless keep is set, and
	 * the start-fetch position is moved past it so a following keep element reads after this
	 * field.
	 */
	private Object executeLength(IPiscesDataSource source, DataObject dataObject, TextExecuteController controller) throws PiscesException {

		TextDataSource td = (TextDataSource)source;
		String executePath = new StringBuffer().append(controller.getExecutePath()).append(".").append(this.id).toString() ;
		int templength = this.length;

		int startFetch ; 

		if ( !isKeep() ) {
		  startFetch = 0;
		} else {
		  startFetch = td.getStartFetch() ;
		}

		StringBuffer current = (StringBuffer) td.current() ;
		byte[] bytes = null;
        try {
	        bytes = current.toString().getBytes(td.getCharset());

	        // Short-content example: length 5, startFetch 3, 6 bytes available; 6 < 8, so with
	        // less true templength becomes 5 - (5 + 3 - 6) = 3 and the slice is bytes 3 to 5,
	        // while with less false EXE_LENGTH_LESS is thrown.
	        if (templength < 0) {
	        	templength = bytes.length - startFetch;
	        } else if (bytes.length < (templength + startFetch) ) {
				if(! less)  { // -- 內容不足且不允許時丟出例外
					throw new PiscesTextException(PiscesTextException.EXE_LENGTH_LESS,
							new String[] { bytes.length + "", templength + "", this.getPath() });
				}
                // -- 取至內容結束
            	templength -= (templength + startFetch - bytes.length);
	        }
        } catch (UnsupportedEncodingException e) {
        	throw new PiscesTextException(PiscesTextException.EXE_ENCODING_SUPPORT,
					new String[] { td.getCharset(), executePath}, e);
        }

		String value = "";

		try {
		   value = new String(bytes, startFetch, templength, td.getCharset());
		} catch (UnsupportedEncodingException e) {
			throw new PiscesTextException(PiscesTextException.EXE_ENCODING_SUPPORT,
				new String[] { td.getCharset(), executePath}, e);
		}
		// Deletion is requested by the decoded text rather than by byte position.
		if ( !isKeep() ) td.delete(value);

		// -- 重新設定下一次擷取的起始位置
		td.setStartFetch( startFetch + templength );

		if (!this.getSkip()) {
			if (this.getTrim()) {
				value = value.trim();
			}
			dataObject.setValue(controller.getExecutePath() + "." + this.getId(), value);
			return value;
		} 
		return null;
	} 

	
	/**
	 * Standalone check of an anchored two-alternative expression (13 leading spaces, or a space
	 * then two lowercase letters) against three sample strings, printing the first match of each;
	 * it touches no ColumnFetcher state.
	 */
	public static void main(String args[]){
		//-- 成功的內容
		String testOK = "             da  ijaodf j di iajo  jid";
		String testOK2 = " da  ijaodf j di iajo  jid";

		String testNK = "          **da  ijaodf **j di iajo  jid";
		String pattern = "(^ {13})|(^[ ][a-z][a-z])";

		Pattern ptn = Pattern.compile(pattern);

		// 需考慮開頭的狀況

		Matcher mch = ptn.matcher(testOK);

		if (mch.find()) {
			int begin = mch.start();
			int end = mch.end();
			String value = testOK.substring(begin, end);
			System.out.println("Ok-->"+ value);
		}
		
		mch = ptn.matcher(testOK2);

		if (mch.find()) {
			int begin = mch.start();
			int end = mch.end();
			String value = testOK2.substring(begin, end);
			System.out.println("Ok2-->"+ value);
		}

		 mch = ptn.matcher(testNK);

		if (mch.find()) {
			int begin = mch.start();
			int end = mch.end();
			String value = testNK.substring(begin, end);
			System.out.println("NK-->"+ value);
		}
	}

	/**
	 * Returns null rather than a map of child results; execute in this class never calls it or
	 * getSource.
	 */
	protected Map executeChildren(TextDataSource source, DataObject dataObject, TextExecuteController controller) throws PiscesException {
		return null;
	}

	protected GetTextSourceInfo getSource(TextDataSource source, DataObject dataObject, TextExecuteController controller) throws PiscesException {
		return null;
	}
}
