/*
 * Drives a named node in the web view's JavaScript through PdWebViewController. It starts and
 * stops the node, sets its inputs from JSON values or from accessor expressions, and wraps its
 * outputs as PdAccessor objects. state is set locally right after each command is queued, and
 * stays null until start or stop is first called.
 */
package com.dalmelia.plaindata;

import android.content.res.Configuration;
import android.util.Log;

import java.util.Locale;

import org.json.JSONObject;

public class PdNodeController {

	public static enum State {
		Undefined(1), Started(2), Stopped(4), Failed(8);

		private final int state;

		private State(int s) {
			this.state = s;
		}

		public int getState() {
			return state;
		}
	}

	protected static String TAG = PdNodeController.class.getName();

	protected PdWebViewController webViewController;
	protected String name;
	protected State state;
	protected JSONObject description;

	public PdNodeController(String name, JSONObject description,
			PdWebViewController webViewController) {
		this.name = name;
		this.description = description;
		this.webViewController = webViewController;
	}

	public String getName() {
		return name;
	}

	public State getState() {
		return state;
	}

	/**
	 * data.toString() is placed in JSON.parse, so it must yield JSON text, as a JSONObject does; a
	 * String is refused outright.
	 */
	public void setAccessor(String input, Object data) {
		if (data instanceof String) {
			throw new RuntimeException("use json object instead of string");
		}

		webViewController
				.executeJS("setInput('"
						+ this.name
						+ "','"
						+ PdAccessor.jsStringParam(input)
						+ "',"
						+ "JSON.parse('"
						+ PdAccessor.jsStringParam(data.toString())
						+ "'))", null);
	}

	public void setAccessor(String input, PdAccessor acc, String path) {
		// Passes the accessor's JS expression, plus the path when it is not null, rather than a
		// serialized value.
		webViewController.executeJS("setInput('" + this.name + "','" + PdAccessor.jsStringParam(input) + "',"
				+ acc.symbol + ((path == null) ? "" : path) + ")", null);
	}

	public PdAccessor getAccessor(String output) {
		// The output is addressed by a getInput expression that becomes the new accessor's symbol.
		String symbol = "getInput('" + this.name + "','" + PdAccessor.jsStringParam(output) + "')";

		return webViewController.addAccessor(symbol);
	}

	public void stop() {
		webViewController.executeJS("stopNode('" + name + "')", null);
		// Set as soon as the command is queued, not when the JS has run.
		state = State.Stopped;
	}

	public void start() {
		// The language code from the view's resource configuration locale, such as "en", is sent
		// as the node's second argument.
		Configuration config = webViewController.webView.getResources().getConfiguration();
		Locale locale = config.locale;

		webViewController.executeJS("startNode('" + name + "','"
				+ locale.getLanguage() + "')",
				new PdWebViewControllerExecutedJS() {
					@Override
					public void executedJS(Object value) {
						Log.d(TAG, "Hajooo " + value);
					}
				});
		state = State.Started;
	}

	public void setStateCallback(PdNodeControllerStateCallback callback) {

	}
}
