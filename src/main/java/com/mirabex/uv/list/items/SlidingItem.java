/*
 * Builds a list row holding a background table and up to six navigation buttons for a
 * NavigationCommandGroup. update hides every slot, sets the countdown in pendingButtons, starts
 * the background load and hands each of the first six buttons to setupButton together with one
 * shared buttonReady callback. Each NavigationButtonLoader calls buttonReady when its button is
 * ready, and the call that brings the count to zero shows the table. The table fades in only when
 * at least one shown button was not already cached. A click on a button broadcasts a navigation
 * command built from the name and service stored in that button's tag.
 */
package com.mirabex.uv.list.items;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mirabex.utils.BitmapLazyLoader;
import com.mirabex.utils.NavigationButtonLoader;
import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.api.EmptySingleEntity;
import com.mirabex.uv.api.NavigationButtonData;
import com.mirabex.uv.controller.Kernel;
import com.mirabex.uv.list.SectionAdapter;
import com.mirabex.uv.list.SectionListItem;
import com.norvazo.utils.animation.AnimationUtils;
import com.facebook.android.R;

import java.util.HashMap;
import java.util.Map;

public class SlidingItem extends SectionListItem<EmptySingleEntity, NavigationCommandGroup>
{
    private ViewContainer viewContainer;
    /**
     * Read from Kernel once, when the item is built; the background loaded in update is sized two
     * pixels narrower than this width.
     */
    private int           imgWidth = Kernel.get().getScreenWidth();
    /**
     * Reset to zero on each update and raised in setupButton only for buttons whose loader reports
     * alreadyCached, before that loader starts.
     */
    private int           cachedCount; // count of cached buttons

    /**
     * Counts down from the number of shown buttons to zero; every read and write goes through the
     * synchronized accessors below.
     */
    private int           pendingButtons; // pending buttons ready
                                           // status
    private static final Integer NAME_KEY    = 1; // navigation button name tag
                                                  // key
    private static final Integer SERVICE_KEY = 2; // navigation button service
                                                  // tag key

    private synchronized int getPendingButtons()
    {
        return pendingButtons;
    }

    private synchronized void decreasePendingButtons()
    {
        pendingButtons--;
    }

    private synchronized void setPendingButtons(int pendingButtons)
    {
        this.pendingButtons = pendingButtons;
    }

    public SlidingItem(Context context)
    {
        super(context);
    }

    @Override
    protected void onSelect()
    {
    }

    @Override
    protected int getItemLayoutId()
    {
        return R.layout.navigation_sliding_item;
    }

    @Override
    protected void initLayout()
    {
        viewContainer = new ViewContainer(getView());
    }

    @Override
    public void update(final Handler handler, SectionAdapter<?, ?> parentAdapter, EmptySingleEntity itemDataParent,
            final NavigationCommandGroup data)
    {
        super.update(handler, parentAdapter, itemDataParent, data);

        // Hide the table and all six button slots first: update can run again on the same views,
        // and slots past data.size() are never set up below, so they stay hidden instead of
        // showing buttons from earlier data.
        viewContainer.setVisibility(R.id.table, View.INVISIBLE);
        viewContainer.setVisibility(R.id.navigation_button1, View.INVISIBLE);
        viewContainer.setVisibility(R.id.navigation_button2, View.INVISIBLE);
        viewContainer.setVisibility(R.id.navigation_button3, View.INVISIBLE);
        viewContainer.setVisibility(R.id.navigation_button4, View.INVISIBLE);
        viewContainer.setVisibility(R.id.navigation_button5, View.INVISIBLE);
        viewContainer.setVisibility(R.id.navigation_button6, View.INVISIBLE);

        // Set before any setupButton call, so a button that reports ready at once still counts
        // down from the full total. Only the first six buttons have views and report ready. With
        // zero buttons nothing calls buttonReady, so the table stays invisible.
        final int shownButtons = Math.min(data.size(), 6);
        setPendingButtons(shownButtons);

        // Loaded on its own: when it arrives the table gets a width of imgWidth - 2 and
        // wrap-content height before the drawable is applied, e.g. 478 on a 480-pixel screen. It
        // does not touch pendingButtons, so the table can become visible before its background.
        Kernel.get().getBitmapLazyLoader()
                .loadDrawableAsync(
                        "navigation_background",
                        data.getNavigationControl().getVerticalTaskbarBackgroundMD5(),
                        data.getNavigationControl().getVerticalTaskbarBackgroundURL(),
                        new BitmapLazyLoader.ILoadDrawableDelegate()
                        {
                            public void loaded(Drawable drawable)
                            {
                                ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(imgWidth - 2,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                viewContainer.setLayoutParams(R.id.table, lp);
                                viewContainer.setBackgroundDrawable(R.id.table, drawable);
                            }
                        }, handler);

        // Shared by every loader. Each call takes one off pendingButtons, and only the call that
        // reaches zero shows the table. Example: four buttons with three already cached gives
        // pendingButtons 4 and cachedCount 3; after the fourth call the table appears and, since 3
        // < 4, fades in over 3000 ms. With all four cached it appears without animation.
        Runnable buttonReady = new Runnable()
        {
            public void run()
            {
                decreasePendingButtons();

                if (getPendingButtons() == 0)
                {
                    // all buttons is ready
                    viewContainer.setVisibility(R.id.table, View.VISIBLE);

                    if (cachedCount < shownButtons)
                    {
                        viewContainer.getView(R.id.table).startAnimation(AnimationUtils.getApearAnimation(3000));
                    }

                }
            }
        };

        // Cleared before the setupButton calls so a count left from an earlier update cannot
        // suppress the fade-in.
        cachedCount = 0;

        // Slot n is filled only when the group holds at least n entries; entries past the sixth
        // have no view and are ignored.
        if (data.size() >= 1)
        {
            setupButton(handler, buttonReady, R.id.navigation_button1, data.getButton(0));
        }
        if (data.size() >= 2)
        {
            setupButton(handler, buttonReady, R.id.navigation_button2, data.getButton(1));
        }
        if (data.size() >= 3)
        {
            setupButton(handler, buttonReady, R.id.navigation_button3, data.getButton(2));
        }
        if (data.size() >= 4)
        {
            setupButton(handler, buttonReady, R.id.navigation_button4, data.getButton(3));
        }
        if (data.size() >= 5)
        {
            setupButton(handler, buttonReady, R.id.navigation_button5, data.getButton(4));

        }
        if (data.size() >= 6)
        {
            setupButton(handler, buttonReady, R.id.navigation_button6, data.getButton(5));
        }

    }

    /**
     * Wires one slot: click listener, visibility, tag with name and service, then a loader that
     * reports to buttonReady.
     */
    private void setupButton(Handler handler, Runnable buttonReady, int buttonId, NavigationButtonData buttonData)
    {
        // The listener reads name and service from the clicked view's tag rather than from
        // buttonData, so it uses whatever the latest setTag below stored for this slot.
        viewContainer.firstTimeSetOnClickListener(buttonId, new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent i = new Intent("com.mirabex.univision.navigationCommand");

                @SuppressWarnings("unchecked")
                Map<Integer, String> navigationParametersMap = (Map<Integer, String>) v.getTag();

                i.putExtra("navigationCommandName", navigationParametersMap.get(NAME_KEY));
                i.putExtra("navigationCommandService", navigationParametersMap.get(SERVICE_KEY));

                // Broadcast with the navigationCommand action and the name and service extras.
                context.sendBroadcast(i);
            }
        });
        viewContainer.getView(buttonId).setClickable(false);
        viewContainer.setVisibility(buttonId, View.VISIBLE);
        // Map keyed by NAME_KEY and SERVICE_KEY; the click listener casts the tag back to this map
        // type.
        viewContainer.setTag(buttonId, getTagMap(buttonData.getName(), buttonData.getService()));

        NavigationButtonLoader buttonLoader = new NavigationButtonLoader(viewContainer.getView(buttonId), buttonData,
                buttonReady, Kernel.get().getBitmapLazyLoader(), handler);

        // Checked before load so cachedCount is complete by the time any buttonReady call can
        // bring pendingButtons to zero, even one made at once inside load.
        if (buttonLoader.alreadyCached())
        {
            cachedCount++;
        }

        buttonLoader.load();
    }

    /**
     * Builds a new two-entry map per call, so each button view holds its own tag.
     */
    private Map<Integer, String> getTagMap(String name, String service)
    {
        Map<Integer, String> result = new HashMap<Integer, String>();
        result.put(NAME_KEY, name);
        result.put(SERVICE_KEY, service);
        return result;
    }
}
