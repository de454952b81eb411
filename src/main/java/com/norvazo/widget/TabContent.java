/*
 * Base for a tab's content that builds its view lazily: getView calls createView only while no
 * view exists, so isProxy stays true until the first getView. The hooks default to no-ops.
 */
package com.norvazo.widget;

import android.content.Context;
import android.view.View;

public abstract class TabContent {
	protected Context context;
	protected View view;  
	
	public TabContent(Context context){
		this.context = context;
	}
	
	public boolean isProxy(){
		return view == null;
	}
	
	public View getView(){
		if(isProxy()){
			view = createView();
		}
		return view;
	}
	protected abstract View createView();
	
	protected void onSelect(){}
	
	protected void onFocus(){}
	
	protected void onUnSelect(){}
	
	protected void onFocusLost(){}

	protected void release() {}
}
