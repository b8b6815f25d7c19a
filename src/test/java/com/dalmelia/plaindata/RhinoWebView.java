/*
 * A WebView that runs a test's pages and javascript: URLs under Rhino, only when the test asks it
 * to. loadUrl only queues a URL. settle then alternates between the main looper's tasks and the
 * queued URLs, so a callback that posts new work or loads another URL is handled within the same
 * settle call. Loading a page builds a fresh global scope that holds the registered Java bridge
 * and a file-backed XMLHttpRequest.
 */
package com.dalmelia.plaindata;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * Stands in for the WebView's JavaScript engine, which Robolectric's WebView lacks: Rhino runs the
 * loaded page's script, then each javascript: URL when the test lets the page run, with
 * plaindataCallback bound to the object that the controller registered. Its XMLHttpRequest reads
 * the file that the URL names.
 */
public class RhinoWebView extends WebView {
	/** URLs loaded and not run yet, oldest first. */
	public final Vector<String> pending = new Vector<String>();
	/**
	 * Replaced on each page load, and every later javascript: URL is evaluated in this scope.
	 */
	private Scriptable scope;

	public RhinoWebView() {
		super(RuntimeEnvironment.getApplication());
	}

	@Override
	public void loadUrl(String url) {
		// The super call keeps Robolectric's record of the last loaded URL, which the tests read.
		super.loadUrl(url);
		pending.add(url);
	}

	/** Runs what was loaded and the main looper's tasks until neither has anything left. */
	public void settle() {
		// Runs tasks that are already posted first, because they may queue URLs.
		shadowOf(Looper.getMainLooper()).idle();
		while (!pending.isEmpty()) {
			String url = pending.remove(0);
			Context cx = Context.enter();
			try {
				if (url.startsWith("javascript:"))
					cx.evaluateString(scope, url.substring("javascript:".length()), url, 1, null);
				else
					loadPage(cx, url);
			} catch (Exception e) {
				// A script error stops settle at that URL and leaves later URLs queued for the
				// next call.
				throw new RuntimeException(e);
			} finally {
				// Runs in finally, so the Rhino context is left even when a script fails.
				Context.exit();
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void loadPage(Context cx, String url) throws Exception {
		scope = cx.initSafeStandardObjects();
		// Makes window the global object itself, so window.total = 40 defines the global total.
		ScriptableObject.putProperty(scope, "window", scope);
		final Object callback = shadowOf(this).getJavascriptInterface("plaindataCallback");
		Scriptable bound = cx.newObject(scope);
		for (final Method method : callback.getClass().getDeclaredMethods()) {
			// Only methods marked @JavascriptInterface are exposed, as a real WebView does.
			if (!method.isAnnotationPresent(JavascriptInterface.class))
				continue;
			// Needed so that reflection can call methods of a class that is not public, such as an
			// anonymous one.
			method.setAccessible(true);
			ScriptableObject.putProperty(bound, method.getName(), new BaseFunction() {
				@Override
				public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
					Object[] javaArgs = new Object[args.length];
					for (int i = 0; i < args.length; i++)
						javaArgs[i] = Context.jsToJava(args[i], method.getParameterTypes()[i]);
					try {
						return method.invoke(callback, javaArgs);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
		ScriptableObject.putProperty(scope, "plaindataCallback", bound);
		ScriptableObject.putProperty(scope, "readFile", new BaseFunction() {
			@Override
			public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
				try {
					// Reads the path relative to the process's working directory.
					return new String(Files.readAllBytes(Paths.get(Context.toString(args[0]))), StandardCharsets.UTF_8);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// This XMLHttpRequest works synchronously: send reads the file and calls
		// onreadystatechange at once with status 200 and readyState 4.
		cx.evaluateString(scope, "function XMLHttpRequest() {}"
				+ "XMLHttpRequest.prototype.open = function (method, url) { this.url = url; };"
				+ "XMLHttpRequest.prototype.send = function () {"
				+ " this.responseText = readFile(this.url); this.status = 200; this.readyState = 4;"
				+ " this.onreadystatechange(); };", "XMLHttpRequest", 1, null);

		String asset = url.substring("file:///android_asset/".length());
		InputStream in = getContext().getAssets().open(asset);
		String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		// Only the first inline script block is run. Adding 8, the length of "<script>", skips the
		// opening tag.
		String script = html.substring(html.indexOf("<script>") + 8, html.indexOf("</script>"));
		cx.evaluateString(scope, script, asset, 1, null);
	}
}
