package com.jalrerio.autologPro.commands;

/**
 * Provides a value in imperial units.
 */
public interface SystemOfUnits {
	/**
	 * Returns the value converted to imperial units.
	 */
	float getImperialUnit();
}
