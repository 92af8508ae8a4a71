package com.dalverix.pisces.text;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * The Pisces Text TextExecuteController provide a method to control the tags
 * execution tag to tag;
 * 
 * @see PiscesTextException
 */
public class TextExecuteController {

    /*
     * the number of time this tag occurs
     */
    private int occurTimes;

    /*
     * the following currentChildNums record the current execute children pos
     */
    private int currentChildNums;

    /*
     * all tags can set value to it or get vaue it from it
     */
    private HashMap globalRef = null;

    /*
     * current child virtual execute info
     */
    private ExecuteChildrenInfo currentEI = new ExecuteChildrenInfo();

    /*
     * current execute path
     */
    private String executePath;

    /**
     * @return the next child of a transformer, the child should be marked for
     *         execute, or none, return null;
     */
    public PiscesTextElement nextExecuteChild(List parentChildren, String parentPath,
	    PiscesTextElement child, ExecuteChildrenInfo exeInfo) throws PiscesTextException {

	// Returns the first qualifying sibling after child, or null when none qualifies.
	PiscesTextElement result = null;
	PiscesTextElement temp = null;
	boolean findStart = false;

	// A null child, or order 7, starts the scan at index 0. Otherwise indexes up to and including
	// child are skipped.
	if (child == null || exeInfo.getOrder() == 7) {
	    findStart = true;
	}

	for (int i = 0; i < parentChildren.size(); i++) {

	    // Mode 5 never yields a child.
	    if (exeInfo.getMode() == 5) {
		return null;
	    }

	    if (!findStart) {
		if (child.equals(parentChildren.get(i))) {
		    findStart = true;
		}
		continue;
	    }

	    temp = (PiscesTextElement) parentChildren.get(i);

	    if (exeInfo.getMode() == 0) {
		return temp;
	    }

	    if (exeInfo.getMode() == 3) {
		if (temp.getId().equals(exeInfo.getId())) {
		    return temp;
		}
	    } else if (exeInfo.getMode() == 4) {
		// position is an absolute index into parentChildren. Scanning past it without a hit
		// throws, which includes a position before the start of the scan.
		int position = exeInfo.getPosition();
		if (position == i) {
		    return temp;
		} else if (position <= i) {
		    throw new PiscesTextException(PiscesTextException.EXE_CONTROLLER_POSITION,
			    new String[] { parentPath });
		}
	    } else if (exeInfo.getMode() == 2) {
		// The child at i+jump is returned: i=2, jump=3 gives index 5. That target must lie in
		// 0..size-1 or EXE_CONTROLLER_JUMP is thrown.
		int jump = exeInfo.getJump();
		int index = i + jump - 1;
		if (index < -1 || index >= parentChildren.size() - 1) {
		    throw new PiscesTextException(PiscesTextException.EXE_CONTROLLER_JUMP,
			    new String[] { parentPath });
		}
		return (PiscesTextElement) parentChildren.get(index + 1);
	    }
	}

	return result;
    }

    /**
     * Returns -1 when the element has no parent. Otherwise it returns the position among its
     * parent's children, matched with equals.
     */
    public int getChildIndex(PiscesTextElement tTextElement) {

	if (tTextElement.getParent() == null) {
	    return -1;
	}

	List list = (tTextElement.getParent()).getChildren();
	for (int i = 0; i < list.size(); i++) {
	    if (list.get(i).equals(tTextElement)) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * @return the next child of a transformer, the child should be marked for
     *         execute, or none, return null;
     */
    public PiscesTextElement nextExecuteChild(PiscesTextElement parent, PiscesTextElement child,
	    ExecuteChildrenInfo exeInfo) throws PiscesTextException {

	List parentChildren = parent.getChildren();
	return nextExecuteChild(parentChildren, parent.getPath(), child, exeInfo);
    }

    /**
     * @return the next child of a transformer, the child should be marked for
     *         execute, or none, return null;
     */
    public PiscesTextElement nextExecuteChild(TextTransformer tTransformer, PiscesTextElement child,
	    ExecuteChildrenInfo exeInfo) throws PiscesTextException {

	List parentChildren = tTransformer.getElements();
	return nextExecuteChild(parentChildren, tTransformer.getPath(), child, exeInfo);
    }

    /**
     * reset the currentEL for others use
     * 
     */
    public void resetExecuteInfo() {
	// Mutates the shared object in place, so any reference taken from getCurrentEI sees the reset.
	// Mode 0 returns the next sibling in order, and order 8 (not 7) keeps the scan starting after
	// the given child.
	currentEI.setId(null);
	currentEI.setPosition(-1);
	currentEI.setJump(0);
	currentEI.setMode(0);
	currentEI.setOrder(8);
    }

    public ExecuteChildrenInfo getCurrentEI() {
	return currentEI;
    }

    public void setCurrentEI(ExecuteChildrenInfo currentEI) {
	this.currentEI = currentEI;
    }

    public TextExecuteController() {
	// A single map shared by every tag executed under this controller.
	globalRef = new HashMap(10);
    }

    /**
     * set global value
     * 
     */
    protected void setGlobalRefValue(Object key, Object value) {
	globalRef.put(key, value);
    }

    /**
     * get global value;
     * 
     */
    protected Object getGlobalRefValue(Object key) {
	return globalRef.get(key);
    }

    protected HashMap getGlobalRef() {
	return globalRef;
    }

    protected void setGlobalRef(HashMap globalRef) {
	this.globalRef = globalRef;
    }

    /**
     * get all keys;
     * 
     */
    protected Set getGlobalRefKeys() {
	return globalRef.keySet();
    }

    public int getCurrentChildNums() {
	return currentChildNums;
    }

    public void setCurrentChildNums(int currentChildNums) {
	this.currentChildNums = currentChildNums;
    }

    public int getOccurTimes() {
	return occurTimes;
    }

    public void setOccurTimes(int occurTimes) {
	this.occurTimes = occurTimes;
    }

    public String getExecutePath() {
	return executePath;
    }

    public void setExecutePath(String newExecutePath) {
	executePath = newExecutePath;
    }

}
