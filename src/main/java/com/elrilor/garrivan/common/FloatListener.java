/*
 * Receives each interpolated float value from a FloatAction step.
 */
package com.elrilor.garrivan.common;

public interface FloatListener {
	void onValue(float value);
}
