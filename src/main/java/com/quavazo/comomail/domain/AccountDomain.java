/*
 * Carries one stored eBay account between storage and screens: its user name, token, an int active
 * flag, and the last-update and expiration texts, each held in a plain field with accessors.
 */
package com.quavazo.comomail.domain;

/**
 * An eBay account with its token. isActive is stored as 1 or 0.
 */
public class AccountDomain extends AbstractDomain {

	private static final long serialVersionUID = 1L;

	private String userName;
	private String token;
	private int isActive;
	private String lastUpdate;
	/**
	 * Kept as text; AccountTest expects either a formatted day, month and year or the word Expired
	 * here.
	 */
	private String expirationTime;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getIsActive() {
		return isActive;
	}

	/**
	 * Only exactly 1 counts as active, so any other stored number, such as 2, reads as inactive.
	 */
	public boolean isActive() {
		return isActive == 1;
	}

	public void setActive() {
		this.isActive = 1;
	}

	public void setNoActive() {
		this.isActive = 0;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public String getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(String expirationTime) {
		this.expirationTime = expirationTime;
	}

}
