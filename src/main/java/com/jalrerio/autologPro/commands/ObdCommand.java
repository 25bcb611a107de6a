package com.jalrerio.autologPro.commands;

/**
 *	Répesente une commande obd : elle peut se servir de fonctions de ObdBaseCommand ou alors les redéfinir
 */
public abstract class ObdCommand extends ObdBaseCommand {

	public ObdCommand(final String command) {
		super(command);
	}

	public ObdCommand(final ObdCommand other) {
		this(other.cmd);
	}

	/**
	 * Parses rawData as two-digit hex pairs, e.g. "41 0C" stored as "410C" gives [0x41, 0x0C] =
	 * [65, 12]; an odd trailing character is ignored.
	 */
	@Override
	protected void fillBuffer() {
		buffer.clear();
		// read string each two chars
		int begin = 0;
		int end = 2;
		int numval;
		String temp;
		while (end <= rawData.length()) {
			temp = "0x" + rawData.substring(begin, end);
			numval = Integer.decode(temp);
			buffer.add(numval);
			begin = end;
			end += 2;
		}
	}
}
