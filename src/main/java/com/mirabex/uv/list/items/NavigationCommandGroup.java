/*
 * Holds an ordered list of navigation buttons together with the control they belong to. It also
 * acts as a list entity whose parseList yields no children.
 */
package com.mirabex.uv.list.items;

import com.mirabex.uv.api.NavigationButtonData;
import com.mirabex.uv.api.NavigationControl;
import com.norvazo.api.ListEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NavigationCommandGroup implements ListEntity {

	/**
	 * Shared instance built by the private constructor, so its navigation control is null and its
	 * button list starts empty.
	 */
	public static final NavigationCommandGroup template = new NavigationCommandGroup();
	private List<NavigationButtonData> buttons;
	private NavigationControl navigationControl;
	
	private NavigationCommandGroup() {
		buttons = new ArrayList<NavigationButtonData>();
	}
	
	public NavigationCommandGroup(NavigationControl navigationControl) {
		buttons = new ArrayList<NavigationButtonData>();
		this.navigationControl = navigationControl;
	}
	
	public NavigationControl getNavigationControl() {
		return navigationControl;
	}

	public void addButton(NavigationButtonData button) {
		buttons.add(button);
	}
	
	/**
	 * Positions are zero-based in insertion order. An index outside 0..size()-1 throws
	 * IndexOutOfBoundsException from the backing ArrayList.
	 */
	public NavigationButtonData getButton(int position) {
		return buttons.get(position);
	}
	
	public int size() {
		return buttons.size();
	}

	@Override
	public List<ListEntity> parseList(String string) throws Exception {
		return Collections.emptyList();
	}
	
}
