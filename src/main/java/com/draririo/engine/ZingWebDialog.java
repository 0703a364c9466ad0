/*
 * Shows a full-screen dialog holding a JavaScript-enabled WebView and reports its events to a
 * native handle: page starts and navigateTo update the title and report the URL, page finishes and
 * dismissal are reported too. Links whose scheme is neither http nor https are offered to native
 * through the coordinator, which decides whether the WebView loads them. close zeroes the handle,
 * dismisses the dialog and destroys the WebView.
 */
package com.draririo.engine;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class ZingWebDialog {
    private Dialog mDialog = null;
    private WebView mWebView = null;
    private ZingCoordinator mCoordinator = null;
    private long mNativeHandle;
    public ZingWebDialog(ZingCoordinator coordinator, Context context, long nativeHandle) {
        mNativeHandle = nativeHandle;
        mCoordinator = coordinator;
        mDialog = new Dialog(context, android.R.style.Theme_Black);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
                // Reads the field when the dialog is dismissed; close zeroes it first, so a
                // dismissal through close reports 0.
                dismissedNative(mNativeHandle);
			}
        });
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mDialog.setTitle(url);
                urlChangedNative(mNativeHandle, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageFinishedNative(mNativeHandle);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links always load in the WebView; any other scheme, e.g.
                // "mailto:a" with scheme "mailto", goes to native, and a true result stops the
                // WebView from loading it.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    try {
                        Uri intentUri = Uri.parse(url);
                        return coordinator.waitEvent(() -> tryApplicationUrlNative(mNativeHandle, url, intentUri.getScheme()));
                    } catch(Throwable t) {}
                }
                return false;
            }
        });
        mDialog.setContentView(mWebView);
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mDialog.show();
    }

    public void navigateTo(String url) {
        // After close the dialog is null and further navigation is ignored.
        if(mDialog == null) {
            return;
        }
        mDialog.setTitle(url);
        mWebView.loadUrl(url);
        urlChangedNative(mNativeHandle, url);
    }

    public void close() {
        if(mDialog == null) {
            return;
        }
        // Zeroed before dismiss so the dismiss listener gets 0 instead of the old handle.
        mNativeHandle = 0;
        mDialog.dismiss();
        mWebView.destroy();
        mDialog = null;
    }

    private native void dismissedNative(long handle);
    private native void pageFinishedNative(long handle);
    private native boolean tryApplicationUrlNative(long handle, String url, String urlScheme);
    private native void urlChangedNative(long handle, String url);
}
