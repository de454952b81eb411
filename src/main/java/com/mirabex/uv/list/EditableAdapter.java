/*
 * Contract for an edit mode that tracks marked and unmarked item sets, entered from given sets and
 * later reset.
 */
package com.mirabex.uv.list;

import java.util.Set;

public interface EditableAdapter<T> {
	boolean isEditMode();
	void setEditMode(Set<T> markedSet, Set<T> unmarkedSet);
	Set<T> getMarkedSet();
	boolean isMarked(T data);
	void setMarked(T data, boolean marked);
	Set<T> getUnmarkedSet();
	void resetEditMode();
}
