/*
 * Shows details for one song whose URL and name arrive as the "contentUrl" and "contentName"
 * intent extras. onCreate hides the seven info lines, disables the sample, lyrics and buy
 * controls, and shows a progress bar. It then fetches a SongInfoMaster on a worker thread, and the
 * callback posts the result through the shared Handler so that fillActivity runs on the UI thread.
 * fillActivity fills the lines and a numbered item list, enables each control only when its URL is
 * present, and stores that URL as the view's tag for the click listeners. The closed flag, set in
 * onDestroy, stops late results from touching the views.
 */
package com.mirabex.univision;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.univision.model.SongInfoMaster;
import com.mirabex.utils.BitmapLazyLoader;
import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.ImageUtils;
import com.norvazo.utils.StringUtils;
import com.norvazo.widget.extended.BaseExtendedActivity;

public class SongInfoMasterActivity  extends BaseExtendedActivity {
    /**
     * Key under which the lyrics screen is started through the base class's launchActivity.
     */
    public static final String LYRICS_ACTIVITY_ID = "LYRICS_ACTIVITY_ID";

    private ViewContainer viewContainer;
    /**
     * Set only in onDestroy; background results check it before updating the views, since they can
     * arrive after the activity is gone.
     */
    private boolean closed;
    /**
     * Created in onCreate on the UI thread, so runnables posted to it from worker threads run on
     * the UI thread.
     */
    private Handler handler;
    /**
     * Stays null unless the loaded info has an audio URL; onDestroy unbinds it only when it is
     * set.
     */
    private SimpleAudioTrackController audioTrackController = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        closed = false;
        handler = new Handler();
        final String url = getIntent().getStringExtra("contentUrl");
        viewContainer = new ViewContainer(getWindow().getDecorView());

        setBackground();
        viewContainer.setText(R.id.title, getIntent().getStringExtra("contentName"));

        // The lines stay hidden until fillActivity has text for them, so meanwhile the screen
        // shows only the progress bar.
        viewContainer.setVisibility(R.id.line1, View.INVISIBLE);
        viewContainer.setVisibility(R.id.line2, View.INVISIBLE);
        viewContainer.setVisibility(R.id.line3, View.INVISIBLE);
        viewContainer.setVisibility(R.id.line4, View.INVISIBLE);
        viewContainer.setVisibility(R.id.line5, View.INVISIBLE);
        viewContainer.setVisibility(R.id.line6, View.INVISIBLE);
        viewContainer.setVisibility(R.id.line7, View.INVISIBLE);

        // Disabled until fillActivity finds the matching URL, which also keeps the click listeners
        // below from reading a tag that has not been set yet.
        viewContainer.setEnabled(R.id.sample, false);
        viewContainer.setEnabled(R.id.lyrics, false);
        viewContainer.setEnabled(R.id.buy, false);

        viewContainer.setVisibility(R.id.progress_bar, View.VISIBLE);

        // The network call runs off the UI thread; only the result is handed back through handler.
        new Thread(new Runnable(){
            public void run() {
                MirabexHttpUtils.getSongInfoMaster(url, Kernel.get().getLanguage(), new SingleAsyncCallback<SongInfoMaster>(SongInfoMaster.template) {
                    @Override
                    public void onResult(final SongInfoMaster singleEntity) {
                        handler.post(new Runnable() {
                            public void run() {
                                fillActivity(singleEntity);
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMessage, Throwable ex) {
                        // On error the failure is only logged, so the progress bar stays visible
                        // and the controls stay disabled.
                        LogFactory.get().e(SongInfoMaster.class, errorMessage, ex);
                    }
                });
            }
        }).start();

        viewContainer.setOnClickListener(R.id.buy, new View.OnClickListener() {
            public void onClick(View v) {
                // The tag holds the merchant URL set in fillActivity; the system picks the app
                // that views it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String)v.getTag()));
                startActivity(intent);
            }
        });

        viewContainer.setOnClickListener(R.id.lyrics, new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SongInfoMasterActivity.this, LyricsActivity.class);

                // Forwards the lyrics URL stored as this button's tag, plus the same song name, to
                // LyricsActivity.
                intent.putExtra("contentUrl", (String)v.getTag());
                intent.putExtra("contentName", getIntent().getStringExtra("contentName"));

                launchActivity(LYRICS_ACTIVITY_ID, intent);
            }
        });

        viewContainer.setOnClickListener(R.id.back, new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Asks the shared lazy loader for the main background, passing the profile's hash and URL, and
     * hands it handler so that the delegate can set the drawable on live_background.
     */
    protected void setBackground() {
        Kernel.get().getBitmapLazyLoader().loadDrawableAsync("live_background",
                Kernel.get().getProfile().getMainBackgroundMd5(),
                Kernel.get().getProfile().getMainBackgroundUrl(),
                new BitmapLazyLoader.ILoadDrawableDelegate() {
                    public void loaded(Drawable drawable) {
                        viewContainer.setImageDrawable(R.id.live_background, drawable);
                    }
                }, handler);
    }

    /**
     * Runs on the UI thread via handler and does nothing once the activity has been destroyed.
     */
    private void fillActivity(final SongInfoMaster info) {
        if(!closed) {
            viewContainer.setVisibility(R.id.progress_bar, View.GONE);

            viewContainer.setText(R.id.line1, info.getLine1());
            viewContainer.setVisibility(R.id.line1, View.VISIBLE);

            viewContainer.setText(R.id.line2, info.getLine2());
            viewContainer.setVisibility(R.id.line2, View.VISIBLE);

            viewContainer.setText(R.id.line3, info.getLine3());
            viewContainer.setVisibility(R.id.line3, View.VISIBLE);

            viewContainer.setText(R.id.line4, info.getLine4());
            viewContainer.setVisibility(R.id.line4, View.VISIBLE);

            viewContainer.setText(R.id.line5, info.getLine5());
            viewContainer.setVisibility(R.id.line5, View.VISIBLE);

            viewContainer.setText(R.id.line6, info.getLine6());
            viewContainer.setVisibility(R.id.line6, View.VISIBLE);

            viewContainer.setText(R.id.line7, info.getLine7());
            viewContainer.setVisibility(R.id.line7, View.VISIBLE);

            ViewGroup viewGroup = (ViewGroup)findViewById(R.id.container);
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Numbering counts only non-empty items, so items "A", "" and "B" show as "1. A" and
            // "2. B".
            int itemsCount = 1;
            for (int i = 0; i < info.getSongItems().size(); ++i) {
                String itemString = info.getSongItems().get(i);
                if (StringUtils.isNotEmpty(itemString)) {
                    // Each non-empty entry gets its own inflated songinfo_item row, appended to
                    // the container at full width.
                    View item = inflater.inflate(R.layout.songinfo_item, null);
                    final TextView text = (TextView)item.findViewById(R.id.text);
                    text.setText(itemsCount+ ". " + itemString);

                    viewGroup.addView(item, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT );

                    ++itemsCount;
                }
            }

            if (StringUtils.isNotEmpty(info.getAudioUrl())) {
                viewContainer.setEnabled(R.id.sample, true);

                // The controller gets the sample and stop_sample views and handler; it is kept in
                // the field so that onDestroy can unbind it.
                audioTrackController = new SimpleAudioTrackController(this, handler,
                        viewContainer.getView(R.id.sample), viewContainer.getView(R.id.stop_sample));
                audioTrackController.setAudioTrackUrl(info.getAudioUrl());
            }

            if (StringUtils.isNotEmpty(info.getLyricsUrl())) {
                viewContainer.setEnabled(R.id.lyrics, true);
                viewContainer.setTag(R.id.lyrics, info.getLyricsUrl());
            }

            if (StringUtils.isNotEmpty(info.getMerchantUrl())) {
                viewContainer.setEnabled(R.id.buy, true);
                viewContainer.setTag(R.id.buy, info.getMerchantUrl());
            }

            // The bitmap is fetched on a new thread and posted back; closed is checked again
            // because the download may finish after the activity is destroyed.
            if (StringUtils.isNotEmpty(info.getCoverUrl())) {
                new Thread(new Runnable(){
                    public void run() {
                        final Bitmap bitmap = ImageUtils.getImageBitmap(info.getCoverUrl());
                        handler.post(new Runnable() {
                            public void run() {
                                if(!closed) {
                                    viewContainer.setImageBitmap(R.id.image, bitmap);
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    /**
     * Supplies the base activity with the id of the view that holds this screen's content.
     */
    @Override
    protected int getContentViewId() {
        return R.id.contentViewLayout;
    }

    /**
     * Supplies the base activity with the layout used for this screen.
     */
    @Override
    protected int getExtendedActivityLayoutId() {
        return R.layout.songinfo_master;
    }

    @Override
    protected void onDestroy() {
        // Set before unbinding, so any result posted afterwards is ignored by fillActivity and by
        // the cover callback.
        closed = true;

        if(audioTrackController != null) {
            audioTrackController.unbind();
        }

        super.onDestroy();
    }
}
