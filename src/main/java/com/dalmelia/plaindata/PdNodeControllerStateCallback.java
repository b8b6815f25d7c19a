/*
 * Declares no methods, so implementing it requires nothing at all.
 */
package com.dalmelia.plaindata;

public interface PdNodeControllerStateCallback {
}
