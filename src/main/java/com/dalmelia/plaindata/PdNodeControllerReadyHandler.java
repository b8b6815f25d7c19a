/*
 * Callback receiving a web view controller together with a node controller.
 */
package com.dalmelia.plaindata;

public interface PdNodeControllerReadyHandler {
	void isReady(PdWebViewController webViewController, PdNodeController nodeController);
}
