/*
 * Result callback for one device-list request, delivered after the service has added the new
 * profiles to Core.
 */
package com.drarano.Mydlink_View_NVR.service;

/**
 * Told once per RequestDeviceListService.getDeviceList, on the main thread.
 */
public interface IRequestDeviceListServiceListener {
	// id is the string resource of msg
	void onError(int id, String msg);

	/**
	 * Called when the request succeeds.
	 */
	void onFinishe();
}
