/*
 * Supplies TwitterItem rows for Twitter data, and reports the same row class for every entry
 * whatever its content, so all Twitter rows are interchangeable.
 */
package com.mirabex.uv.list.items;

import android.content.Context;

import com.mirabex.uv.api.Twitter;
import com.mirabex.uv.list.SectionListItem;
import com.mirabex.uv.list.SectionListItemCreator;

public class TwitterListItemCreator extends SectionListItemCreator<Twitter>
{
    public TwitterListItemCreator(Context context)
    {
        super(context);
    }

    @Override
    public SectionListItem create(Twitter data)
    {
        return new TwitterItem(getContext());
    }

    @Override
    public Class getClass(Twitter data)
    {
        return TwitterItem.class;
    }

}
