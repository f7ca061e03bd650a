// Stand-in for the client library's GoogleWebContentHelper: a web view that loads a page, a
// progress indicator while it loads, and a message with the page's pretty URL when it fails.
package com.google.android.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.provider.Gservices;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class GoogleWebContentHelper {
    private final Activity mActivity;
    private String mSourceUrl;
    private String mPrettyUrl;
    private String mUnsuccessfulMessage;
    private FrameLayout mLayout;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private TextView mMessage;

    public GoogleWebContentHelper(Activity activity) {
        mActivity = activity;
    }

    public GoogleWebContentHelper setUrls(String sourceUrl, String prettyUrl) {
        mSourceUrl = sourceUrl;
        mPrettyUrl = prettyUrl;
        return this;
    }

    public GoogleWebContentHelper setUrlsFromGservices(String sourceKey, String prettyKey) {
        return setUrls(Gservices.getString(mActivity.getContentResolver(), sourceKey),
                Gservices.getString(mActivity.getContentResolver(), prettyKey));
    }

    public GoogleWebContentHelper setUnsuccessfulMessage(String message) {
        mUnsuccessfulMessage = message;
        return this;
    }

    public GoogleWebContentHelper loadUrl() {
        getLayout();
        mWebView.setVisibility(View.INVISIBLE);
        mMessage.setVisibility(View.GONE);
        mWebView.loadUrl(mSourceUrl);
        return this;
    }

    public ViewGroup getLayout() {
        if (mLayout == null) {
            mLayout = new FrameLayout(mActivity);
            mWebView = new WebView(mActivity);
            mWebView.setWebViewClient(new ContentClient());
            mProgressBar = new ProgressBar(mActivity);
            mMessage = new TextView(mActivity);
            mLayout.addView(mWebView);
            mLayout.addView(mProgressBar, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.CENTER));
            mLayout.addView(mMessage);
        }
        return mLayout;
    }

    /** Back goes back in the page's history while it can. */
    public boolean handleKey(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mWebView != null
                && mWebView.canGoBack()) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mWebView.goBack();
            }
            return true;
        }
        return false;
    }

    private class ContentClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.GONE);
            if (mMessage.getVisibility() != View.VISIBLE) {
                mWebView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            mWebView.setVisibility(View.INVISIBLE);
            mMessage.setText(mUnsuccessfulMessage + "\n" + mPrettyUrl);
            mMessage.setVisibility(View.VISIBLE);
        }
    }
}
