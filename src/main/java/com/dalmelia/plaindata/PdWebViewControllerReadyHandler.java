/*
 * Callback receiving the web view controller once it reports ready.
 */
package com.dalmelia.plaindata;

public interface PdWebViewControllerReadyHandler {
	void isReady(PdWebViewController webViewController);
}
