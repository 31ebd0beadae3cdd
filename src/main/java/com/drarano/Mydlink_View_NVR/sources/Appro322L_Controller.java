/*
 * Queries a networked video device over HTTP for each channel's pan/tilt/zoom and audio
 * capabilities, caches them, and sends PTZ movement and home commands. Results are kept in arrays
 * indexed by channel number, with a check flag per channel. The lazy getters run isSupportPTZ or
 * checkAudioEncodeType only while that flag is unset. ptz_pan_zoom and ptz_Home go through
 * checkPTZAvailable first, so the cache is filled before ptzStepCommand reads it. The stream
 * lifecycle methods inherited from StreamSource do nothing here.
 */
package com.drarano.Mydlink_View_NVR.sources;

import com.drarano.Mydlink_View_NVR.model.StreamSource;

import java.util.concurrent.ExecutionException;

public class Appro322L_Controller extends StreamSource
{
	
	
	/**
	 * Values a caller passes as the direction argument of ptzStepCommand; ptzStepCommand itself
	 * sends 0 or 11 as the stop direction.
	 */
	public final int DIRECTION_UP = 1;
	public final int DIRECTION_UPRIGHT = 2;
	public final int DIRECTION_RIGHT = 3;
	public final int DIRECTION_DOWNRIGHT = 4;
	public final int DIRECTION_DOWN = 5;
	public final int DIRECTION_DOWNLeft = 6;
	public final int DIRECTION_LEFT = 7;
	public final int DIRECTION_UPLEFT = 8;
	public final int DIRECTION_ZOOMIN = 9;
	public final int DIRECTION_ZOOMOUT = 10;
	

	/**
	 * Each array is indexed by channel number, so any ch outside 0 to MAX_SUPPORT - 1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int _support_focus[];
	private int _support_preset[];
	private int _support_patrol[];
	private int _support_home[];
	private int _support_autopan[];
	private int _support_zoom[];
	private int _support_directionways[];
	private int _support_oneshotdiretion[];
	private int _support_continuousdiretion[];
	private int _support_movespeed_min[];
	private int _support_movespeed_max[];
	private boolean _support_PTZ[];
	/**
	 * True once a PTZ query for the channel has run, which stops the lazy getters from querying it
	 * again.
	 */
	private boolean _support_PTZ_CheckFlag[];
	
	private int _support_audio[];
	private boolean _support_AUDIO_CheckFlag[];
	
	/**
	 * Each %d is filled by String.format, with the channel first and then direction, speed and
	 * type where present.
	 */
	private final static String COMMAND_CONTROLLER_PTZ_INFO_CMD = "config/ptzinfo?avdevid=%d";
	private final static String COMMAND_CONTROLLER_PTZ_CMD = "config/ptzdirection?avdevid=%d&direction=%d&speed=%d&type=%d";

	/**
	 * The direction 11 form matches the stop sent after a zoom step, and the direction 0 form the
	 * stop after a pan or tilt step.
	 */
	private final static String COMMAND_CONTROLLER_PTZ_STOP1_CMD = "config/ptzdirection?avdevid=%d&direction=11&speed=%d&type=%d";
	private final static String COMMAND_CONTROLLER_PTZ_STOP2_CMD = "config/ptzdirection?avdevid=%d&direction=0&speed=%d&type=%d";
	
	private final static String COMMAND_CONTROLLER_PTZ_HOME_CMD = "config/ptzhome?avdevid=%d&act=1";
	private final static String COMMAND_CONTROLLER_AUDIO_INFO_CMD = "config/avdevaudencsets?avdevid=%d";
	
	public final static int MAX_SUPPORT = 64;
	
	public Appro322L_Controller()
	{
		
		_support_focus = new int[MAX_SUPPORT];
		_support_preset = new int[MAX_SUPPORT];
		_support_patrol = new int[MAX_SUPPORT];
		_support_home = new int[MAX_SUPPORT];
		_support_autopan = new int[MAX_SUPPORT];
		_support_zoom = new int[MAX_SUPPORT];
		_support_directionways = new int[MAX_SUPPORT];
		_support_oneshotdiretion = new int[MAX_SUPPORT];
		_support_continuousdiretion = new int[MAX_SUPPORT];
		_support_movespeed_min = new int[MAX_SUPPORT];
		_support_movespeed_max = new int[MAX_SUPPORT];
		_support_PTZ = new boolean[MAX_SUPPORT];
		_support_PTZ_CheckFlag = new boolean[MAX_SUPPORT];

		_support_audio = new int[MAX_SUPPORT];
		_support_AUDIO_CheckFlag = new boolean[MAX_SUPPORT];
		
		for(int i=0; i<MAX_SUPPORT; i++)
		{
			_support_focus[i] = 0;
			_support_preset[i] = 0;
			_support_patrol[i] = 0;
			_support_home[i] = 0;
			_support_autopan[i] = 0;
			_support_zoom[i] = 0;
			_support_directionways[i] = 0;
			_support_oneshotdiretion[i] = 0;
			_support_continuousdiretion[i] = 0;
			_support_movespeed_min[i] = 0;
			_support_movespeed_max[i] = 0;
			_support_PTZ[i] = false;
			_support_PTZ_CheckFlag[i] = false;

			_support_audio[i] = 0;
			_support_AUDIO_CheckFlag[i] = false;
		}

	}	
	
	/**
	 * Fetches ptzinfo for the channel, reads each capability with getDataInKey and stores it in
	 * the per-channel arrays. It returns true when the channel has zoom or direction ways. It is
	 * synchronized, so only one query at a time touches the shared arrays.
	 */
	public synchronized boolean isSupportPTZ(int ch)
	{
		boolean ret = true;
		
		String cmd = "";

		//ptzinfo
		cmd = String.format(COMMAND_CONTROLLER_PTZ_INFO_CMD, ch);
		
		String response = httpRequest(getIP(), getPort(), cmd, null);	
		
		// The flag is set once a response arrives, so a failed query is repeated by the lazy
		// getters; a mismatched response leaves the cached fields zero for this channel.
		_support_PTZ_CheckFlag[ch] = response != "Http Request Failed.";

		if (response == null || response == "Http Request Failed." ||
			Integer.valueOf(getDataInKey(response, "avdevid")) != ch)
		{
			return false;
		}
		
		_support_focus[ch] = Integer.valueOf(getDataInKey(response, "focus"));
		_support_preset[ch] = Integer.valueOf(getDataInKey(response, "preset"));
		_support_patrol[ch] = Integer.valueOf(getDataInKey(response, "patrol"));
		_support_home[ch] = Integer.valueOf(getDataInKey(response, "home"));
		_support_autopan[ch] = Integer.valueOf(getDataInKey(response, "autopan"));
		_support_zoom[ch] = Integer.valueOf(getDataInKey(response, "zoom"));
		_support_directionways[ch] = Integer.valueOf(getDataInKey(response, "directionways"));
		_support_oneshotdiretion[ch] = Integer.valueOf(getDataInKey(response, "oneshotdiretion"));
		_support_continuousdiretion[ch] = Integer.valueOf(getDataInKey(response, "continuousdiretion"));
		
		// movespeed is expected as "min,max"; for example "1,10" stores min 1 and max 10, and any
		// other shape leaves both at 0.
		String str = getDataInKey(response, "movespeed");
		if (str != null)
		{
			String sp[] = str.split(",");
			if (sp.length == 2)
			{
				_support_movespeed_min[ch] = Integer.valueOf(sp[0]);
				_support_movespeed_max[ch] = Integer.valueOf(sp[1]);
			}
		}
		
		// For example, zoom 0 and directionways 8 give 8 > 0, so the channel counts as PTZ;
		// _support_PTZ is only ever set to true here.
		if (_support_zoom[ch] + _support_directionways[ch] > 0) {
			_support_PTZ[ch] = true;
			ret = true;
		} else {
			ret = false;
		}

		return ret;
	}
	
	public boolean isSupportPT(int ch) {
		if (!_support_PTZ_CheckFlag[ch])
			isSupportPTZ(ch);

		return (_support_directionways[ch] > 0);
	}
	
	public boolean isSupportZoom(int ch) {
		if (!_support_PTZ_CheckFlag[ch])
			isSupportPTZ(ch);

		return (_support_zoom[ch] > 0);
	}
	
	/**
	 * Before the first check, the channel is queried; after it, the cached _support_PTZ value is
	 * used.
	 */
	public boolean checkPTZAvailable(int ch) {
		if (!_support_PTZ_CheckFlag[ch]) {
			return isSupportPTZ(ch);
		}
		return _support_PTZ[ch];
	}
	
	/**
	 * Returns the integer midpoint of the reported speed range, or 0 when PTZ is unavailable; for
	 * a range of 1 to 10 that is 11 / 2 = 5.
	 */
	public int ptz_getMoveSpeed(int ch) {
		int ret = 0;
		
		if (checkPTZAvailable(ch))
			ret = (_support_movespeed_max[ch] + _support_movespeed_min[ch]) / 2;
		
		return ret;
	}
	
	
	public synchronized void ptzStepCommand(int ch, int direction, int speed)
	{
		// Reads only the cached values and never queries; before any check both are 0, so the
		// method returns without sending anything.
		if (_support_directionways[ch] < 4 && _support_zoom[ch] <= 0)
			return;

		String cmd = "";
	
		// The type is 0 when the device supports one-shot moves and 1 for continuous ones.
		cmd = String.format(COMMAND_CONTROLLER_PTZ_CMD, ch, direction, speed, (_support_oneshotdiretion[ch] > 0? 0 : 1));
		
		httpRequest(getIP(), getPort(), cmd, null);

		//stop continuous direction
		if (_support_oneshotdiretion[ch] == 0)
		{
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (direction == DIRECTION_ZOOMIN || direction == DIRECTION_ZOOMOUT)
				cmd = String.format(COMMAND_CONTROLLER_PTZ_CMD, ch, 11, speed, (_support_oneshotdiretion[ch] > 0? 0 : 1));
			else
				cmd = String.format(COMMAND_CONTROLLER_PTZ_CMD, ch, 0, speed, (_support_oneshotdiretion[ch] > 0? 0 : 1));

			try {
				// get() blocks until the asynchronous request finishes, so the method returns only
				// after the stop has been sent.
				new httpRequestAsync().execute(getIP(), String.valueOf(getPort()), cmd).get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	public void ptz_Home(int speed, int ch) {

		if (checkPTZAvailable(ch))
		{
			// Home is sent only to channels with at least four direction ways.
			if (_support_directionways[ch] < 4)
				return;

			String cmd = "";
			cmd = String.format(COMMAND_CONTROLLER_PTZ_HOME_CMD, ch);
			try {
				new httpRequestAsync().execute(getIP(), String.valueOf(getPort()), cmd).get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The parameter order differs from ptzStepCommand: step becomes its speed and dir its
	 * direction.
	 */
	public void ptz_pan_zoom(int step, int ch, int dir) {
		if (checkPTZAvailable(ch) && (isSupportPT(ch) || isSupportZoom(ch)) )
		{
			ptzStepCommand(ch, dir, step);
		}
	}
	
	/**
	 * Queries the audio settings once; afterwards it answers from the cached encoding type.
	 */
	public boolean isSupportAudio(int ch)
	{
		if (!_support_AUDIO_CheckFlag[ch])
			checkAudioEncodeType(ch);
			
		return (_support_audio[ch] > 0);
	}
	
	/**
	 * Returns true whenever a response is parsed, even when enctype is 0 or less. _support_audio
	 * changes only for positive values, so a later 0 leaves an earlier positive type, for example
	 * 2, in place.
	 */
	public synchronized boolean checkAudioEncodeType(int ch)
	{
		String cmd = "";
		
		cmd = String.format(COMMAND_CONTROLLER_AUDIO_INFO_CMD, ch);
		String response = httpRequest(getIP(), getPort(), cmd, null);
		// As with PTZ, the check is marked done only once a response arrives.
		_support_AUDIO_CheckFlag[ch] = response != "Http Request Failed.";
		if (response == null || response == "Http Request Failed.") {
			return false;
		} 
		int encType = Integer.valueOf(getDataInKey(response, "enctype"));

		if (encType > 0)
			_support_audio[ch] = encType;
		
		return true;
	}

	/**
	 * The stream lifecycle from StreamSource has empty bodies; this class acts only through the
	 * HTTP commands above.
	 */
	@Override
	public void startStream() {
		//Not used...
		
	}

	@Override
	public void stopStream() {
		//Not used...
		
	}

	@Override
	public void connect() {
		//Not used...
		
	}

	@Override
	public void disconnect() {
		//Not used...
		
	}

	@Override
	public void run() {
		//Not used...
		
	}
}
