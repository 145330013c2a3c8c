/*
 * Web client that reports the first resource load to a callback and decides, per navigation,
 * whether a URL loads inside the WebView or goes to the base client. The load mode, set at
 * construction or by setLoadMode, either forces that decision or defers to the hit test of the
 * last touch. The callback is held weakly, so the client does not keep its listener alive, and the
 * first-load flag is never reset.
 */
package com.obdaro.android.mln.web;

import android.webkit.WebView;

import com.obdaro.android.mln.articles.web.extensions.ExtensibleWebClient;

import java.lang.ref.WeakReference;

import timber.log.Timber;

public class FirstPageFinishWebClient extends ExtensibleWebClient {
    private static final boolean DEBUG= false;


    public static final int LOAD_NORMAL = 0x0;
    public static final int LOAD_FORCE_EXTERNAL = 0x1;
    public static final int LOAD_FORCE_INTERNAL = 0x2;

    private WeakReference<FirstPageCallback> wCallback=null;
    private boolean mFirst=true;
    private int mLoadMode=LOAD_NORMAL;






    /**
     * Any mode other than the two forcing values, LOAD_NORMAL included, uses the hit-test rule: a
     * link or other typed hit goes external, while a missing hit, an unknown type, an image or an
     * edit text stays internal.
     */
    static boolean shouldLoadExternally(int mode, WebView.HitTestResult htr) {
		boolean res=false;
        switch (mode){
            case LOAD_FORCE_EXTERNAL:
                res= true;
                break;
            case LOAD_FORCE_INTERNAL:
                res= false;
                break;
            default:
                if(null==htr || WebView.HitTestResult.UNKNOWN_TYPE==htr.getType() || WebView.HitTestResult.IMAGE_TYPE==htr.getType() || WebView.HitTestResult.EDIT_TEXT_TYPE==htr.getType()){
                    //No hit info, unknown, image or edit text: keep it internal
                    res= false;
                }else{
                    //So let's open it in the external web browser
                    res= true;
                }
                break;
        }
		return res;
	}

    public interface FirstPageCallback{
        public void onPageLoaded(WebView view, String url);
    }
            
    public FirstPageFinishWebClient(FirstPageCallback cb) {
		super();
        wCallback=new WeakReference<>(cb);
	}
    public FirstPageFinishWebClient(FirstPageCallback cb, int mode) {
		super();
        wCallback=new WeakReference<>(cb);
        this.mLoadMode=mode;
	}

    @Override
    public void onLoadResource(WebView view, String url) {
        if(mFirst){
            mFirst=false;
            // The callback may already have been collected, in which case the first load goes
            // unreported.
            FirstPageCallback cb =wCallback.get();
            if(null!=cb){
                cb.onPageLoaded(view, url);
            }
        }
        super.onLoadResource(view, url);
    }
    
    /**
	 * @see FirstPageFinishWebClient#LOAD_NORMAL
	 * @see FirstPageFinishWebClient#LOAD_FORCE_EXTERNAL
	 * @see FirstPageFinishWebClient#LOAD_FORCE_INTERNAL
	 */
	public void setLoadMode(int loadMode){
		mLoadMode=loadMode;
	}
   
    
    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView wv, String url) {
        Timber.d("shouldOVerrideUrlLoading url: " + url);

		final WebView.HitTestResult htr=wv.getHitTestResult();
        if (shouldLoadExternally(mLoadMode, htr)) {
            // The base client's result is ignored; returning true keeps the WebView from loading
            // the URL itself.
            super.shouldOverrideUrlLoading(wv, url);
            return true;
        } //Hand streams and non-http links to the base client
        else if (url.contains(".m3u")) {
            return super.shouldOverrideUrlLoading(wv, url);
        } else if (url.contains(".rtsp")) {
        	return super.shouldOverrideUrlLoading(wv, url);
        } else if (!url.startsWith("http")) {
            return super.shouldOverrideUrlLoading(wv, url);
        }
        //load internally
        return false;
    }
}
