/*
 * Callback that detach calls with the Action being unbound.
 */
package com.elrilor.garrivan.common;

public interface ActionListener {
	void onAction(Action action);
}
