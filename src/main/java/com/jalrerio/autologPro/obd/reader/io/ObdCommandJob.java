/*
 * Holds one command together with its run state; the command is fixed when the job is made, and
 * only the state changes.
 */
package com.jalrerio.autologPro.obd.reader.io;

import com.jalrerio.autologPro.commands.ObdBaseCommand;

/**
 * One queued command and where it is in its run.
 */
public class ObdCommandJob {

	public enum ObdCommandJobState {
		NEW, RUNNING, FINISHED, EXECUTION_ERROR
	}

	private final ObdBaseCommand command;
	/**
	 * Every job starts NEW; setState accepts any value in any order.
	 */
	private ObdCommandJobState state = ObdCommandJobState.NEW;

	public ObdCommandJob(ObdBaseCommand command) {
		this.command = command;
	}

	public ObdBaseCommand getCommand() {
		return command;
	}

	public ObdCommandJobState getState() {
		return state;
	}

	public void setState(ObdCommandJobState state) {
		this.state = state;
	}
}
