package com.jalrerio.autologPro.commands;

import java.io.InputStream;
import java.util.ArrayList;

import draronex.com.Commbox;
import draronex.com.DataArray;
import draronex.com.Frame;

/**
 * Base of every OBD command: run() sends cmd (a "0x01,0x0C" style byte list) through Commbox and
 * keeps the unpacked reply (e.g. 41 0C 1A F8) in buffer2 and as hex text in rawData.
 */
public abstract class ObdBaseCommand {

	/** SF_PACK | RF_UNPACK | RF_AUTO: pack the request, strip bus headers from the reply. */
	private static final int MODULE_NO = 0x18FF;

	protected String cmd;
	protected ArrayList<Integer> buffer = new ArrayList<Integer>();
	/** Reply as hex pairs without separators, e.g. "410C1AF8", or "NODATA"; null before the first run. */
	protected String rawData = null;
	/** Reply bytes after unpack; empty when nothing came back. */
	protected DataArray buffer2 = new DataArray();

	public ObdBaseCommand(String command) {
		this.cmd = command;
	}

	/**
	 * Sends the request and stores the reply. in and previousResult are not used: Commbox owns the
	 * socket. No answer or a failed exchange gives "NODATA" and an empty buffer2.
	 */
	public void run(InputStream in, String previousResult) throws InterruptedException {
		// Locked on the class, not the instance: every command goes through the one Commbox link,
		// so only one exchange may run at a time across all commands.
		synchronized (ObdBaseCommand.class) {
			Frame frame = new Frame();
			DataArray reply = new DataArray();
			// Only a result of 1 is read; any other leaves reply empty and ends as "NODATA".
			if (Commbox.sendReceive(MODULE_NO, new DataArray(cmd), frame) == 1) {
				// The reply can span several frames; their bytes are joined in frame order, so
				// dataIndex scans all of them as one array.
				for (int i = 0; i < frame.count(); i++) {
					DataArray part = frame.get(i);
					for (int j = 0; j < part.length(); j++) {
						reply.add(part.get(j));
					}
				}
			}
			// A new array every run, so bytes of an earlier reply never remain in buffer2.
			buffer2 = reply;
			if (reply.length() == 0) {
				rawData = "NODATA";
				buffer.clear();
			} else {
				rawData = reply.binaryToString().replace(" ", "");
				fillBuffer();
			}
		}
	}

	/**
	 * Index in buffer2 of the first data byte after the header "41 pid" with at least count data
	 * bytes after it, or -1 when there is no such reply.
	 */
	protected int dataIndex(int pid, int count) {
		// The bound keeps "41 pid" plus count bytes inside the array: for 41 0C 1A F8 (length 4)
		// and count 2, only i = 0 is tried and 2 is returned.
		for (int i = 0; i + 1 + count < buffer2.length(); i++) {
			if (buffer2.get(i) == 0x41 && buffer2.get(i + 1) == pid) {
				return i + 2;
			}
		}
		return -1;
	}

	protected abstract void fillBuffer();

	public String getResult() {
		return rawData;
	}

	public abstract String getFormattedResult();

	public abstract String getName();
}
