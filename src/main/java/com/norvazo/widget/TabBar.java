/*
 * Swaps the background of one bar view among three resources as the controller reports focus,
 * press and selection; tabSelected also restores the selected look after focus is lost or a press
 * ends.
 */
package com.norvazo.widget;

import android.view.View;

public class TabBar {
	private View bar;
	private int activeTabResourceId;
	private int focusTabResourceId;
	private int pressTabResourceId;
	
	public TabBar (View bar, int activeTabResourceId, int focusTabResourceId, int pressTabResourceId){
		this.bar =bar;
		this.activeTabResourceId=activeTabResourceId;
		this.focusTabResourceId =focusTabResourceId;
		this.pressTabResourceId =pressTabResourceId;
	}
	
	
	protected void tabFocus(){
		bar.setBackgroundResource(focusTabResourceId);
	}
	protected void tabPress(){
		bar.setBackgroundResource(pressTabResourceId);
	}
	protected void tabSelected(){
		bar.setBackgroundResource(activeTabResourceId);
	}
	
}
