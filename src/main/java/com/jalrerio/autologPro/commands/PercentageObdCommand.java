/*
 * Turns the third byte of an OBD response into a percentage of 255, with one decimal place.
 */
package com.jalrerio.autologPro.commands;

/**
 * Represent commands which return percentage value.
 */
public abstract class PercentageObdCommand extends ObdCommand {

	public PercentageObdCommand(final String command) {
		super(command);
	}

	public PercentageObdCommand(final PercentageObdCommand other) {
		super(other);
	}

	@Override
	public String getFormattedResult() {
		String res = getResult();
		if (!"NODATA".equals(res)) {
			// Example: a byte of 128 gives 128×100/255 ≈ 50.2, shown as "50.2%".
			final float tempValue = (buffer2.get(2) * 100.0f) / 255.0f;
			res = String.format("%.1f%s", tempValue, "%");
		}
		return res;
	}

}
