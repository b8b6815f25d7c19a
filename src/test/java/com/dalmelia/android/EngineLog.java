package com.dalmelia.android;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * What reached the native engine's stand-in, which logs each call under the tag "engine".
 */
public class EngineLog {
	public static List<String> calls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("engine"))
			calls.add(item.msg);
		return calls;
	}

	/** The latest call that reached the engine. */
	public static String last() {
		List<String> calls = calls();
		return calls.get(calls.size() - 1);
	}
}
