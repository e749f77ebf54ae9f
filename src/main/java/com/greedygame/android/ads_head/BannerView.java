/*
 * Shows an ad creative inside a transparent, full-size layout that hosts a WebView created on
 * first use. showContent creates that WebView on the UI thread if needed. It then uses the
 * content's MIME type to decide whether to wrap an image URL in a small HTML page or load the URL
 * directly. Load success, load failure and touch-downs are reported through an optional
 * BannerViewListener. setOpen and setClose call the page's gg_open and gg_close JavaScript
 * functions, so they must only be used after showContent has created the WebView.
 */
package com.greedygame.android.ads_head;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.greedygame.android.helper.Utilities;

@SuppressLint("SetJavaScriptEnabled")
public class BannerView extends RelativeLayout {

	/**
	 * Both callbacks come from WebView client and touch handling: onLoad(true) follows a finished
	 * page and onLoad(false) follows a reported error.
	 */
	public interface BannerViewListener{
		public void onClick();
		public void onLoad(boolean loaded);
	}
	
    private BannerWebView webView;
    private BannerViewListener adListener = null;

	public BannerView( Context context ) {
        super(context);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
                );
        setLayoutParams(params);
        setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * The listener is read each time a callback fires, so it can be set before or after
	 * showContent; null turns reporting off.
	 */
	public void setViewListner( BannerViewListener _adListener ) {
		adListener = _adListener;
	}
	
    public void setOpen()
    {
        webView.loadUrl("javascript:gg_open()");
    }

    public void setClose()
    {
        webView.loadUrl("javascript:gg_close()");
    }

	private void createAdd()
	{

		// The null check means the web view is created only once; later calls reuse it and the
		// next load replaces its content.
		if (webView == null) {
	        ((Activity)getContext()).runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                webView = createBannerWebView (getContext());
	                addView(webView);
	            }
	        });
	    }
	}

    public void showContent( String _unitId, final String banner_content ) {
    	
    	createAdd() ;
    	
    	// The MIME type is worked out from the URL alone, on the calling thread, before the load
    	// is posted.
    	final String mimeType = getMimeType (banner_content);
        Utilities.LogD("[4.10] showContent with content "+banner_content+", mine ="+mimeType);
        // posted after the web view's creation, so it runs once the web view exists
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: a URL ending in .png maps to image/png. It is wrapped in an HTML page
                // whose style scales the image to fit the view, and HTML-encoding the URL keeps
                // quotes in it from breaking the src attribute. Anything else, including an
                // unknown extension that gives a null type, is loaded as a page.
                if (mimeType != null && mimeType.contains("image")) {
                    String content = String.format("<center><img src='%s'></center>", TextUtils.htmlEncode(banner_content));
                    content = "<html><head><style>img{display: block; max-height: 100%; max-width: 100%;}</style></head><body style='margin:0;padding:0;'>" + content + "</body></html>";
                    webView.loadDataWithBaseURL("about:blank", content, "text/html", "UTF-8", null);
                }else {
                    webView.loadUrl(banner_content);
                }
            }
        });

        Utilities.LogD("[4.10] showContent with content "+banner_content+", mine ="+mimeType);
    }
    
    /**
     * content: URIs ask the ContentResolver for their type. Any other URI is judged by its file
     * extension, lowercased so MimeTypeMap can match it, and the result is null when no type is
     * known.
     */
    private String getMimeType( String url ) 
    {
        String mimeType = null;
        Uri uri = Uri.parse( url );
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) 
        {
            ContentResolver cr = getContext().getContentResolver();
            mimeType = cr.getType(uri);
        } 
        else 
        {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString() );
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension( fileExtension.toLowerCase() );
        }
        return mimeType;
    }
	
    private BannerWebView createBannerWebView (Context context)
    {
	    BannerWebView _webView = new BannerWebView (getContext()){
	        @Override
	        public void draw (Canvas canvas) 
	        {
	            // Skips drawing while the view has no size, such as before layout has given it the
	            // parent's dimensions.
	            if(getWidth()>0 && getHeight()>0) {
                    super.draw(canvas);
                }
	        }
	    };
	        
	    _webView.setWebViewClient ( new WebViewClient() 
        {
            @Override
            public void onPageFinished( WebView view, String url ) 
            {
                Utilities.LogD("[4.9] BannerView is loaded") ;
                // Fires for every finished page load, not just the first.
                if ( adListener != null  ) {
                	adListener.onLoad(true);
                }
                
            }
            @Override
            public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
            {
                Utilities.LogE("[4.9] error code:" + errorCode) ;
                if ( adListener != null  ) {
                    adListener.onLoad(false);
                }
            }
        });
        return _webView ;
    }



    private class BannerWebView extends WebView {

        public BannerWebView (Context context) {
            super (context);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                    );
            setLayoutParams(params);

            WebSettings _webSettings = getSettings ();
    		_webSettings.setJavaScriptEnabled(true);
    		_webSettings.setAllowFileAccess (true);
    		
    		setBackgroundColor(Color.TRANSPARENT);
    		
    	    setVerticalScrollBarEnabled(false);
    	    setHorizontalScrollBarEnabled(false);
    	    
            setInitialScale(100);

        }
        
        @Override
        public boolean onTouchEvent( MotionEvent event ) {
           
            Utilities.LogD("[4.8] bannerweb on touch "+ event.getAction() );
            // Only ACTION_DOWN counts as a click, so one tap is reported once. The event is still
            // passed to the WebView so the page's links and scripts receive it.
            if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
                if ( adListener != null ) {
                	adListener.onClick();
                }
            }
            return super.onTouchEvent( event );
        }
    }
     
}
