package com.jalrerio.autologPro.obd.enums;

/**
 * The four fuel trims of mode 01: the PID and the name the command reports.
 */
public enum FuelTrim {
	/**
	 * The PID goes into the request as two hex digits; the name is getName() of FuelTrimObdCommand
	 * and must differ from AvailableCommandNames.
	 */
	SHORT_TERM_BANK_1(0x06, "Short Term Fuel Trim Bank 1"),
	LONG_TERM_BANK_1(0x07, "Long Term Fuel Trim Bank 1"),
	SHORT_TERM_BANK_2(0x08, "Short Term Fuel Trim Bank 2"),
	LONG_TERM_BANK_2(0x09, "Long Term Fuel Trim Bank 2");

	private final int value;
	private final String bank;

	FuelTrim(int value, String bank) {
		this.value = value;
		this.bank = bank;
	}

	/** The PID, e.g. 0x07 for LONG_TERM_BANK_1. */
	public int getValue() {
		return value;
	}

	public String getBank() {
		return bank;
	}
}
