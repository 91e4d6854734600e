/*
 * Mutable holder for one contacts_details row, filled by CallerDatabase and passed back to
 * saveContact.
 */
package com.pa.caller.model;

public class ContactDetails {

	/**
	 * id starts at -1, which saveContact treats as a new row to insert; contactId defaults to 0.
	 */
	private int id=-1, contactId;
	private String customName,number;
	private boolean muted, nameCustomFlag;

	public void setContactId(int contactId) {
		this.contactId = contactId;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

	public boolean isMuted() {
		return muted;
	}

	public String getNumber() {
		return number;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	public void setNameCustomFlag(boolean nameCustomFlag) {
		this.nameCustomFlag = nameCustomFlag;
	}

	public String getCustomName() {
		return customName;
	}

	public int getContactId() {
		return contactId;
	}

	public boolean isNameCustomFlag() {
		return nameCustomFlag;
	}

	public int getId() {
		return id;
	}

	

}
