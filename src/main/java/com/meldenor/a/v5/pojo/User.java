/*
 * Mutable holder for one account's profile fields, login-type flags and two integer balances,
 * together with the Android Context and UUID given at construction. Fields are package-private, so
 * code in the same package can read or change them without the accessors. Setters overwrite
 * without checks.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;

public class User {

	String userId;
	String userName;
	String displayName;
	String password;
	String email;
	boolean tcAgreed;

	/**
	 * Counter kept apart from cashBalance. It is not set in the constructor, so it starts at
	 * Java's default of 0.
	 */
	int shells;

    public int getShells() {
        return shells;
    }

    public void setShells(int shells) {
        this.shells = shells;
    }

    Context context;
    String UUID;

	boolean facebookUser;
	boolean guestUser;

	int cashBalance;


	/**
	 * Only context and UUID come from arguments. userId, names, password and email stay null and
	 * tcAgreed stays false until their setters run.
	 */
	public User(Context c, String UUID){
		context = c;
		this.UUID = UUID;
		
		facebookUser = false;
		guestUser = false;
		cashBalance = 0;
		
	}

	

	public boolean isFacebookUser() {
		return facebookUser;
	}
	public void setFacebookUser(boolean facebookUser) {
		this.facebookUser = facebookUser;
	}

	public boolean isGuestUser() {
		return guestUser;
	}

	public void setGuestUser(boolean guestUser) {
		this.guestUser = guestUser;
	}

	public int getCashBalance() {
		return cashBalance;
	}

	public void setCashBalance(int cashBalance) {
		this.cashBalance = cashBalance;
	}

	
	
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public boolean isTcAgreed() {
		return tcAgreed;
	}
	public void setTcAgreed(boolean tcAgreed) {
		this.tcAgreed = tcAgreed;
	}
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public String getUUID() {
		return UUID;
	}
	/**
	 * The parameter name differs from the field, so the assignment needs no this qualifier.
	 */
	public void setUUID(String uUID) {
		UUID = uUID;
	}
	
	 
	
	
}
