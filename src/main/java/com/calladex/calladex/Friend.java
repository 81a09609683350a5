package com.calladex.calladex;

import java.io.Serializable;

/**
 * A user of the service that this user knows, found through the address book or a social
 * network. Saved with the friends map, so it is Serializable.
 */
public class Friend implements Serializable {
	private static final long serialVersionUID = 1L;

	private String userName;
	private String fullName;
	private String mail;
	private String uid;
	private String facebookId;
	private String twitterId;
	private String phoneNumber;
	private Integer id;
	// A friend is listed until the user removes it
	private boolean favorite = true;
	private boolean contact = false;

	public Friend(String sUserName, String sMail, String sUid) {
		userName = sUserName;
		mail = sMail;
		uid = sUid;
	}

	public String getUserName() {
		return userName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String sFullName) {
		fullName = sFullName;
	}

	public String getUid() {
		return uid;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String sFacebookId) {
		facebookId = sFacebookId;
	}

	public String getTwitterId() {
		return twitterId;
	}

	public void setTwitterId(String sTwitterId) {
		twitterId = sTwitterId;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean sFavorite) {
		favorite = sFavorite;
	}

	public boolean isContact() {
		return contact;
	}

	public void setContact(boolean sContact) {
		contact = sContact;
	}

	public void setPhoneNumber(String sPhoneNumber) {
		phoneNumber = sPhoneNumber;
	}

	public void setId(Integer sId) {
		id = sId;
	}

	/**
	 * The name shown for this friend: the full name, or the user name when there is none.
	 */
	@Override
	public String toString() {
		return (fullName != null) ? fullName : userName;
	}
}
