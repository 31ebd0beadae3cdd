/*
 * Writes the current frame of each listed channel to a JPEG file on a background thread, then, on
 * the UI thread, can hand the files to any app that accepts several JPEGs. The constructor copies
 * the channel list, doInBackground takes and compresses the snapshots, and onPostExecute builds
 * the send intent from the files that were written. Files stay in the folder whether or not they
 * are sent.
 */
package com.drarano.Mydlink_View_NVR.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.drarano.Mydlink_View_NVR.model.Channel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Saves the last frame of every channel as a JPEG under <external storage>/NVRSnapshot, named
 * CH<number>_<time>.jpg; with sendMail it then starts a mail intent with the files attached.
 * Channels without a frame are skipped.
 */
public class PhotoEmailTask extends AsyncTask<Void, Void, ArrayList<File>> {
	private static final String TAG = "PhotoEmailTask";
	public static final String FOLDER = "NVRSnapshot";

	private final List<Channel> _channels;
	private final boolean _sendMail;
	private final Context _context;

	public PhotoEmailTask(List<Channel> channels, boolean sendMail, Context context) {
		// The background thread walks its own copy, so later changes to the caller's list do not
		// affect this run.
		_channels = new ArrayList<Channel>(channels);
		_sendMail = sendMail;
		_context = context;
	}

	@Override
	protected ArrayList<File> doInBackground(Void... params) {
		ArrayList<File> files = new ArrayList<File>();
		File dir = new File(Environment.getExternalStorageDirectory(), FOLDER);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.e(TAG, "cannot create " + dir);
			return files;
		}
		// One timestamp for the whole run, to the second, so every file from one run shares it; a
		// second run in the same second overwrites those names.
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		for (int i = 0; i < _channels.size(); i++) {
			Bitmap frame = _channels.get(i).snapshot();
			if (frame == null)
				continue;
			// The number is the channel's 1-based position in the list: the third channel gives
			// CH3.
			File file = new File(dir, "CH" + (i + 1) + "_" + time + ".jpg");
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				// A failed compress leaves the file on disk but keeps it out of the returned list,
				// so it is never attached.
				if (frame.compress(Bitmap.CompressFormat.JPEG, 90, out))
					files.add(file);
			} catch (IOException e) {
				Log.e(TAG, "cannot write " + file, e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return files;
	}

	@Override
	protected void onPostExecute(ArrayList<File> files) {
		// Runs on the UI thread; nothing is started when mail is off or no file was written.
		if (!_sendMail || files.isEmpty())
			return;
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File file : files)
			uris.add(Uri.fromFile(file));
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/jpeg");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		if (!(_context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			_context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no mail app", e);
		}
	}
}
