/*
 * Shows the lyrics of a song named in the launching intent inside a transparent WebView that
 * slides open and closed. onCreate sets the title, configures the WebView, requests the lyrics for
 * contentUtl through MirabexHttpUtils, and posts the opening animation. The result callback hands
 * the Lyrics to updateView, which renders them through the lyrics_template string on the handler's
 * thread. Failures are only logged and leave the WebView empty. Closing through the back view runs
 * the slide-out once and then asks the parent BaseExtendedActivity to pop this activity.
 */
package com.mirabex.univision;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mirabex.univision.model.Lyrics;
import com.mirabex.uv.AnimatedOpenActivity;
import com.mirabex.uv.api.MirabexHttpUtils;
import com.norvazo.api.SingleAsyncCallback;
import com.norvazo.logging.LogFactory;
import com.norvazo.utils.animation.AnimationEndAdapter;
import com.norvazo.utils.animation.AnimationsChain;
import com.norvazo.widget.extended.BaseExtendedActivity;
import com.norvazo.widget.extended.ResponsibleForClose;

public class LyricsActivity  extends AnimatedOpenActivity implements ResponsibleForClose
{
	private View layout;
	private boolean closePressed = false;
	private View closeButton;
    private WebView contentView;
    private Handler handler;
    
    private String contentUtl;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        handler = new Handler();
        
        setContentView(R.layout.lyrics_activity);
        
        Intent intent = getIntent();

        contentView = (WebView)findViewById(R.id.content);
        // Transparent so the layout's own background shows behind the lyrics page.
        contentView.setBackgroundColor(Color.TRANSPARENT);
        
        contentUtl = intent.getStringExtra("contentUrl");
        String name = intent.getStringExtra("contentName");
        
        ((TextView)findViewById(R.id.title)).setText(name);
        
        contentView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, pages the WebView navigates to load inside it instead of being
        // handed to another app.
        contentView.setWebViewClient(new CallbackWebViewClient());

		// The callback receives a single Lyrics result. Because the thread it runs on is not
		// assumed here, updateView posts back through the handler.
		MirabexHttpUtils.getLyrics(contentUtl, 
                new SingleAsyncCallback<Lyrics>(Lyrics.template)
                {
					public void onResult(Lyrics singleEntity)
					{
						updateView(singleEntity);
					}
					
					@Override
					public void onError(String message, Throwable throwable) 
					{
						// An error is only logged: there is no retry and no message on screen.
						LogFactory.get().e(LyricsActivity.class, message, throwable);
					}
                });

        getCloseButton();
        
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
	 * Posting to the handler created in onCreate puts the WebView call on the UI thread, whatever
	 * thread delivered the result.
	 */
	protected void updateView(final Lyrics lyrics)
	{
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The lyrics text fills the format argument of R.string.lyrics_template, and the
                // resulting HTML string is loaded as UTF-8.
                contentView.loadData(getString(R.string.lyrics_template, lyrics.getLyrics()), "text/html", "utf-8");
            }
        });
	}


	private View getCloseButton()
	{
		if(closeButton == null) 
		{
			// The close control on this screen is the back view.
			closeButton = findViewById(R.id.back);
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
	    // As on the other sliding screens, the layout is made visible only when the open slide
	    // ends.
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
                    
            // The pop requires getParent() to be a BaseExtendedActivity and runs only after the
            // slide-out ends.
            public void onAnimationEnd(Animation animation) 
            {
                ((BaseExtendedActivity)getParent()).popActivity();
            }
                });
	}

	public void closeActivity() 
	{
		// closePressed ensures the slide-out and the pop happen at most once, however often back
		// is tapped.
		if (!closePressed)
	
		{
			closePressed = true;
        	getCloseAnimationChain().startAnimation();
		}
	}

    /**
     * Both overrides only call through to WebViewClient, so this class behaves as a plain
     * WebViewClient.
     */
    private class CallbackWebViewClient extends WebViewClient
    {
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
        }
        
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
        }
    }
}
