/*
 * Extends Device with push-notification flags, hardware, firmware and agent version strings, a
 * first-tap flag and a features string. All of these are plain fields with getters and setters,
 * with no checks or conversion.
 */
package com.drarano.mydlink.entity;

public class AdvancedDevice extends Device {
	private static String TAG = "AdvancedDevice";
	
	private boolean selectedOpenPush;
	private boolean openedPush;

	private String	_hw_ver;
	private	String _fw_ver;
	private	String _agent_ver;
	private boolean _first_tap;
	
	/**
	 * Kept as one unparsed string; any splitting or interpretation is left to callers.
	 */
	private String features;
	
	public boolean isOpenedPush() {
		return openedPush;
	}
	public void setOpenedPush(boolean openedPush) {
		this.openedPush = openedPush;
	}
	public boolean isSelectedOpenPush() {
		return selectedOpenPush;
	}
	public void setSelectedOpenPush(boolean selectedOpenPush) {
		this.selectedOpenPush = selectedOpenPush;
	}
	
	public boolean is_first_tap() {
		return _first_tap;
	}
	public void set_first_tap(boolean _first_tap) {
		this._first_tap = _first_tap;
	}
	public String get_hw_ver() {
		return _hw_ver;
	}
	public void set_hw_ver(String _hw_ver) {
		this._hw_ver = _hw_ver;
	}
	public String get_fw_ver() {
		return _fw_ver;
	}
	public void set_fw_ver(String _fw_ver) {
		this._fw_ver = _fw_ver;
	}
	public String get_agent_ver() {
		return _agent_ver;
	}
	public void set_agent_ver(String _agent_ver) {
		this._agent_ver = _agent_ver;
	}

	public String getFeatures() {
		return features;
	}
	public void setFeatures(String features) {
		this.features = features;
	}
}
