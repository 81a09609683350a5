/*
 * A serializable record of one contact: name, id, phone number, a friend flag, and a list of email
 * addresses that starts with at most one entry and grows through addEmail.
 */
package com.calladex.calladex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Contact implements Serializable {
	
	private String fullName = null;
	/**
	 * Boxed, so setId(null) makes getId() throw NullPointerException when unboxing.
	 */
	private Integer id = null;
	private List<String> emails = null;
	private String phoneNumber = null;
	private boolean isFriend = false;
	
	
	public Contact(int sId, String sFullName, String sEmail, String sPhoneNumber, boolean isFriend)
	{
		this.fullName = sFullName;
		this.id = sId;
		this.emails = new ArrayList<String>();
		// A null email leaves the list empty instead of holding a null entry.
		if(sEmail != null)			this.emails.add(sEmail);	        			    
		this.phoneNumber = sPhoneNumber;
		this.isFriend = isFriend;
	}
	
	public Contact(int sId, String sFullName)
	{
		this(sId, sFullName, null, null, false);
	}
	
	public String getFullName()
	{
		return fullName;
	}
	
	public  int  getId()
	{
		return id;
	}
	
	public List<String> getEmails()
	{
		// Returns the internal list itself, so changes made by callers change this contact.
		return emails;
	}
	
	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public void setFullName(String sName) {
		fullName = sName;
	}

	public void setId(Integer sId) {
		id = sId;
	}

	public void setPhoneNumber(String sPhoneNumber) {
		phoneNumber = sPhoneNumber;
	}
	
	public void addEmail(String email) {
		// Adds without checking for null or duplicates.
		emails.add(email);
	}
	
	public void setIsFriend(Boolean sIsFriend) {
		// Unboxing a null Boolean throws NullPointerException.
		isFriend = sIsFriend;
	}
	
	public boolean getIsFriend() {
		return isFriend;
	}

	
	
}
