/*
 * Drives PdWebViewController against RhinoWebView, so that the page's real script runs under Rhino
 * and every path through the page can be checked: readiness, batched scripts, accessors and node
 * controllers. Each test starts from a fresh view and controller whose page has already been run.
 * Callbacks append to one shared results list, so each test reads its values by the order in which
 * they arrived. Nothing runs in the page until web.settle() pumps the looper and the pending URLs.
 */
package com.dalmelia.plaindata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PdWebViewControllerTest {
	/**
	 * The controller loads this asset page, and only a finished load of this exact URL counts as
	 * ready.
	 */
	private static final String PAGE = "file:///android_asset/www/plaincode-node-webview.html";

	private RhinoWebView web;
	private PdWebViewController controller;
	private final List<Object> results = new ArrayList<Object>();
	/**
	 * Counts the ready calls, so a test can check that the page finishing sends exactly one.
	 */
	private int ready;

	@Before
	public void loadPage() {
		web = new RhinoWebView();
		controller = new PdWebViewController(web, new PdWebViewControllerReadyHandler() {
			@Override
			public void isReady(PdWebViewController webViewController) {
				assertSame(controller, webViewController);
				ready++;
			}
		});
		// The page's script must have run before any test calls the controller.
		web.settle();
	}

	private PdWebViewControllerExecutedJS collect() {
		return new PdWebViewControllerExecutedJS() {
			@Override
			public void executedJS(Object value) {
				// A result must come back on the main looper even when the script was sent from
				// another thread.
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				results.add(value);
			}
		};
	}

	private PdAccessorLoadCallback collectLoaded() {
		return new PdAccessorLoadCallback() {
			@Override
			public void loaded(PdAccessor loadedFrom, String childPath, Object value) {
				results.add(value);
			}
		};
	}

	@Test
	public void readyWhenThePageHasFinished() {
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://elsewhere.example/");
		// Settling the page did not fire the ready handler, and a foreign URL finishing does not
		// fire it either.
		assertEquals(0, ready);
		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
		assertEquals(1, ready);
	}

	@Test
	public void scriptsGoInBatchesAndResultsToTheirCallbacks() throws Exception {
		// With a null callback the result is dropped, so only two entries reach the results list.
		controller.executeJS("window.total = 40", null);
		controller.executeJS("total + 2", collect());
		shadowOf(Looper.getMainLooper()).idle();
		// The first two scripts leave in one javascript: URL. While the page has not yet answered,
		// a third script is held back and does not go out as a new URL.
		assertEquals(1, web.pending.size());
		controller.executeJS("'answer ' + total", collect());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, web.pending.size());
		assertTrue(web.pending.get(0).contains("total + 2"));

		// The single settle runs the first batch and then the held script. The value 40 was set by
		// the first script, so it gives 42 and "answer 40".
		web.settle();
		assertEquals(2, results.size());
		assertEquals(42, ((Number) results.get(0)).intValue());
		assertEquals("answer 40", results.get(1));

		// The script is sent from a plain thread, and its array result still comes back on the
		// main looper as a JSONArray.
		Thread other = new Thread(() -> controller.executeJS("[total]", collect()));
		other.start();
		other.join();
		web.settle();
		assertEquals(40, ((JSONArray) results.get(2)).getInt(0));

		controller.executeJS("missing.value", collect());
		// settle rethrows the page's error, and the next script must still run, so one failing
		// script does not block the queue.
		try {
			web.settle();
		} catch (RuntimeException pageError) {
			// a WebView reports the page's error on its console and goes on
		}
		controller.executeJS("'after the error'", collect());
		web.settle();
		assertEquals("after the error", results.get(3));
	}

	@Test
	public void accessorsLoadChangeAndReportTheirData() throws Exception {
		PdAccessor accessor = controller.addAccessor(new JSONObject("{\"name\":\"set\",\"items\":[1,2,3]}"));
		final List<String> changes = new ArrayList<String>();
		accessor.onChange("", new PdAccessorChangeHandler() {
			@Override
			public void handleChanges(PdAccessor changed, PdAccessor.Method method, String[] branches, Object[] removed) {
				changes.add(method + " " + String.join(",", branches) + " " + removed.length);
			}
		});
		// The items start as [1,2,3]. Storing at 1 gives [1,20,3], inserting 0 at 0 gives
		// [0,1,20,3], and removing at 3 gives [0,1,20] and reports the value 3.
		accessor.store(".items", "1", 20);
		accessor.insert(".items", "0", 0);
		accessor.remove(".items", "3", new PdAccessorRemoveCallback() {
			@Override
			public void removed(PdAccessor removedFrom, String childPath, String key, Object value) {
				results.add(childPath + "[" + key + "]=" + value);
			}
		});
		String odd = "it's \"quoted\" \\ here";
		// This key and value hold a quote, double quotes and a backslash. They must come back
		// unchanged, and the branch must be written as JSONObject.quote of the key.
		accessor.store("", odd, odd);
		accessor.load("", collectLoaded());
		web.settle();

		assertEquals(".items[3]=3", results.get(0));
		JSONObject data = (JSONObject) results.get(1);
		assertEquals("[0,1,20]", data.getJSONArray("items").toString());
		assertEquals(odd, data.getString(odd));
		// The last number in each entry counts the removed values: replacing an existing slot or
		// removing one gives 1, while inserting or adding a new key gives 0.
		assertArrayEquals(new String[] { "Update .items[\"1\"] 1", "Insert .items[\"0\"] 0", "Remove .items[\"3\"] 1",
				"Update [" + JSONObject.quote(odd) + "] 0" }, changes.toArray());

		// The child accessor reaches the same data at .items. After its parent accessor is
		// removed, the child can still write and read, but the parent's change handler no longer
		// fires, so changes stays at 4.
		PdAccessor items = controller.addAccessor(accessor, ".items");
		controller.removeAccessor(accessor);
		items.store("", "0", -1);
		web.settle();
		assertEquals(4, changes.size());
		items.load("[0]", collectLoaded());
		web.settle();
		assertEquals(-1, results.get(2));
	}

	@Test
	public void nodesLoadTakeDataAndRun() throws Exception {
		final List<PdNodeController> nodes = new ArrayList<PdNodeController>();
		PdNodeControllerReadyHandler whenReady = new PdNodeControllerReadyHandler() {
			@Override
			public void isReady(PdWebViewController webViewController, PdNodeController nodeController) {
				nodes.add(nodeController);
			}
		};
		// The path is read relative to the working directory through the page's XMLHttpRequest.
		controller.loadNodeController("src/test/resources/nodes/lamp.json", "lamp", whenReady);
		web.settle();
		// After this call with a null second argument, the handler has run exactly once for lamp.
		controller.callNodeControllerReadyHandlerForName("lamp", null);
		assertEquals(1, nodes.size());
		PdNodeController lamp = nodes.get(0);
		assertEquals("Lamp", lamp.description.getString("title"));

		PdAccessor settings = controller.addAccessor(new JSONObject("{\"lamp\":{\"level\":3}}"));
		// A slot can be bound to a branch of an existing accessor or given its own JSON data.
		lamp.setAccessor("level", settings, ".lamp");
		lamp.setAccessor("color", new JSONArray("[\"it's\"]"));
		lamp.getAccessor("level").load(".level", collectLoaded());
		lamp.getAccessor("color").load("[0]", collectLoaded());
		lamp.start();
		controller.executeJS("nodes.lamp.state + ' ' + nodes.lamp.language", collect());
		web.settle();
		assertEquals(3, results.get(0));
		assertEquals("it's", results.get(1));
		assertEquals(PdNodeController.State.Started, lamp.getState());
		assertTrue(results.get(2).toString().startsWith("started "));

		// Unloading sets the node's state to stopped in Java and in the page, and removes it from
		// the name map.
		controller.unloadNodeController(lamp);
		controller.executeJS("nodes.lamp.state", collect());
		web.settle();
		assertEquals(PdNodeController.State.Stopped, lamp.getState());
		assertEquals("stopped", results.get(3));
		assertNull(controller.nodeControllerByName.get("lamp"));
	}
}
