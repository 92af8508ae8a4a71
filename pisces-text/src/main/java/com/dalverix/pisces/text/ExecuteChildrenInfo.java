package com.dalverix.pisces.text;

/**
 * Tells TextExecuteController which child runs next. mode 0 runs the next child in order, 1
 * resumes at the controller's execute path, 2 jumps by jump, 3 goes to the child whose id is id,
 * 4 to the child at index position and 5 stops. order 7 starts the scan again from the first
 * child. An interceptor's method gets it as $executeInfo.
 */
public class ExecuteChildrenInfo {

    private String id;
    private int position = -1;
    private int jump = 0;
    private int mode = 0;
    private int order = 8;

    public String getId() {
	return id;
    }

    public void setId(String id) {
	this.id = id;
    }

    public int getPosition() {
	return position;
    }

    public void setPosition(int position) {
	this.position = position;
    }

    public int getJump() {
	return jump;
    }

    public void setJump(int jump) {
	this.jump = jump;
    }

    public int getMode() {
	return mode;
    }

    public void setMode(int mode) {
	this.mode = mode;
    }

    public int getOrder() {
	return order;
    }

    public void setOrder(int order) {
	this.order = order;
    }
}
