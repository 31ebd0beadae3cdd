/*
 * Serializable holder pairing an item with the DeviceConnector created from it when the item is a
 * Device. The item is transient and is not serialized with the profile.
 */
package com.drarano.Mydlink_View_NVR;

import com.drarano.Mydlink_View_NVR.model.Device;
import com.drarano.Mydlink_View_NVR.model.DeviceConnector;

import java.io.Serializable;

public class Profile implements Serializable {
	private static final long serialVersionUID = 1L;

	private transient Object _item = null;
	DeviceConnector _connector = null;

	public Object getItem() {
		return _item;
	}

	/**
	 * Replaces the item and always drops the previous connector. Returns true only when a Device
	 * produced a non-null connector.
	 */
	public boolean setItem(Object item) {

		_item = item;

		_connector = null;

		if (_item instanceof Device) {
			Device dev = (Device) _item;
			_connector = dev.createConnector(this);
		}

		return _connector != null;
	}

	@Override
	public String toString() {
		// the mydlink number of a device, else whatever the item says of itself ("null" before setItem)
		return _item instanceof Device ? "" + ((Device) _item).getMydlinkno() : String.valueOf(_item);
	}

}
