/*
 * Builds the sport button row for each sports entry; getClass reports that same row class for
 * every entry, and neither method reads its data argument.
 */
package com.mirabex.uv.list.items;

import android.content.Context;

import com.mirabex.uv.api.EspnMySports;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class EspnSportsListItemCreator extends SectionListItemCreator<EspnMySports> {

	public EspnSportsListItemCreator(Context context) {
		super(context);
	}

	@Override
	public SectionListItem create(EspnMySports data) {
		return new EspnSportsItem(this.getContext());
	}

	@Override
	public Class getClass(EspnMySports data) {
		return EspnSportsItem.class;
	}
}
