/*
 * Creator keyed on its own class as the data type; getClass always reports EmptyItemCreator.class
 * and neither method reads its argument.
 */
package com.mirabex.uv.list.items;

import android.content.Context;

import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

/**
 * "No Content" item creator; creates no item (returns null).
 */
public class EmptyItemCreator extends SectionListItemCreator<EmptyItemCreator> {

	public EmptyItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(EmptyItemCreator data) {
		return null;
	}

	@Override
	public Class getClass(EmptyItemCreator data) {
		// The class returned here is the creator itself, not a SectionListItem subclass.
		return EmptyItemCreator.class;
	}

}
