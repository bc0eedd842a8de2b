package com.melnetia;

/**
 * One log entry, built from the ';' fields of a Log message in this order: [0] ID, [1] Unix time
 * in seconds, [2] icon 1, [3] icon 2, [4] text. Icons are 1-based positions in the log icon
 * strip, 0 for none. Any further fields belong to the text, which may itself hold ';'.
 */
public class LogPart {
	private long ID;
	private long Unixtime;
	private int Icon1;
	private int Icon2;
	private String Message;

	public LogPart(String[] args) {
		ID = Long.parseLong(args[0]);
		Unixtime = Long.parseLong(args[1]);
		Icon1 = Integer.parseInt(args[2]);
		Icon2 = Integer.parseInt(args[3]);
		Message = String.join(";", java.util.Arrays.copyOfRange(args, 4, args.length));
	}

	/** The text, so that the log's filter finds entries by it. */
	@Override
	public String toString() {
		return Message;
	}

	public long getID() {
		return ID;
	}

	public long getUnixtime() {
		return Unixtime;
	}

	public int getIcon1() {
		return Icon1;
	}

	public int getIcon2() {
		return Icon2;
	}

	public String getMessage() {
		return Message;
	}
}
