/*
 * DocumentationActivity keeps one static WebView across instances. It must be loaded once with
 * device query parameters and follow links inside itself. On pause it is detached, then moved into
 * the next activity's frame without reloading.
 */
package com.dalmelia.isetsquare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.webkit.WebView;

import com.dalmelia.android.AndroidApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DocumentationActivityTest {

	@Test
	public void loadsPageOnceAndKeepsLinksInsideTheView() {
		// Nulled so this test creates and loads the static view.
		DocumentationActivity.view = null;
		ActivityController<DocumentationActivity> controller = Robolectric.buildActivity(DocumentationActivity.class).setup();
		WebView view = DocumentationActivity.view;

		String url = shadowOf(view).getLastLoadedUrl();
		assertTrue(url, url.contains("&id=" + AndroidApplication.getId() + "&cpu=" + Build.CPU_ABI
				+ "&os=Android OS " + Build.VERSION.RELEASE + "&store=play&model=" + Build.MODEL + " (" + Build.DEVICE + ")"));
		assertSame(controller.get().frameLayout, view.getParent());

		String link = "https://www.docs-vendor.example/app/page2";
		// Returning true means the view loaded the link itself rather than an outside browser.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
		assertEquals(link, shadowOf(view).getLastLoadedUrl());

		controller.pause();
		assertNull(view.getParent());
		DocumentationActivity second = Robolectric.setupActivity(DocumentationActivity.class);
		assertSame(view, DocumentationActivity.view);
		assertSame(second.frameLayout, view.getParent());
		// Still the followed link, so the second activity reused the page instead of loading the
		// start URL again.
		assertEquals(link, shadowOf(view).getLastLoadedUrl());
	}
}
