/*
 * Plays a podcast episode described by the launching intent and shows its title, description,
 * cover image and the profile's background. onCreate fills the text views through a ViewContainer
 * over the decor view, fetches the cover bitmap on a worker thread and posts it back via the
 * handler, wires the back and share controls, and hands the audio URL to an AudioTrackController
 * bound to the audio track container. onDestroy raises the closed flag before unbinding the
 * controller, so a cover image that arrives late is dropped and playback cleanup still runs.
 */
package com.mirabex.univision;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.mirabex.utils.BitmapLazyLoader;
import com.mirabex.utils.ViewContainer;
import com.mirabex.uv.ShareCodeActivity;
import com.mirabex.uv.controller.AudioTrackController;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.utils.ImageUtils;
import com.norvazo.widget.extended.BaseExtendedActivity;

public class PodcastActivity extends BaseExtendedActivity
{
    private ViewContainer viewContainer;
    private AudioTrackController audioTrackController = null;
    private Handler handler;
    /**
     * Set only in onDestroy, and checked on the handler thread before a late cover image is
     * applied.
     */
    private boolean closed;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        closed = false;
        
        handler = new Handler();
        
        String audioSrc = getIntent().getStringExtra("contentUrl");
        
        // The container wraps the window's decor view, so it finds whatever views are in place
        // after super.onCreate.
        viewContainer = new ViewContainer(getWindow().getDecorView());
        
        setBackground();
        
        final String artistName = getIntent().getStringExtra("contentName");
        // The content name fills both the title and the first line.
        viewContainer.setText(R.id.title, artistName);
        viewContainer.setText(R.id.line1, artistName);
        viewContainer.setText(R.id.line2, getIntent().getStringExtra("contentDescription"));
        
        // The bitmap is fetched on a separate thread and only the view update is posted back to
        // the handler, which keeps the network read off the UI thread.
        new Thread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final Bitmap imageBitmap = 
                                ImageUtils.getImageBitmap(getIntent().getStringExtra("contentImageUrl"));
                        
                        handler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Skips the update once onDestroy has run, because the
                                        // activity's views are going away.
                                        if(!closed) viewContainer.setImageBitmap(R.id.image, imageBitmap);
                                    }
                                });
                    }
                }).start();
        
        viewContainer.setOnClickListener(R.id.back
                , new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Back simply finishes; onDestroy then takes care of the controller.
                finish();
            }
        });
        
        viewContainer.setOnClickListener(
                R.id.share_button,
                new View.OnClickListener()
                {
                    
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent();
                        intent.setClass( 
                                PodcastActivity.this,
                                ShareCodeActivity.class);
                        
                        // For example, name "Ana", media type "Podcast" and description "Episode
                        // 5" give "Ana : Podcast Episode 5".
                        String track = artistName + " : " + getIntent().getStringExtra("contentMediaType")+ " " + getIntent().getStringExtra("contentDescription");
                        intent.putExtra( "track_name_parameter", track );
                        // The share screen is started through the base class's launchActivity
                        // under the "share-activity" id, not with startActivity.
                        launchActivity( "share-activity", intent );
                    }
                });
        
        
        // The controller gets the same handler and the starting_podcast text; the URL and name are
        // passed in a second step.
        audioTrackController = new AudioTrackController(this, 
                handler, 
                viewContainer.getView(R.id.audio_track_container), 
                getString(R.string.starting_podcast));
        audioTrackController.setAudioTrackUrl(audioSrc, artistName);
        
        
    }
    
    protected void setBackground()
    {
        // The cache key is the fixed string "live_background", not one derived from the URL; the
        // profile's MD5 and URL identify the image.
        Kernel.get().getBitmapLazyLoader().loadDrawableAsync(
                "live_background", 
                Kernel.get().getProfile().getMainBackgroundMd5(),  
                Kernel.get().getProfile().getMainBackgroundUrl(), 
                new BitmapLazyLoader.ILoadDrawableDelegate()
                {
                    public void loaded(Drawable drawable)
                    {
                        viewContainer.setImageDrawable(R.id.live_background, drawable);
                    }
                }, 
                handler);
    }

    @Override
    protected int getContentViewId() 
    {
        return R.id.contentViewLayout;
    }

    @Override
    protected int getExtendedActivityLayoutId() 
    {
        return R.layout.podcast_screen;
    }

    @Override
    protected void onDestroy()
    {
        closed = true;
        // The null check covers a destroy that happens before onCreate created the controller.
        if(audioTrackController != null) audioTrackController.unbind();
        super.onDestroy();
    }
}
