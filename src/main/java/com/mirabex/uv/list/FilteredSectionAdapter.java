/*
 * Section adapter contract extended with a switchable filter that can be applied, discarded and
 * queried.
 */
package com.mirabex.uv.list;

import com.norvazo.api.ListEntity;
import com.norvazo.api.SingleEntity;

public interface FilteredSectionAdapter<ST extends SingleEntity, LT extends ListEntity> extends SectionAdapter<ST, LT> {
	boolean isFiltered();	
	void applyFilter();
	void discardFilter();
}
