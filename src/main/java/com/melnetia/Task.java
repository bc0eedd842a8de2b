/*
 * Task built from split fields: field 0 is a numeric ID, field 1 the Zug and field 2 the message;
 * toString joins Zug and message.
 */
package com.melnetia;

public class Task {
	private String Zug;
	private String Message;
	private long ID;
	
	/**
	 * Needs at least three fields: fewer throw ArrayIndexOutOfBoundsException, and a non-numeric
	 * ID throws NumberFormatException.
	 */
	public Task(String[] args) {
		this.setZug(args[1]);
		this.setMessage(args[2]);
		this.setID(Long.parseLong(args[0]));
	}
	
	@Override
	public String toString()
	{
		return this.getZug() + ": " + this.getMessage();
	}

	public String getMessage() {
		return Message;
	}

	public void setMessage(String message) {
		Message = message;
	}

	public String getZug() {
		return Zug;
	}

	public void setZug(String zug) {
		Zug = zug;
	}

	public long getID() {
		return ID;
	}

	public void setID(long iD) {
		ID = iD;
	}
}
