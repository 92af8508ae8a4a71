/*
 * Holds two flags a handler step can report, match defaulting to true and contiune to false;
 * ColumnFetcher returns it with both defaults.
 */
package com.dalverix.pisces.text;

public class HandleResultInfo{
    public boolean isMatch() {
		return match;
	}
	public void setMatch(boolean match) {
		this.match = match;
	}
	public boolean isContiune() {
		return contiune;
	}
	public void setContiune(boolean contiune) {
		this.contiune = contiune;
	}

	private boolean match=true;//如果match是false那表示不要檢核下面的elements
	private boolean contiune=false;//是否要重複處理這個處理器
}
