/*
 * Supplies StationsListItem rows for Stations data, and reports the same row class for every
 * station whatever its content, so all station rows are interchangeable.
 */
package com.mirabex.uv.list.items;

import android.content.Context;

import com.mirabex.uv.api.Stations;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class StationsListItemCreator extends SectionListItemCreator<Stations>
{

    public StationsListItemCreator(Context context)
    {
        super(context);
    }

    @Override
    public SectionListItem create(Stations data)
    {
        return new StationsListItem(getContext());
    }

    @Override
    public Class getClass(Stations data)
    {
        return StationsListItem.class;
    }

}
