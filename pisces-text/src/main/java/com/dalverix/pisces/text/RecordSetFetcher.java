/*
 * Runs the children of a record set one after another in the order the TextExecuteController
 * chooses, and merges each child's Map result into one map. Before each child runs, the data
 * source path is set to the parent's original path plus "." and the child id.
 */
package com.dalverix.pisces.text;

import com.dalverix.commons.collection.DataObject;
import com.dalverix.pisces.PiscesException;

import java.util.HashMap;
import java.util.Map;

/**
 * The Pisces Text RecordSetFetcher
 * 
 * @see PiscesTextElement
 * @see RecordFetcher
 * @see APiscesTransformer
 */
public class RecordSetFetcher extends RecordFetcher {

    /*
     * sets execute fetch & handle(non-Javadoc)
     * 
     * @see com.dalverix.pisces.text.RecordFetcher#executeChildren(com.dalverix.pisces.text.TextDataSource,
     *      com.dalverix.commons.collection.DataObject,
     *      com.dalverix.pisces.text.TextExecuteController)
     */
    protected Map executeChildren(TextDataSource tDataSource, DataObject dataObject, TextExecuteController controller)
            throws PiscesException {

	Map result = new HashMap(10);
	PiscesTextElement temp = null;
	Map tempResult = null;
	// The execute info left by the previous step steers which child nextExecuteChild picks first.
	ExecuteChildrenInfo eInfo = controller.getCurrentEI();
	String oriPath = tDataSource.getPath();

	// The loop ends when the controller returns null, which happens when no child is left or a
	// mode rules one out.
	while ((temp = controller.nextExecuteChild(this, temp, eInfo)) != null) {
	    tDataSource.setPath(oriPath + "." + temp.getId());
	    // The shared info is reset before the child runs, so anything the child sets applies only
	    // to choosing its next sibling.
	    controller.resetExecuteInfo();
	    logger.info(new StringBuffer("record setting list:\n").append(temp.toString()).toString());
	    tempResult = (Map) temp.execute(tDataSource, dataObject, controller); // 有可能是recordset,
	    // The info is re-read after the child runs because the child may have replaced or changed
	    // it.
	    eInfo = controller.getCurrentEI(); // record
	    if (tempResult != null) {
		// Later children overwrite earlier entries that have the same key.
		result.putAll(tempResult);
	    }
	}
	// Resetting here returns default execute info to the caller.
	controller.resetExecuteInfo();
	return result;
    }
}
