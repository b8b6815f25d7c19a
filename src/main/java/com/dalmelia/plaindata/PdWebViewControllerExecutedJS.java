/*
 * Callback receiving the value produced by executing JavaScript.
 */
package com.dalmelia.plaindata;

public interface PdWebViewControllerExecutedJS {
	void executedJS(Object value);
}
