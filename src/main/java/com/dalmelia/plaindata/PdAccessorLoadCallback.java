/*
 * Callback receiving an accessor, a child path and the loaded value.
 */
package com.dalmelia.plaindata;

public interface PdAccessorLoadCallback {
	void loaded(PdAccessor accessor, String childPath, Object value);
}
