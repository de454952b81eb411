/*
 * Renders one station as a list row with name, description and an image that is loaded in the
 * background. Tapping a row with a non-empty id switches the station through Kernel and broadcasts
 * that the station list should close. When the parent adapter is an EditableAdapter in edit mode,
 * a check box is shown whose tags carry the adapter and the station, so one listener created in
 * initLayout marks the right station. The image starts as the no_cover placeholder and is replaced
 * only if the row still expects the same image once the bitmap is ready.
 */
package com.mirabex.uv.list.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.api.CachingListHeader;
import com.mirabex.uv.api.Stations;
import com.mirabex.uv.controller.Kernel;
import com.mirabex.uv.list.EditableAdapter;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.ImageUtils;
import com.norvazo.utils.StringUtils;
import com.facebook.android.R;

public class StationsListItem extends SectionListItem<CachingListHeader, Stations>
{
    private ViewContainer viewContainer;

    private TextView name;
    private TextView description;
    private ImageView image;

    public StationsListItem(Context context)
    {
        super(context);
    }

    @Override
    protected void onSelect()
    {
        // Rows without a station id do nothing on tap.
        if (StringUtils.isNotEmpty(getListData().getId()))
        {
            Kernel.get().changeStation(getListData().getId());
            Intent intent = new Intent("com.mirabex.univision.close_station_list");
            context.sendBroadcast(intent);
        }
    }

    @Override
    protected int getItemLayoutId()
    {
        return R.layout.stations_list_item;
    }

    @Override
    protected void initLayout()
    {
        viewContainer = new ViewContainer(getView());

        name = (TextView) getView().findViewById(R.id.name);
        description = (TextView) getView().findViewById(R.id.description);
        image = (ImageView) getView().findViewById(R.id.image);

        // Set once per row; it finds the adapter and station through the check box's tags, which
        // update rewrites for each bound station, so a reused row marks the station it currently
        // shows.
        viewContainer.firstTimeSetOnCheckedChangeListener(R.id.check_box, new CompoundButton.OnCheckedChangeListener()
        {
            @SuppressWarnings("unchecked")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                EditableAdapter<Stations> adapter = (EditableAdapter<Stations>) buttonView
                        .getTag(R.id.playlist_items);
                Stations station = (Stations) buttonView.getTag(R.id.check_box);
                adapter.setMarked(station, isChecked);
            }
        });
    }

    public void update(Handler handler, SectionAdapter<?, ?> parentAdapter, CachingListHeader itemDataParent, Stations data)
    {
        super.update(handler, parentAdapter, itemDataParent, data);

        name.setText(data.getName());
        description.setText(data.getDescription());

        updateImage(handler, data);

        // The check box is touched only for editable adapters; with any other adapter it keeps
        // whatever visibility it already had.
        if (parentAdapter instanceof EditableAdapter)
        {
            @SuppressWarnings("unchecked")
            EditableAdapter<Stations> adapter = (EditableAdapter<Stations>) parentAdapter;

            if (adapter.isEditMode())
            {
                viewContainer.setVisibility(R.id.check_box, View.VISIBLE);
                // Tags are stored before the checked state is set, so any checked-change callback
                // caused by that call already sees this row's adapter and station.
                viewContainer.setTag(R.id.check_box, R.id.playlist_items, adapter);
                viewContainer.setTag(R.id.check_box, R.id.check_box, data);
                viewContainer.setChecked(R.id.check_box, adapter.isMarked(data));
            }
            else
            {
                viewContainer.setVisibility(R.id.check_box, View.GONE);
            }
        }

        // This layout is shown as a plain item row, with the tabs part hidden.
        viewContainer.setVisibility(R.id.item, View.VISIBLE);
        viewContainer.setVisibility(R.id.tabs, View.GONE);

    }

    /**
     * The view's tag records which image the row expects; each callback compares it with
     * data.getImage() and drops the result if the row has since been bound to another station.
     */
    private void updateImage(final Handler handler, final Stations data)
    {

        image.setTag(data.getImage());
        image.setImageResource(R.drawable.no_cover);

        ImageUtils.updateImage(handler, data.getImageCache(), data.getImage(), new Runnable()
        {
            public void run()
            {
                // The result is applied through the handler so the ImageView is changed on the
                // handler's thread.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        if (data.getImage().equals(image.getTag()))
                        {
                            Bitmap bm = data.getImageCache().getBitmap();

                            if (bm == null)
                            {
                                // A null bitmap from a cache not marked null means the load has
                                // not finished, so the whole update is retried after 500 ms; a
                                // cache marked null leaves the placeholder in place.
                                if (!data.getImageCache().isNull())
                                {
                                    // not cached yet
                                    LogFactory.get().e(StationsListItem.class, "bitmap is empty");
                                    handler.postDelayed(new Runnable()
                                    {
                                        public void run()
                                        {
                                            // The row may show another station by now.
                                            if (data.getImage().equals(image.getTag()))
                                            {
                                                updateImage(handler, data);
                                            }
                                        }
                                    }, 500);
                                }

                            }
                            else
                            {
                                image.setImageBitmap(bm);
                            }
                        }

                    }

                });
            }
        });
    }

}
