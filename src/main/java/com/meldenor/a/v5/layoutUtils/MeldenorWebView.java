/*
 * A WebView whose touches go first to an optional gesture detector. It keeps a typed reference to
 * its client when that client is a WebViewFactory.myWebViewClient, so stopPlaying can be forwarded
 * to it.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MeldenorWebView extends WebView implements QuestionLayoutInterface.gestureDetector {

    GestureDetector gestureDetector;
    WebViewFactory.myWebViewClient myWebViewClient;

    public MeldenorWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MeldenorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeldenorWebView(Context context) {
        super(context);
    }

    /**
     * The WebView's own handling runs only when no detector is set or the detector returns false.
     * A touch the detector consumes therefore never reaches the WebView's default behaviour.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me) {
        boolean result = false;
        if (gestureDetector != null) {
            result = gestureDetector.onTouchEvent(me);
        }
        if (result == false) {
            result = super.onTouchEvent(me);
        }
        return result;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    /**
     * The typed reference is updated only for a client of the WebViewFactory.myWebViewClient type.
     * Setting a client of another type leaves any earlier reference in place, so stopPlaying still
     * reaches that earlier client.
     */
    @Override
    public void setWebViewClient(WebViewClient x) {
        super.setWebViewClient(x);
        if (x instanceof WebViewFactory.myWebViewClient) {
            this.myWebViewClient = (WebViewFactory.myWebViewClient) x;
        }
    }

    /**
     * Does nothing if no client of that type has ever been set.
     */
    public void stopPlaying() {
        if (myWebViewClient != null) {
            myWebViewClient.stopPlaying();
        }
    }
}
