/*
 * Intercepts WebView.loadUrl so that every URL, including javascript: calls into the page, is
 * recorded before the normal shadow handles it.
 */
package com.galvotec.products.feiyutv;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every URL the web panel is asked to load, the calls into the page among them. */
@Implements(WebView.class)
public class PageCalls extends ShadowWebView {
	/**
	 * This list is static and shared by all web views, so tests must clear it themselves.
	 */
	public static final List<String> Urls = new ArrayList<String>();

	@Implementation
	protected void loadUrl(String url) {
		Urls.add(url);
		super.loadUrl(url);
	}
}
