/*
 * Tracks which tab in a list is active and routes each tab view's click, focus, key and touch
 * events to the tab and a shared TabBar. A click leads to setActiveTabIndex, which records the
 * previous index; selectTab then unselects the previous tab, notifies the listener and selects the
 * new one. Indexes outside the list are ignored.
 */
package com.norvazo.widget;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TabController {
	private TabBar tabBar;
	/**
	 * activeTabIndex starts at -1, so the first selection copies -1 into previousTabIndex and no
	 * tab is unselected.
	 */
	private int activeTabIndex = -1, previousTabIndex;
	private List<Tab> tabs = new ArrayList<Tab>();
	private OnSelectListener onSelectListener;
	
	public interface OnSelectListener{
		public void onSelecting(Tab tab, int tabIndex, SelectionContext selectionContext);
		public void onSelected(Tab tab, int tabIndex);
	}
	
	public class SelectionContext{
		private boolean selected = true;

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	
	
	public void setTabBar(TabBar tabBar){
		this.tabBar=tabBar;
	}
	
	/**
	 * A tab's position in the list is its index for every index-based method.
	 */
	public void addTab(Tab tab){
		tabs.add(tab);
		tab.getTab().setOnClickListener(new TabClickListener(tab));
		tab.getTab().setOnFocusChangeListener(new TabFocusListener(tab));
		tab.getTab().setOnKeyListener(new PressListener(tab));
		tab.getTab().setOnTouchListener(new TouchListener(tab));
	}
	
	public void setActiveTab(Tab tab){
		setActiveTab(tab, false);
	}
	
	/**
	 * A tab not in the list gives index -1, so nothing happens; onlyControl true skips the
	 * listener and is passed to the tabs' select and unselect.
	 */
	public void setActiveTab(Tab tab, boolean onlyControl){	
		setActiveTabIndex(tabs.indexOf(tab), onlyControl); 
	}
	
	public void setActiveTabIndex(int tabIndex) {
		setActiveTabIndex(tabIndex, false);
	}

	
	public void setActiveTabIndex(int tabIndex, boolean onlyControl){
		if (tabIndex >= 0 && tabIndex < tabs.size()){
			// Reselecting the active tab makes previous equal active, so selectTab unselects and
			// then selects that same tab.
			this.previousTabIndex =	this.activeTabIndex; 
			this.activeTabIndex=tabIndex;
			selectTab(tabs.get(tabIndex), onlyControl);
		}
	}
	
	public int getActiveTabIndex(){
		return activeTabIndex;
	}	
	
	public int getPreviousTabIndex() {
		return previousTabIndex;
	}
	
	public Tab getActiveTab(){
		Tab tab = null;
		if (getActiveTabIndex()>= 0){
			tab = tabs.get(getActiveTabIndex());
		}
		return tab;
	}
	
	public void release(){
		for (Tab tab : tabs){
			tab.release();
		}
	}
	
	
	private void selectTab(Tab tab, boolean onlyControl){
		if (previousTabIndex >= 0){
			tabs.get(previousTabIndex).unselect(onlyControl);
		}
		if(onSelectListener != null && !onlyControl){
			SelectionContext selectionContext = new SelectionContext();
			// Setting the context to unselected only skips onSelected; the tab still becomes
			// active below.
			onSelectListener.onSelecting(tab, activeTabIndex, selectionContext);
			if(selectionContext.isSelected()){
				onSelectListener.onSelected(tab, activeTabIndex);
			}
		}
		tab.getDisplayedView().requestFocus(View.FOCUS_FORWARD);
		tab.select(onlyControl);
		if (tabBar!=null) tabBar.tabSelected();
	}
	
	
	
	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.onSelectListener = onSelectListener;
	}

	//=============================================
	//================ LISTENERS ==================
	//=============================================

	
	private class TabFocusListener implements View.OnFocusChangeListener{
		private Tab tab;
		
		public TabFocusListener(Tab tab){
			this.tab=tab;
		}
		
		
		public void onFocusChange(View view, boolean hasFocus) {
			if (hasFocus){
				tab.focus();
				if (tabBar!=null) tabBar.tabFocus();
			}else{
				tab.loseFocus();
				if (tabBar!=null) tabBar.tabSelected();
			}
		}
		
	}
	private class PressListener implements View.OnKeyListener {
		private Tab tab;
		
		public PressListener(Tab tab){
			this.tab=tab;
		}
		
		/**
		 * Only the D-pad center key counts: down shows the pressed look and up returns the bar to
		 * the selected look, while returning false lets the view handle the key as usual.
		 */
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
				if (event.getAction()==KeyEvent.ACTION_DOWN ){
					tab.press();
					if (tabBar!=null) tabBar.tabPress();
				}else if (event.getAction()==KeyEvent.ACTION_UP){
					tab.unpress();
					if (tabBar!=null) tabBar.tabSelected();
				}
			}
			return false;
		}

		
	}
	private class TouchListener implements View.OnTouchListener{
		private Tab tab;
		
		public TouchListener (Tab tab){
			this.tab=tab;
		}

		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction()==MotionEvent.ACTION_DOWN){
				tab.press();
				if (tabBar!=null) tabBar.tabPress();
			}else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
				// A cancelled touch, as when a parent starts scrolling, releases the press too.
				tab.unpress();
				if (tabBar!=null) tabBar.tabSelected();
			}
			
			// Returning false leaves the event to the view, so its click listener still fires and
			// selects the tab.
			return false;
		}
		
	}
	
	
	private class TabClickListener implements View.OnClickListener{
		private Tab tab;
		
		public TabClickListener(Tab tab){
			this.tab=tab;
		}

		
		public void onClick(View v) {
			setActiveTab(tab);
		}
	}
}
