// Stand-in for the client library's WebLoginView: drives a WebView through a domain's web
// sign-in, shows the page and its title, and reports the SID of the final redirect or an error.
package com.google.android.googlelogin;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WebLoginView {

    public interface Callback {
        void onWebLoginCompleted(String sid);

        void onWebLoginError(Error error, int errorCode, String description);
    }

    public enum Error { PAGE, SSL }

    private final WebView mWebView;
    private final View mProgressUI;
    private final ProgressBar mProgressBar;
    private final View mTitleBar;
    private final TextView mTitleText;
    private final Callback mCallback;

    public WebLoginView(WebView webView, View progressUI, ProgressBar progressBar,
            View backButton, View cancelButton, View titleBar, TextView titleText,
            View bottomBar, Callback callback) {
        mWebView = webView;
        mProgressUI = progressUI;
        mProgressBar = progressBar;
        mTitleBar = titleBar;
        mTitleText = titleText;
        mCallback = callback;
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new LoginClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                mTitleText.setText(title);
            }
        });
    }

    public void login(String url, String domain) {
        mTitleText.setText(domain);
        mWebView.loadUrl(url);
    }

    public void stop() {
        mWebView.stopLoading();
    }

    /** True when the URL is the end of the sign-in; then the callback has its SID. */
    private boolean finishIfDone(String url) {
        Uri uri = Uri.parse(url);
        if (!SAMLUtils.DONE_PATH.equals(uri.getPath())) {
            return false;
        }
        mWebView.stopLoading();
        mCallback.onWebLoginCompleted(uri.getQueryParameter("SID"));
        return true;
    }

    private class LoginClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return finishIfDone(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!finishIfDone(url)) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.GONE);
            mProgressUI.setVisibility(View.GONE);
            mTitleBar.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            mCallback.onWebLoginError(Error.PAGE, errorCode, description);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
            mCallback.onWebLoginError(Error.SSL, error.getPrimaryError(), error.toString());
        }
    }
}
