/*
 * Reads Robolectric's ShadowLog messages for one tag in logged order, so tests compare engine
 * calls as plain strings.
 */
package com.dalmelia.android;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * What reached the native engine's stand-in, which logs each call under the tag "engine", or what
 * was logged under another tag.
 */
public class EngineLog {
	public static List<String> calls() {
		return calls("engine");
	}

	public static List<String> calls(String tag) {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			calls.add(item.msg);
		return calls;
	}

	/** The latest call that reached the engine. */
	public static String last() {
		return last("engine");
	}

	/** The latest message logged under the tag. */
	public static String last(String tag) {
		List<String> calls = calls(tag);
		// Throws IndexOutOfBoundsException when nothing was logged under the tag.
		return calls.get(calls.size() - 1);
	}
}
