/*
 * Reads and changes a data tree that lives in JavaScript inside a web view, by building JS
 * expression strings and sending them to PdWebViewController.executeJS. Each accessor's symbol is
 * a JS expression for its node, and every call appends a childPath to it. Values going out are
 * framed in a one-element JSON array and parsed on the JS side. Change listeners get a
 * per-instance id that is embedded in the JS callback and used as the key in changeListeners.
 */
package com.dalmelia.plaindata;

import android.util.Log;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;

public class PdAccessor {
	protected static final String TAG = PdAccessor.class.getName();

	/**
	 * fromString maps "update", "remove" and "insert" to their constants and anything else,
	 * including null, to Undefined; the states are distinct bits 1, 2, 4 and 8.
	 */
	public static enum Method {
		Undefined(1), Insert(2), Update(4), Remove(8);

		private final int state;

		private Method(int s) {
			this.state = s;
		}

		public static Method fromString(String val) {
			return ("update".equals(val)) ? Update : (("remove".equals(val)) ? Remove
					: (("insert".equals(val)) ? Insert : Undefined));
		}

		public int getState() {
			return state;
		}
	}

	/**
	 * Held weakly, so the controller must still be alive whenever a method here calls get().
	 */
	protected WeakReference<PdWebViewController> weakWebViewController;
	protected WebView webView;

	/**
	 * A JS expression such as getInput('n','out'); childPath is joined directly after it, so it
	 * must be valid JS continuing that expression, e.g. ".items".
	 */
	protected String symbol;

	protected int onChangeListenerIdCount = 0;
	protected Hashtable<String, PdAccessorChangeHandler> changeListeners;

	protected static int instanceIdCount = 0;
	protected String instanceId;

	protected PdAccessor(PdWebViewController w) {
		this.onChangeListenerIdCount = 0;
		this.changeListeners = new Hashtable<String, PdAccessorChangeHandler>();

		// The counter is static, so ids are unique across all accessors: acs_0, acs_1 and so on.
		this.instanceId = "acs_" + PdAccessor.instanceIdCount++;

		this.weakWebViewController = new WeakReference<PdWebViewController>(w);

		this.webView = w.webView;
	}

	public void load(final String childPath, final PdAccessorLoadCallback callback) {
		final PdAccessor accessor = this;

		StringBuilder item = new StringBuilder();
		// The brackets wrap the result in an array, so it arrives as a JSONArray; the callback
		// gets element 0 and is skipped when the array is empty.
		item.append("[").append(this.symbol).append(childPath).append("]");

		weakWebViewController.get().executeJS(item.toString(), new PdWebViewControllerExecutedJS() {
			@Override
			public void executedJS(Object value) {
				JSONArray framedValue = (JSONArray) value;

				if (framedValue.length() > 0 && callback != null)
					try {
						callback.loaded(accessor, childPath, framedValue.get(0));
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage(), e);
					}
			}
		});
	}

	/**
	 * Backslashes are escaped before quotes; the reverse order would double the backslash added
	 * for each quote. Example: a'b\c becomes a\'b\\c.
	 */
	public static String jsStringParam(String data) {
		return data.replace("\\", "\\\\").replace("'", "\\'");
	}

	public void store(final String childPath, Object obj) {
		StringBuilder item = new StringBuilder();

		// Framing lets any value, even a bare number or string, serialize as valid JSON, e.g. 5
		// becomes "[5]", and JSON.parse(...)[0] unwraps it in JS.
		JSONArray framedValue = new JSONArray();
		framedValue.put(obj);

		item.append("plaindata.store(").append(this.symbol).append(childPath).append(",JSON.parse('")
				.append(jsStringParam(framedValue.toString())).append("')[0])");

		weakWebViewController.get().executeJS(item.toString(), null);
	}

	public void store(final String childPath, final String key, Object obj) {
		StringBuilder item = new StringBuilder();

		JSONArray framedValue = new JSONArray();
		framedValue.put(obj);

		item.append("plaindata.store(").append(this.symbol).append(childPath).append(",'").append(jsStringParam(key))
				.append("',JSON.parse('").append(jsStringParam(framedValue.toString())).append("')[0])");

		weakWebViewController.get().executeJS(item.toString(), null);
	}

	public void insert(final String childPath, final String key, Object obj) {
		StringBuilder item = new StringBuilder();

		JSONArray framedValue = new JSONArray();
		framedValue.put(obj);

		item.append("plaindata.insert(").append(this.symbol).append(childPath).append(",'").append(jsStringParam(key))
				.append("',JSON.parse('").append(jsStringParam(framedValue.toString())).append("')[0])");

		weakWebViewController.get().executeJS(item.toString(), null);
	}

	public void remove(final String childPath, final String key, final PdAccessorRemoveCallback callback) {
		final PdAccessor accessor = this;

		StringBuilder item = new StringBuilder();

		item.append("plaindata.remove(").append(this.symbol).append(childPath).append(",'").append(jsStringParam(key))
				.append("')");

		weakWebViewController.get().executeJS(item.toString(), new PdWebViewControllerExecutedJS() {
			@Override
			public void executedJS(Object value) {
				if (callback != null)
					callback.removed(accessor, childPath, key, value);
			}
		});
	}

	public void onChange(final String childPath, final PdAccessorChangeHandler changeHandler) {
		final String onChangeListenerID = "lst_" + onChangeListenerIdCount++;

		StringBuilder item = new StringBuilder();

		// The JS handler passes this accessor's instanceId and the new listener id back through
		// plaindataCallback.onChange along with method, branches and removed.
		item.append("plaindata.onChange(").append(this.symbol).append(childPath).append(",")
				.append("function(method, branches, removed){plaindataCallback.onChange('").append(this.instanceId)
				.append("','").append(onChangeListenerID)
				.append("',method, branches, removed)})");

		weakWebViewController.get().executeJS(item.toString(), null);

		// The handler is stored under the same id that was embedded in the JS, so the callback can
		// be routed to it.
		changeListeners.put(onChangeListenerID, changeHandler);
	}

	protected String getInstanceId() {
		return instanceId;
	}

}
