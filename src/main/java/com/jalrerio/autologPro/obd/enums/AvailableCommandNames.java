package com.jalrerio.autologPro.obd.enums;

/**
 * Names the commands report through getName(); MyService dispatches on them, so each is distinct
 * (and distinct from the FuelTrim banks).
 */
public enum AvailableCommandNames {
	/**
	 * Changing a text changes the name the command reports, so every place matching on it must
	 * change too; the constant name itself is not reported.
	 */
	AMBIENT_AIR_TEMP("Ambient Air Temperature"),
	BATTERY_VOLTAGE("Control Module Voltage"),
	DIST_CODE("Distance Since Codes Cleared"),
	DTC_NUMBER("Diagnostic Trouble Codes"),
	DTC_VALUE("Diagnostic Trouble Code Value"),
	EGR("Commanded EGR"),
	EGRE("EGR Error"),
	ENGINE_COOLANT_TEMP("Engine Coolant Temperature"),
	ENGINE_LOAD("Engine Load"),
	ENGINE_RPM("Engine RPM"),
	EQUIV_RATIO("Command Equivalence Ratio"),
	FUEL_STATUS("Fuel System Status"),
	FUEL_TYPE("Fuel Type"),
	MAF("Mass Air Flow"),
	MAP("Intake Manifold Pressure"),
	SPEED("Vehicle Speed"),
	TIME_CODE("Time Since Codes Cleared"),
	TIMING_ADVANCE("Timing Advance"),
	TROUBLE_CODES("Trouble Codes");

	private final String value;

	AvailableCommandNames(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
