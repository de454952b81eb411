/*
 * Shows a full-screen ad image passed in the launching intent and lets the user open its link or
 * dismiss it with a sliding animation. onCreate reads the image URL, its MD5 and the target URL
 * from the extras, starts an asynchronous image load that hides the progress bar when done, wires
 * the image and the close button, and then posts the opening animation. Closing runs the reverse
 * animation once and, at its end, asks the parent BaseExtendedActivity to pop this activity, so
 * this activity must be hosted inside one.
 */
package com.mirabex.univision;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.mirabex.utils.BitmapLazyLoader;
import com.mirabex.uv.AnimatedOpenActivity;
import com.mirabex.uv.controller.Kernel;
import com.norvazo.utils.animation.AnimationEndAdapter;
import com.norvazo.utils.animation.AnimationsChain;
import com.norvazo.widget.extended.BaseExtendedActivity;
import com.norvazo.widget.extended.ResponsibleForClose;

import java.net.URLEncoder;

public class AdActivity extends AnimatedOpenActivity implements ResponsibleForClose
{
	private View layout;
	private boolean closePressed = false;
	private View closeButton;
    private ImageView contentView;
    private Handler handler;
    
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The handler is created here on the UI thread and handed to the image loader, so the
        // loader has a way to deliver its callback on that thread.
        handler = new Handler();
        
        setContentView(R.layout.ad_activity);
        
        Intent intent = getIntent();

        contentView = (ImageView)findViewById(R.id.content);
        
        String contentImageUrl = intent.getStringExtra("contentImageUrl");
        final String contentUrl = intent.getStringExtra("contentUrl");
        String contentMd5 = intent.getStringExtra("contentImageMd5");
        
        // The URL-encoded image URL goes first, followed by the MD5 and the raw URL. The delegate
        // swaps in the drawable and only then removes the progress bar, so the spinner stays up
        // until an image is shown.
        Kernel.get().getBitmapLazyLoader().loadDrawableAsync(
        		URLEncoder.encode(contentImageUrl), 
        		contentMd5, 
        		contentImageUrl, 
        		new BitmapLazyLoader.ILoadDrawableDelegate()
        		{
					public void loaded(Drawable drawable)
					{
						contentView.setImageDrawable(drawable);
						findViewById(R.id.progressBar).setVisibility(View.GONE);
					}
        		}, 
        		handler);
        
        // Tapping the image opens WebContentActivity on contentUrl with sharing turned on.
        contentView.setOnClickListener(
        		new View.OnClickListener()
        		{
					public void onClick(View v)
					{
						Intent intent = new Intent(AdActivity.this, WebContentActivity.class);
						intent.putExtra("content_url", contentUrl);
						intent.putExtra("content_url_share", true);
						startActivity(intent);
					}
        		});
        
        // Called only for its side effect of finding the close view and attaching its listener;
        // the return value is not needed here.
        getCloseButton();
        
        // Posted rather than run directly, so the animation starts after onCreate returns and the
        // content view is in place.
        handler.post(
        		new Runnable()
        		{
					@Override
					public void run()
					{
					    getOpenAnimationChain().startAnimation();
					}
        		});
    }
 

	/**
	 * Looks up the close view once, caches it, and routes its clicks to closeActivity.
	 */
	private View getCloseButton()
	{
		if(closeButton == null) 
		{
			closeButton = findViewById(R.id.close);
			closeButton.setOnClickListener(
					new View.OnClickListener()
					{
						
						@Override
						public void onClick(View v)
						{
							closeActivity();
						}
					});
		}
		return closeButton;
	}

	private View getLayout()
	{
	    if(layout == null) layout = findViewById(R.id.webcontent);
	    return layout;
	}

	private AnimationsChain getOpenAnimationChain()
	{
	    // The layout becomes visible only when the opening slide ends.
	    return getSlidingOpenAnimationChain(getLayout(), new AnimationEndAdapter()
	    {
	        public void onAnimationEnd(Animation animation)
	        {
	            getLayout().setVisibility(View.VISIBLE);
	        }
	    });
	}
	
	private AnimationsChain getCloseAnimationChain()
	{
		return getSlidingCloseAnimationChain(getLayout(),new AnimationEndAdapter(){
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        super.onAnimationStart(animation);
                    }
                    
                    // This relies on getParent() being a BaseExtendedActivity; the pop happens
                    // only after the slide-out has finished.
                    public void onAnimationEnd(Animation animation) 
                    {
                        ((BaseExtendedActivity)getParent()).popActivity();
                    }
                });
	}

	public void closeActivity() 
	{
		// closePressed turns repeated taps into no-ops, so the close animation starts, and
		// popActivity runs, at most once.
		if (!closePressed)
	
		{
			closePressed = true;
        	getCloseAnimationChain().startAnimation();
		}
	}
}
