/*
 * Adds edit mode to the plain list adapter: marked and unmarked item sets, filled from the
 * caller's sets when edit mode begins and updated one item at a time afterwards. Entering or
 * leaving edit mode notifies observers; marking a single item does not.
 */
package com.mirabex.uv.list;

import android.content.Context;

import com.norvazo.api.ListEntity;
import com.norvazo.api.SingleEntity;
import com.norvazo.widget.list.DataAccessor;

import java.util.HashSet;
import java.util.Set;

public class EditablePlainListAdapter<ST extends SingleEntity, LT extends ListEntity, T> extends PlainListAdapterImpl<ST, LT> implements EditableAdapter<T> {
	private boolean editMode;

	private Set<T> markedSet;
	private Set<T> unmakedSet;

	public EditablePlainListAdapter(Context context,
			SectionListItemCreator sectionListItemCreator,
			SectionListItemCreator listItemCreator, DataAccessor realAccessor,
			ST singleEntityTemplate, LT listEntityTemplate) {
		super(context, sectionListItemCreator, listItemCreator, realAccessor,
				singleEntityTemplate, listEntityTemplate);
		markedSet = new HashSet<T>();
		unmakedSet = new HashSet<T>();
	}

	@Override
	public boolean isEditMode() {
		return editMode;
	}

	@Override
	public void setEditMode(Set<T> marked, Set<T> unmaked) {
		// avoiding re edit mode
		if (!editMode) {
			editMode = true;
			markedSet.clear();
			markedSet.addAll(marked);
			unmakedSet.clear();
			unmakedSet.addAll(unmaked);
			notifyDataSetChanged();
		}
	}

	@Override
	public Set<T> getMarkedSet() {
		// Returns the live internal set, so changes made through it change this adapter's state.
		return markedSet;
	}

	@Override
	public boolean isMarked(T data) {
		return markedSet.contains(data);
	}

	@Override
	public void setMarked(T data, boolean marked) {
		// Moves data into one set and out of the other, without notifying observers.
		if (marked) {
			markedSet.add(data);
			unmakedSet.remove(data);
		} else {
			markedSet.remove(data);
			unmakedSet.add(data);
		}
	}

	@Override
	public Set<T> getUnmarkedSet() {
		return unmakedSet;
	}

	@Override
	public void resetEditMode() {
		// Both sets keep their contents after edit mode ends.
		if (editMode) {
			editMode = false;
			notifyDataSetChanged();
		}
	}
}
