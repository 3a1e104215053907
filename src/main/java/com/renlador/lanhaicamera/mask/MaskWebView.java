/*
 * Hosts the mask store pages in a WebView with JavaScript on and lets the caller expose one Java
 * object to them; the constructor loads no page, so nothing shows until refresh is called.
 */
package com.renlador.lanhaicamera.mask;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renlador.lanhaicamera.R;

/**
 * Shows the mask store. Its pages stay inside the view and reach the app through the object
 * given to fixWebViewJSInterface.
 */
public class MaskWebView extends WebView {

	@SuppressLint("SetJavaScriptEnabled")
	public MaskWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		// The default WebViewClient is what keeps followed links in this view; with no client set,
		// WebView hands them to another app.
		setWebViewClient(new WebViewClient());
	}

	/**
	 * The page calls jsObject under name. The prefix served a workaround for platforms below API
	 * 17, which the manifest does not allow.
	 */
	public void fixWebViewJSInterface(Object jsObject, String name, String prefix) {
		addJavascriptInterface(jsObject, name);
	}

	/**
	 * Loads the store's address.
	 */
	public void refresh() {
		loadUrl(getContext().getString(R.string.maskMore_Url));
	}
}
