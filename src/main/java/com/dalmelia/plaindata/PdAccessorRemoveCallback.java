/*
 * Callback receiving an accessor, child path, key and removed value.
 */
package com.dalmelia.plaindata;

public interface PdAccessorRemoveCallback {
	void removed(PdAccessor accessor, String childPath, String key, Object value);
}
