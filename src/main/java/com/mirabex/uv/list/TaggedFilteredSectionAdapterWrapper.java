/*
 * Section adapter wrapper that filters out children without a non-empty tag while keeping every
 * group.
 */
package com.mirabex.uv.list;

import com.mirabex.uv.api.Tagged;
import com.norvazo.api.ListEntity;
import com.norvazo.api.SingleEntity;
import com.norvazo.utils.StringUtils;

public class TaggedFilteredSectionAdapterWrapper<ST extends SingleEntity, LT extends ListEntity>
		extends BaseFilteredSectionAdapterWrapper<ST, LT> {

	public TaggedFilteredSectionAdapterWrapper(SectionAdapter<ST, LT> sectionAdapter) {
		super(sectionAdapter);
	}

	/**
	 * Children that do not implement Tagged never pass; Tagged children pass when
	 * StringUtils.isNotEmpty holds for getTag.
	 */
	@Override
	boolean passChild(ListEntity child) {
		if (child instanceof Tagged) {
			return StringUtils.isNotEmpty(((Tagged) child).getTag());
		}
		return false;
	}

	@Override
	boolean passGroup(ListEntity group) {
		return true;
	}
}
