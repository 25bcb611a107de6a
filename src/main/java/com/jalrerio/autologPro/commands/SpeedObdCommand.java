package com.jalrerio.autologPro.commands;

import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;

/**
 * Vehicle speed, mode 01 PID 0x0D: A km/h.
 */
public class SpeedObdCommand extends ObdCommand {

	private int metricSpeed = -1;

	public SpeedObdCommand() {
		super("0x01,0x0D");
	}

	/** Speed in km/h, or -1 when there is no reply. */
	@Override
	public String getFormattedResult() {
		int i = dataIndex(0x0D, 1);
		// One byte, so 0 to 255 km/h; e.g. 41 0D 32 gives 50.
		metricSpeed = i < 0 ? -1 : buffer2.get(i);
		return String.format("%d%s", metricSpeed, "km/h");
	}

	/**
	 * Set only by getFormattedResult; -1 before its first call.
	 */
	public int getMetricSpeed() {
		return metricSpeed;
	}

	@Override
	public String getName() {
		return AvailableCommandNames.SPEED.getValue();
	}
}
