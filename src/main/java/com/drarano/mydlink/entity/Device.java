/*
 * Holds what is known about one device as plain mutable fields: name, model, password, capability
 * and info bitmasks, local and UPnP addresses and ports, online state, port arrays, temporary
 * credentials and two SystemConfig slots. Most accessors only store or return a value.
 * getInfoMaskString formats the info mask as text, and getDeviceInfo fills defaults into its
 * stored array as it reads it.
 */
package com.drarano.mydlink.entity;

import com.drarano.mydlink.util.SystemConfig;

public class Device {
	
	
	private	String deviceName;
	private	String deviceModel;
	private	String devicePassword;
	
	private	int capabilities;
	private	int mydlinkno;
	
	private String mInterface;
	private String localIP;
	private int localPort;
	private String mac;
	
	private String upnpIP;
	private int upnpPort;
	
	private String site;

	private boolean online;

	private String rip;

	private String tempAccount;
	private String tempPassword;

	private int[] shareport;

	private String lastAccessTime;
	private int index;

	private int upplay;
	private int upview;
	private int servcType = 1;	//default 1
	
	private int infoMask;
	public void setIndex(int i){
		index = i;
	}

	public int getIndex(){
		return index;
	}
	public void setLastAccessTime(String time){
		lastAccessTime = time;
	}
	
	//accessTime
	public String getLastAccessTime(){
		return lastAccessTime;
	}
	

	private	int[] liveView;
	
	private	int[] spc;

	/**
	 * Stores the caller's array itself, not a copy, as do setLiveView, setSpc and setDeviceInfo,
	 * so later changes to that array change this device.
	 */
	public void setSharePort(int[] port){
		shareport = port;
	}

	public int[] getSharePort(){
		return shareport;
	}

	public void setRip(String i){
		rip = i;
	}

	public String getRip() {
		return rip;
	}
	
	public void setUpview(int i){
		upview = i;
	}

	public int getUpview(){
		return upview;
	}

	public void setUpplay(int i){
		upplay = i;
	}

	public int getUpplay(){
		return upplay;
	}
	
	public void setServcType( int i ) {
		servcType = i;
	}
	
	public int getServcType() {
		return servcType;
	}

	// hex form of the info mask, left-padded with zeros to three digits
	public String getInfoMaskString() {
		// Hex digits are uppercased before padding. For example, infoMask 10 gives "A" and then
		// "00A", 0x2F gives "02F", and 0x1F3 stays "1F3". Values above 0xFFF keep all their
		// digits, and a negative mask gives eight digits, such as "FFFFFFFF" for -1.
		String infoMaskString = Integer.toHexString( infoMask ).toUpperCase();

		if (infoMaskString.length() == 1)
		{
			infoMaskString = '0' + infoMaskString;
			infoMaskString = '0' + infoMaskString;
		}
		else if (infoMaskString.length() == 2)
		{
			infoMaskString = '0' + infoMaskString;
		}

		return infoMaskString;
	}
	
	public void setInfoMask( int infoMask ) {
		this.infoMask = infoMask;
	}

	public int getInfoMask() {
		return infoMask;
	}
	
	public String getDeviceModel(){
		return deviceModel;
	}
	
	public void setDeviceModel(String string){
		deviceModel = string;
	}
	
	public int getCap() {
		return capabilities;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getDevicePassword() {
		return devicePassword;
	}

	public String getInterface() {
		return mInterface;
	}

	public String getLocalIP() {
		return localIP;
	}

	public int getLocalPort() {
		return localPort;
	}

	public String getMac() {
		return mac;
	}

	public int getMydlinkno() {
		return mydlinkno;
	}

	public boolean getOnline() {
		return online;
	}

	public String getSite() {
		return site;
	}

	public String getUpnpIP() {
		return upnpIP;
	}

	public int getUpnpPort() {
		return upnpPort;
	}
	private String[] deviceInfo;

	/**
	 * Creates a four-slot array on first use and writes a default into any null or empty slot:
	 * "80" for slots 0 and 2, "443" for slots 1 and 3. The defaults go into the stored array, so
	 * an array passed to setDeviceInfo is changed as well. Such an array needs at least four
	 * slots, or this method throws ArrayIndexOutOfBoundsException.
	 */
	public String[] getDeviceInfo() {
		if (deviceInfo == null) {
			deviceInfo = new String[4];
		}		
		if (deviceInfo[0] == null || deviceInfo[0].equals("")) {
			deviceInfo[0] = "80";
		}		
		if (deviceInfo[1] == null || deviceInfo[1].equals("")) {
			deviceInfo[1] = "443";
		}		
		if (deviceInfo[2] == null || deviceInfo[2].equals("")) {
			deviceInfo[2] = "80";
		}		
		if (deviceInfo[3] == null || deviceInfo[3].equals("")) {
			deviceInfo[3] = "443";
		}
		return deviceInfo;
	}
	
	public void setCap(int i) {
		capabilities = i;
	}

	public void setDeviceName(String s) {
		deviceName = s;
	}

	public void setDevicePassword(String s) {
		devicePassword = s;
	}

	public void setInterface(String i) {
		mInterface = i;
	}

	public void setLocalIP(String i) {
		localIP = i;
	}

	public void setLocalPort(int p) {
		localPort = p;
	}

	public void setMac(String m) {
		mac = m;
	}
	
	public String getTempAccount(){
		return tempAccount;
	}
	
	public String getTempPassword(){
		return tempPassword;
	}

	public void setMydlinkno(int i) {
		mydlinkno = i;
	}

	/**
	 * Unboxes the Boolean, so passing null throws NullPointerException.
	 */
	public void setOnline(Boolean b) {
		online = b;
	}

	public void setSite(String s) {
		site = s;
	}

	public void setUpnpIP(String s) {
		upnpIP = s;
	}

	public void setUpnpPort(int p) {
		upnpPort = p;
	}

	public void setDeviceInfo(String[] s) {
		deviceInfo = s;
	}
	
	/**
	 * Has exactly two slots, so setSystemConfig and getSystemConfig accept only index 0 or 1 and
	 * throw ArrayIndexOutOfBoundsException otherwise. A slot that was never set reads back as
	 * null.
	 */
	private SystemConfig[] systemConfigs= new SystemConfig[2];
						   
	public void setSystemConfig(SystemConfig sc, int i){
		systemConfigs[i] = sc;
	}
		
	public SystemConfig getSystemConfig(int i){
		return systemConfigs[i];		
	}
	
	public int getSystemConfigSize(){
		return systemConfigs.length;
	}
	
	public void setTempAccount(String t){
		tempAccount = t;
	}
	
	public void setTempPassword(String t){
		tempPassword = t;
	}


	//get and set liveView
	public int[] getLiveView(){
		return liveView;
	}
	
	public void setLiveView(int[] _liveView){
		this.liveView = _liveView;
	}
	
	public int[] getSpc(){
		return spc;
	}
	
	public void setSpc(int[] _spc){
		this.spc = _spc;
	}
}
