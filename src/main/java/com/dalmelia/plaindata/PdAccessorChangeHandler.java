/*
 * Callback receiving an accessor, a method and parallel branch and value arrays.
 */
package com.dalmelia.plaindata;

public interface PdAccessorChangeHandler {
	void handleChanges(PdAccessor accessor, PdAccessor.Method method, String[] branches, Object[] values);
}
