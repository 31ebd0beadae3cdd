/*
 * Process-wide singleton holding the profile list, which the login screen clears before each
 * sign-in. It also holds a playback profile number that starts at 1.
 */
package com.drarano.Mydlink_View_NVR;

import com.drarano.Mydlink_View_NVR.model.Device;

import java.util.ArrayList;

public class Core {
	private static final Core _instance = new Core();
	private ArrayList<Profile> _profiles = new ArrayList<Profile>();

	private int _playbackProfile = 0;

	private Core() {
		_playbackProfile = 1;
	};

	public static Core getCoreInstance() {
		return _instance;
	}

	public ArrayList<Profile> getProfiles() {
		return _profiles;
	}

	public Profile getProfileAt(int i) {
		return _profiles.get(i);
	}

	public void addProfile(Profile profile) {
		_profiles.add(profile);
	}

	/**
	 * Destroys the profile's Device before dropping it from the list. The item must be a Device,
	 * or the cast throws ClassCastException.
	 */
	public void removeProfile(Profile profile) {
		Device device = (Device) profile.getItem();
		device.destroy();
		_profiles.remove(profile);
	}

	public int getPlaybackProfile() {
		return _playbackProfile;
	}

	public void setPlaybackProfile(int profile) {
		_playbackProfile = profile;
	}
}
