/*
 * Shows a Twitter entry as a list row with its name and text, plus a chevron that is visible only
 * when the entry has a URL. Tapping an entry with a URL opens ContentActivity with content id
 * 1002, the URL and the entry's text as its name; entries without a URL ignore taps, matching the
 * hidden chevron.
 */
package com.mirabex.uv.list.items;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.uv.ContentActivity;
import com.mirabex.uv.api.CachingListHeader;
import com.mirabex.uv.api.Twitter;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.norvazo.utils.StringUtils;
import com.facebook.android.R;

public class TwitterItem extends SectionListItem<CachingListHeader, Twitter>
{

    private TextView name;
    private TextView text;
    private ImageView chevron;

    public TwitterItem(Context context)
    {
        super(context);
    }

    @Override
    protected void onSelect()
    {
        if (StringUtils.isNotEmpty(getListData().getUrl()))
        {
            Intent activityIntent = new Intent(context, ContentActivity.class);
            // With CLEAR_TOP, an instance of ContentActivity already in the task is brought
            // forward and the activities above it are closed instead of stacking another one.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityIntent.putExtra("contentId", 1002);
            activityIntent.putExtra("contentUrl", getListData().getUrl());
            activityIntent.putExtra("contentName", getListData().getText());
            context.startActivity(activityIntent);
        }
    }

    @Override
    protected int getItemLayoutId()
    {
        return R.layout.twitter_list_item;
    }

    @Override
    protected void initLayout()
    {
        chevron = (ImageView) getView().findViewById(R.id.chevron);
        text = (TextView) getView().findViewById(R.id.twitText);
        name = (TextView) getView().findViewById(R.id.twitName);
    }

    public void update(Handler handler, SectionAdapter<?, ?> parentAdapter, CachingListHeader itemDataParent, Twitter data)
    {
        super.update(handler, parentAdapter, itemDataParent, data);

        name.setText(data.getName());
        text.setText(data.getText());

        // INVISIBLE rather than GONE keeps the chevron's space, so text layout is the same with or
        // without a URL.
        chevron.setVisibility(StringUtils.isEmpty(data.getUrl()) ? View.INVISIBLE : View.VISIBLE);
    }

}
