/*
 * Turns text input into a DataObject by wrapping a Reader, stream, file name or File in a
 * TextDataSource and running this transformer's child text elements against it. Overloads without
 * a charset use the encoding field when it is set, otherwise the TextDataSource constructor
 * without a charset; overloads with a charset ignore the field. The single-argument forms create a
 * new DataObject and close the source afterwards. The forms taking a DataObject create a
 * TextExecuteController and pass it to the controller-driven transfer. That transfer either
 * resumes at the controller's execute path or asks the controller for each next child, then
 * resolves cross-references from the controller's global map.
 */
package com.dalverix.pisces.text;

import com.dalverix.commons.CommonBaseException;
import com.dalverix.commons.collection.DataObject;
import com.dalverix.pisces.APiscesTransformer;
import com.dalverix.pisces.IPiscesDataSource;
import com.dalverix.pisces.PiscesException;
import com.dalverix.pisces.PiscesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class TextTransformer extends APiscesTransformer
{
  /**
   * Charset name for the overloads without a charset argument; null selects the TextDataSource
   * constructors that take none.
   */
  private String encoding;
  /**
   * Handlers keyed by id; null until set, in which case getHandler returns null for any id.
   */
  private HashMap handlerPool;
  private String path;

  protected HashMap getHandlerPool()
  {
    return handlerPool;
  }

  protected void setHandlerPool(HashMap handlerPool)
  {
    this.handlerPool = handlerPool;
  }

  public Object getHandler(String hid)
  {
    if( handlerPool==null) return null;
    return handlerPool.get(hid);
  }

  /**
   * Returns the field itself, so a caller's changes to the map show up in later getHandler
   * lookups; may be null.
   */
  public HashMap getHandlers()
  {
    return handlerPool;
  }

  public String getEncoding()
  {
    return encoding;
  }

  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }

  public String getPath()
  {
    return path;
  }

  public void setPath(String path)
  {
    this.path = path;
  }

  //TransformMethod
  public DataObject transfer(Reader reader) throws PiscesException
  {
    TextDataSource dataSource = new TextDataSource(reader);
    return transfer(dataSource);
  }

  public DataObject transfer(InputStream inputStream) throws PiscesException
    , UnsupportedEncodingException
  {
    TextDataSource dataSource = null;
    if(encoding !=null)
      dataSource =new TextDataSource(inputStream,encoding);
    else
      dataSource =new TextDataSource(inputStream);

    return transfer(dataSource);
  }

  public DataObject transfer(InputStream inputStream,String charset)
    throws PiscesException,UnsupportedEncodingException
  {
    TextDataSource dataSource = new TextDataSource(inputStream,charset);
    return transfer(dataSource);
  }

  public DataObject transfer(String file)
    throws PiscesException, FileNotFoundException, UnsupportedEncodingException
  {
    TextDataSource dataSource =null;
    if(encoding !=null)
      dataSource=new TextDataSource(file,encoding);
    else
      dataSource=new TextDataSource(file);
    return transfer(dataSource);
  }

  public DataObject transfer(String file,String charset)
    throws PiscesException, FileNotFoundException, UnsupportedEncodingException
  {
    TextDataSource dataSource=new TextDataSource(file,charset);
    return transfer(dataSource);
  }
  public DataObject transfer(File file)
    throws PiscesException, FileNotFoundException, UnsupportedEncodingException
  {
    TextDataSource dataSource =null;
    if(encoding !=null)
      dataSource=new TextDataSource(file,encoding);
    else
      dataSource=new TextDataSource(file);
    return transfer(dataSource);
  }

  public DataObject transfer(File file, String charset)
    throws PiscesException, FileNotFoundException, UnsupportedEncodingException
  {
    TextDataSource dataSource = new TextDataSource(file,charset);
    return transfer(dataSource);
  }

  //Two-param
  public TextDataSource transfer(Reader reader,DataObject dataObject)
    throws PiscesException
  {
    TextDataSource dataSource = new TextDataSource(reader);
    // The cast holds because the controller-driven transfer returns the same source object it was
    // given.
    return (TextDataSource)transfer(dataSource,dataObject);
  }

  public TextDataSource transfer(InputStream inputStream,String charset,DataObject dataObject)
    throws PiscesException, UnsupportedEncodingException
  {
    TextDataSource dataSource = new TextDataSource(inputStream,charset);
    return (TextDataSource)transfer(dataSource,dataObject);
  }

  public TextDataSource transfer(InputStream inputStream,DataObject dataObject)
    throws PiscesException, UnsupportedEncodingException
  {
    TextDataSource dataSource = null;
    if(encoding != null)
      dataSource = new TextDataSource(inputStream,encoding);
    else
      dataSource = new TextDataSource(inputStream);

    return (TextDataSource)transfer(dataSource,dataObject);
  }

  public TextDataSource transfer(String file,DataObject dataObject)
    throws PiscesException, FileNotFoundException, UnsupportedEncodingException
  {
    TextDataSource dataSource = null;
    if(encoding != null)
      dataSource = new TextDataSource(file,encoding);
    else
      dataSource = new TextDataSource(file);

    return (TextDataSource)transfer(dataSource,dataObject);
  }

  public TextDataSource transfer(String file, String charset, DataObject dataObject)
    throws PiscesException, FileNotFoundException, UnsupportedEncodingException
  {
    TextDataSource dataSource =new TextDataSource(file,charset);
    return (TextDataSource)transfer(dataSource,dataObject);
  }

  public TextDataSource transfer(File file, DataObject dataObject)
    throws PiscesException, FileNotFoundException, UnsupportedEncodingException
  {
    TextDataSource dataSource = null;
    if(encoding != null)
      dataSource = new TextDataSource(file,encoding);
    else
      dataSource = new TextDataSource(file);

    return (TextDataSource)transfer(dataSource,dataObject);
  }

  public TextDataSource transfer(File file, String charset,DataObject dataObject)
    throws PiscesException, FileNotFoundException, UnsupportedEncodingException
  {
    TextDataSource dataSource = new TextDataSource(file,charset);
    return (TextDataSource)transfer(dataSource,dataObject);
  }

  //paramMethod

  public DataObject transfer(IPiscesDataSource source)
    throws PiscesException
  {
    // Fills a new DataObject and returns it, closing the source even when input is left or an
    // element throws. The source must be a TextDataSource, or the cast throws ClassCastException.
    DataObject result = new DataObject();
    TextDataSource dataSource = (TextDataSource)source;
    try
    {
      transfer(dataSource,result);
    }
    finally
    {
      dataSource.close();
    }
    return result;
  }

  public IPiscesDataSource transfer(IPiscesDataSource source, DataObject dataObject, TextExecuteController controller)
    throws PiscesException
  {
    TextDataSource dataSource =(TextDataSource)source;
    ArrayList children = getElements();
    PiscesTextElement temp =null;
    // Read once here: in mode 1 this same object is checked for mode 2 after each later child,
    // while the other branch re-reads it from the controller after every child.
    ExecuteChildrenInfo eInfo= controller.getCurrentEI();

    // mode 1: resume from the element matching the controller's execute path
    if(eInfo.getMode()==1)
    {
      String tempPath ="";
      boolean find = false;
      for( int i =0 ; i< children.size(); i++ )
      {
        // Reset on every pass so each child's appendPath starts from this transformer's id instead
        // of adding to the previous child's path.
        dataSource.setPath(this.getId());
        if( !find )
        {
          temp = (PiscesTextElement)children.get(i);
          tempPath = this.getId() + "." + temp.getId();
          // Matches when the child path "id.childId" begins with the controller's execute path.
          // For example, execute path "T.c1" matches child "T.c1" exactly and also "T.c10" as a
          // prefix. Either way the child runs in mode 0 with the transfer's controller.
          if( tempPath.indexOf(controller.getExecutePath()) ==0 )
          {
            // On an exact match only the mode is set to 0; the prefix-only branch below also calls
            // resetExecuteInfo before executing, this branch does not.
            if(  tempPath.equals( controller.getExecutePath() ) )
            {
              eInfo.setMode(0);
              controller.setExecutePath(this.getId());
              dataSource.appendPath(temp.getId());
              logger.info(new StringBuffer("begin ").append("TextElement(")
                                      .append(temp.id).append(")").toString());
              logger.info(new StringBuffer("TextElement(").append(temp.id).append(")")
                                        .append("setting list:\n").append(temp.toString()).toString());
              temp.execute(dataSource, dataObject, controller);
              logger.info(new StringBuffer("end ").append("TextElement(")
                                    .append(temp.id).append(")").toString());
            }
            else
            {
              controller.setExecutePath(this.getId());
              dataSource.appendPath(temp.getId());
              logger.info(new StringBuffer("begin ").append("TextElement(")
                                      .append(temp.id).append(")").toString());
              logger.info(new StringBuffer("TextElement(").append(temp.id).append(")")
                                            .append("setting list:\n").append(temp.toString()).toString());
              controller.resetExecuteInfo();
              temp.execute(dataSource, dataObject, controller);
              logger.info(new StringBuffer("end ").append("TextElement(")
                                      .append(temp.id).append(")").toString());
            }
            // Children before the match are passed over without running; from here on every later
            // child runs in list order.
            find=true;
          }
        }
        else
        {
          temp = (PiscesTextElement)children.get(i);
          dataSource.appendPath(temp.getId());
          logger.info(new StringBuffer("begin ").append("TextElement(")
                                  .append(temp.id).append(")").toString());
          logger.info(new StringBuffer("TextElement(").append(temp.id).append(")")
                                        .append("setting list:\n").append(temp.toString()).toString());
          controller.resetExecuteInfo();
          temp.execute(dataSource, dataObject, controller);
          logger.info(new StringBuffer("end ").append("TextElement(")
                                  .append(temp.id).append(")").toString());
          // mode 2: skip forward/backward by the requested jump
          if( eInfo.getMode()==2)
          {
            int jump =eInfo.getJump();
            // The loop's i++ makes i+jump the next child run. With 5 children, i=1 and jump=2:
            // index is 2 and child 3 runs next; jump=0 reruns child 1, and a negative jump goes
            // back.
            int index =i+jump-1;
            // Allowed only while i+jump stays in 0..size-1, and index -1 restarts the loop at
            // child 0. With 5 children, i=3 and jump=2 gives index 4, which equals size-1, so it
            // throws because no child 5 exists.
            if( index < -1 ||  index >= children.size()-1 )
              throw new PiscesTextException(PiscesTextException.EXE_CONTROLLER_JUMP,new String[]{this.getPath()});
            else
              i=index;
          }
        }
      }

    }
    else
    {
      // The controller chooses each next child from the previous one and the execute info, ending
      // at null; if it returns null at once, no child runs but references are still resolved.
      while( (temp = controller.nextExecuteChild(this,temp,eInfo))!=null )
      {

    	controller.setExecutePath(this.getId());
        dataSource.appendPath(temp.getId());
        logger.info(new StringBuffer("begin ").append("TextElement(")
                                .append(temp.id).append(")").toString());
        logger.info(new StringBuffer("TextElement(").append(temp.id).append(")")
                                  .append("setting list:\n").append(temp.toString()).toString());
        controller.resetExecuteInfo();
        temp.execute(dataSource, dataObject,controller);
        logger.info(new StringBuffer("end ").append("TextElement(")
                .append(temp.id).append(")").toString());

        // Re-read after each child so nextExecuteChild sees the controller's current execute info,
        // not the one held before the child ran.
        eInfo = controller.getCurrentEI();

      }
      // References are resolved only on this branch; a resumed mode-1 run returns without calling
      // makeUpRef.
      this.makeUpRef(dataObject,controller.getGlobalRef());
    }
    // The source is closed only when no input remains, so a returned source that still has input
    // stays open for further reading.
    if(! source.hasNext())
      source.close();

    return source;
  }

  /**
   * For each key in the reference map, follows its reference chain and, when a value is found,
   * writes it at the full key path on dao and under the key's last segment on the DataObject at
   * the key's parent path. Each key needs a dot, and its parent path must hold a DataObject, or
   * the substring or the cast fails.
   */
  private void makeUpRef(DataObject dao,HashMap map)throws PiscesTextException
  {
    Iterator itr= map.keySet().iterator();
    String tempKey ="";
    String value = null;
    DataObject dataObject = null;//set look at parent
    while(itr.hasNext())
    {
      tempKey = (String)itr.next();
      // A new list per key, so the cycle check covers only the chain that starts at this key.
      value=this.searchRefValue(tempKey,dao,map,new ArrayList());
      if( value!=null )
      {
       dao.setValue(tempKey,value);
       dataObject=(DataObject)dao.getValue(this.getParentPath(tempKey));
       dataObject.setValue(this.getChildId(tempKey),value);
      }
    }
  }
  /**
   * Follows key to ref until dao holds a value at a ref. With refs a.x to a.y and a.y to a.z, and
   * "5" at a.z: a.y has no value, so the call recurses on a.y and returns "5". With a.x to a.y and
   * a.y to a.x and no values, the second step finds a.x already in the path and throws, listing
   * the visited keys joined by "-->". A ref that has no value and is not itself a key ends the
   * search with null.
   */
  private String searchRefValue(String tempKey,DataObject dao,HashMap map,ArrayList searchPath)
  throws PiscesTextException
  {
    searchPath.add(tempKey);
    String ref=(String)map.get(tempKey);
    String value=(String)dao.getValue(ref);
    if( value !=null ) return value;
    else if( searchPath.contains( ref) )
    {
      throw new PiscesTextException(PiscesTextException.EXE_REF_INFINITE
                                   ,new String[]{ref,PiscesUtil.convertToPathString(searchPath,"-->"),this.getId()});
    }
    String temp=(String)map.get(ref);
    if( temp ==null ) return null;
    else return searchRefValue(ref,dao,map,searchPath);
  }
  /**
   * Returns the text before the last dot: "abc.erer.afdf.123.d" gives "abc.erer.afdf.123". Without
   * a dot, substring(0,-1) throws StringIndexOutOfBoundsException.
   */
  private String getParentPath(String path)
  {
    int index =path.lastIndexOf(".");
    return path.substring(0,index);
  }
  /**
   * Returns the text after the last dot, "d" for the path above; without a dot lastIndexOf gives
   * -1, so the whole path is returned.
   */
  private String getChildId(String path)
  {
    int index =path.lastIndexOf(".");
    return path.substring(index+1);
  }
  /**
   * Prints "abc.erer.afdf.123" and then "d" for the sample path.
   */
  public static void main(String[] args)
  {
    TextTransformer transformer=new TextTransformer();
    System.out.println(transformer.getParentPath("abc.erer.afdf.123.d"));
    System.out.println(transformer.getChildId("abc.erer.afdf.123.d"));
  }

  public IPiscesDataSource transfer(IPiscesDataSource source, DataObject dataObject)
    throws PiscesException
  {
    // A new controller for each call, so nothing from an earlier call's controller carries over.
    TextExecuteController controller = new TextExecuteController();
    return transfer(source,dataObject,controller);
  }

  public void init(Properties properties) throws PiscesException
  {
    try
    {
      // Applies the properties to this object through PiscesUtil.inject; a CommonBaseException is
      // rethrown as a PiscesTextException that reports the "path" property, which is null when
      // that property is absent.
      PiscesUtil.inject(this, properties);
    }catch(CommonBaseException e)
    {
     throw new PiscesTextException(PiscesTextException.TRANSFORMER_INIT_FAIL
                                       ,new String[]{ properties.getProperty("path") }, e);
    }
  }

}
