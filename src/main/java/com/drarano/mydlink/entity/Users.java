/*
 * Keeps one shared user object that holds the API site, account and region strings.
 */
package com.drarano.mydlink.entity;

public class Users {
	private static Users _instance;
	private String _apiSite;
	
	private String _account;
	private String _region;

	
	
	/**
	 * The first call creates the instance and every later call returns the same one, so values set
	 * through it are seen by all callers.
	 */
	public static Users getCurrentUser(){
		if (_instance == null){
			_instance = new Users();
		}
		
		return _instance;
	}
	
	public void setEmailVerified(boolean val)
	{
	} 
	
	public void setUserAccessToken(String val)
	{
	}
	public void setAccountExpired(boolean expried) { ; }
	public void setRedirectAddr(String addr) { ; }

	public String getApiSite()
	{
		return _apiSite;
	}
	
	public void setApiSite(String val)
	{
		this._apiSite = val;
	}
	
	public String getAccount()
	{
		return this._account;
	}

	public void setAccount(String val)
	{
		this._account = val;
	}	
	
	public boolean isEmailSended()
	{
		return true;
	}
	
	public boolean isEmailVerified()
	{
		return true;
	}
	
	public String getRegion()
	{
		return this._region;
	}
	
	public void setRegion(String val)
	{
		this._region = val;
	}
}
