package com.dalmelia.isetsquare.activity;

import android.annotation.SuppressLint;
import android.content.MutableContextWrapper;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dalmelia.android.AndroidApplication;
import com.dalmelia.android.ApplicationActivity;

public class DocumentationActivity extends ApplicationActivity {
	public final String TAG = DocumentationActivity.class.getName();

	FrameLayout frameLayout;
	/**
	 * Static so the loaded page survives activity recreation and loads only once. A view can have
	 * one parent at a time, so onResume attaches it and onPause detaches it; its context follows
	 * the resumed activity, so no finished activity stays held.
	 */
	static WebView view = null;

	// keep navigation inside the web view
	private class Callback extends WebViewClient

	{

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)

	{
		view.loadUrl(url);

		// Returning true tells the WebView the load is already handled, so it does not load the
		// URL a second time.
		return true;
	}

	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		frameLayout = new FrameLayout(this);

		// requestFeature must run before setContentView, or the platform throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(frameLayout);

		if (view == null) {
			view = new WebView(new MutableContextWrapper(this));
			view.getSettings().setJavaScriptEnabled(true);
			view.setWebViewClient(new Callback());

			// load documentation page
			String page = "https://www.docs-vendor.example/app/?app=APP_ID_PLACEHOLDER&id="
					+ AndroidApplication.getId()
					+ "&cpu="
					+ AndroidApplication.getCpu()
					+ "&os=Android OS "
					+ Build.VERSION.RELEASE
					+ "&store=play"
					+ "&model="
					+ Build.MODEL
					+ " ("
					+ Build.DEVICE + ")";

				view.loadUrl(page);
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");

		super.onResume();

		((MutableContextWrapper) view.getContext()).setBaseContext(this);
		frameLayout.addView(view);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");

		super.onPause();

		frameLayout.removeView(view);
		((MutableContextWrapper) view.getContext()).setBaseContext(getApplicationContext());
	}

}
