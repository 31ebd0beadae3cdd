/*
 * Queries a device over HTTP for each channel's pan, tilt, zoom and audio capabilities, and caches
 * them in per-channel arrays indexed by channel number. It then sends move, zoom and home requests
 * built from those cached values. The query methods isSupportPTZ and checkAudioEncodeType fill the
 * caches and set per-channel check flags, and the getters and command methods call them lazily
 * while a flag is unset. The channel number is both the avdevid URL argument and the array index,
 * so it must lie from 0 to MAX_SUPPORT-1. The stream lifecycle overrides are empty.
 */
package com.drarano.Mydlink_View_NVR.sources;

import com.drarano.Mydlink_View_NVR.model.StreamSource;

import java.util.concurrent.ExecutionException;

public class Appro312L_Controller extends StreamSource  // this class is a controller for PTZ and audio commands
{
	
	/* command parameter */
	private static final String COMMAND_CONTROLLER_PTZ_INFO_CMD					= "config/ptzinfo?avdevid=%d";										//args: avdevid:integer  
	/**
	 * Each %d in these request paths takes the channel number first, then the values listed in the
	 * trailing comment.
	 */
	private static final String COMMAND_CONTROLLER_PTZ_HOME_CMD					= "config/ptzhome?avdevid=%d&act=1";								//args: avdevid:integer
	private static final String COMMAND_CONTROLLER_PTZ_CMD						= "config/ptzdirection?avdevid=%d&direction=%d&speed=%d&type=%d";	//args: avdevid:integer, direction, speed, type:[0:click, 1:continuous]
	private static final String COMMAND_CONTROLLER_PTZ_STOP1_CMD				= "config/ptzdirection?avdevid=%d&direction=11&speed=%d&type=%d";	//args: avdevid:integer, direction=11:stop, speed, type:[0:click, 1:continuous]
	private static final String COMMAND_CONTROLLER_PTZ_STOP2_CMD				= "config/ptzdirection?avdevid=%d&direction=0&speed=%d&type=%d";	//args: avdevid:integer, direction=0:stop, speed, type:[0:click, 1:continuous]
	private static final String COMMAND_CONTROLLER_AUDIO_INFO_CMD				= "config/avdevaudencsets?avdevid=%d";
	
	/**
	 * Every per-channel array has this length, so a channel of 64 or more throws
	 * ArrayIndexOutOfBoundsException in any method that indexes it.
	 */
	public static final int MAX_SUPPORT = 64;	// maximum number of channels tracked
	
	
	/*ptz direction information*/
	// directionways
	public final int DIRECTION_UP		= 1;
	public final int DIRECTION_UPRIGHT	= 2;
	public final int DIRECTION_RIGHT	= 3;
	public final int DIRECTION_DOWNRIGHT= 4;
	public final int DIRECTION_DOWN		= 5;
	public final int DIRECTION_DOWNLeft	= 6;
	public final int DIRECTION_LEFT		= 7;
	public final int DIRECTION_UPLEFT	= 8;
	/**
	 * Codes 9 and 10 are the directions ptzStepCommand treats as zoom when it picks its stop
	 * request.
	 */
	public final int DIRECTION_ZOOMIN	= 9;
	public final int DIRECTION_ZOOMOUT	= 10;
	
	
	/* variables */

	private int[] _support_focus;
	private int[] _support_preset;
	private int[] _support_patrol;
	private int[] _support_home;
	private int[] _support_autopan;
	private int[] _support_zoom;
	private int[] _support_directionways; //direction 
	private int[] _support_oneshotdiretion; //step update ;
	private int[] _support_continuousdiretion; //continus update;
	/**
	 * Both bounds are filled only when the movespeed reply value has exactly two comma-separated
	 * parts; otherwise they stay 0.
	 */
	private int[] _support_movespeed_min; // (low)
	private int[] _support_movespeed_max; // (high)
	/**
	 * Only a successful isSupportPTZ sets this true, and no method here sets it back to false
	 * afterwards.
	 */
	private boolean[] _support_PTZ;
	private boolean[] _support_PTZ_CheckFlag;
	private int[]    _support_audio;
	private boolean[] _support_AUDIO_CheckFlag;
	
	
	public Appro312L_Controller() 
	{
		//initialize, define max supported number and set them to zero (it means not support)
		_support_focus 					= new int[MAX_SUPPORT];
		_support_preset					= new int[MAX_SUPPORT];
		_support_patrol					= new int[MAX_SUPPORT];
		_support_home 					= new int[MAX_SUPPORT];
		_support_autopan				= new int[MAX_SUPPORT];
		_support_zoom 					= new int[MAX_SUPPORT];
		_support_directionways 			= new int[MAX_SUPPORT];
		_support_oneshotdiretion		= new int[MAX_SUPPORT];
		_support_continuousdiretion		= new int[MAX_SUPPORT];
		_support_movespeed_min			= new int[MAX_SUPPORT];
		_support_movespeed_max			= new int[MAX_SUPPORT];
		_support_PTZ					= new boolean[MAX_SUPPORT];
		_support_PTZ_CheckFlag			= new boolean[MAX_SUPPORT];
		_support_audio					= new int[MAX_SUPPORT];
		_support_AUDIO_CheckFlag		= new boolean[MAX_SUPPORT];
		
		// Java already starts int arrays at 0 and boolean arrays at false; the loop writes that
		// same not-supported state explicitly.
		for (int i=0; i<MAX_SUPPORT; i++)
		{
			_support_focus[i] = 0;
			_support_preset[i] = 0;
			_support_patrol[i] = 0;
			_support_home[i] = 0;
			_support_autopan[i] = 0;;
			_support_zoom [i]= 0;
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
	 * Stores the capability fields only when the reply's avdevid matches ch. It returns true when
	 * zoom plus directionways is positive, so zoom 0 with directionways 8 gives 8 and true. A
	 * reply for another channel, or one with both values zero, returns false. It shares the
	 * instance lock with ptzStepCommand and checkAudioEncodeType.
	 */
	synchronized public boolean isSupportPTZ(int ch) 
	{
		/* PTZ info */
		String targetUrl = String.format(COMMAND_CONTROLLER_PTZ_INFO_CMD, ch);
		String responseData = httpRequest(this.getIP(), this.getPort(), targetUrl, null);
		// The flag is set once a reply arrives, so a failed query is tried again by the lazy
		// getters; a mismatched reply still marks the channel as checked.
		_support_PTZ_CheckFlag[ch] = responseData != "Http Request Failed.";
		
		if (responseData != "Http Request Failed." && responseData != null)
		{
			if(Integer.valueOf(getDataInKey(responseData,"avdevid")) == ch) {
				_support_focus[ch] = Integer.valueOf(getDataInKey(responseData,"focus"));
				_support_preset[ch] = Integer.valueOf(getDataInKey(responseData,"preset"));
				_support_patrol[ch] = Integer.valueOf(getDataInKey(responseData,"patrol"));
				_support_home[ch] = Integer.valueOf(getDataInKey(responseData,"home"));
				_support_autopan[ch] = Integer.valueOf(getDataInKey(responseData,"autopan"));
				_support_zoom [ch] = Integer.valueOf(getDataInKey(responseData,"zoom"));
				_support_directionways[ch] = Integer.valueOf(getDataInKey(responseData,"directionways"));
				_support_oneshotdiretion[ch] = Integer.valueOf(getDataInKey(responseData,"oneshotdiretion")); 
				_support_continuousdiretion[ch] = Integer.valueOf(getDataInKey(responseData,"continuousdiretion"));
				String speed = getDataInKey(responseData,"movespeed");
				if(speed!=null)
				{
					String[] speedArray =  speed.split(",");
					if(speedArray.length==2)
					{
						_support_movespeed_min[ch] =  Integer.valueOf(speedArray[0]);
						_support_movespeed_max[ch] =  Integer.valueOf(speedArray[1]);
					}
				}
				if(_support_zoom[ch]+_support_directionways[ch] >0) 
				{
					_support_PTZ[ch] = true;
					return true;
				}
			} 
		}
		return false;
	}
	
    
	/**
	 * Answers from the cached directionways value and queries the device only while the channel is
	 * unchecked. A failed query leaves the value as it was, which is 0 on a channel never read, so
	 * the result is false.
	 */
	public boolean isSupportPT(int ch)
	{
		if(!_support_PTZ_CheckFlag[ch])
			isSupportPTZ(ch);
		if(_support_directionways[ch] > 0) return true;
		else return false;
	}
	
	public boolean isSupportZoom(int ch)
	{
		if(!_support_PTZ_CheckFlag[ch])
			isSupportPTZ(ch);
		if(_support_zoom[ch] > 0) return true;
		else return false;
	}
	
	public boolean checkPTZAvailable(int ch)
	{
		// Before the first query this queries the channel; later calls return the combined PTZ
		// flag.
		if(!_support_PTZ_CheckFlag[ch])
			return isSupportPTZ(ch);
		return _support_PTZ[ch];
	}

	/**
	 * Takes the midpoint of the stored speed range with integer division: min 1 and max 10 give
	 * 11/2 = 5. It returns 0 when PTZ is unavailable, and also when movespeed was absent, since
	 * both bounds then stay 0.
	 */
	public int ptz_getMoveSpeed(int ch) 
	{
		int speed = 0;
		if (checkPTZAvailable(ch)) {
			speed = (_support_movespeed_max[ch]+_support_movespeed_min[ch]) /2;
		}
		return speed;
	}
	
	/**
	 * Never queries the device itself. On an unchecked channel the capability arrays are all 0, so
	 * nothing is sent, which is why ptz_pan_zoom runs the check first.
	 */
	synchronized public void ptzStepCommand(int ch, int direction, int speed)
	{
		
		/* move or zoom the camera one step */
		if (_support_directionways[ch]>=4 || _support_zoom[ch] > 0)
		{
			String targetUrl;
			// Type 0 (click) is requested when one-shot moves are supported, and type 1
			// (continuous) otherwise.
			targetUrl = String.format(COMMAND_CONTROLLER_PTZ_CMD, ch, direction, speed, _support_oneshotdiretion[ch]>0?0:1);
			httpRequest(this.getIP(), this.getPort(), targetUrl, null);
			
			// without one-shot support the continuous move has to be stopped explicitly
			if (_support_oneshotdiretion[ch] == 0) 
			{	
				// The pause sets how long the continuous move runs before the stop request goes
				// out.
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Zoom steps are stopped with direction 11, and pan and tilt steps with direction
				// 0.
				if(direction == DIRECTION_ZOOMIN || direction == DIRECTION_ZOOMOUT)
					targetUrl = String.format(COMMAND_CONTROLLER_PTZ_STOP1_CMD, ch, speed,_support_oneshotdiretion[ch]>0?0:1);
				else
					targetUrl = String.format(COMMAND_CONTROLLER_PTZ_STOP2_CMD, ch, speed,_support_oneshotdiretion[ch]>0?0:1);	
				try {
					// get() blocks until the async stop request completes, so this method returns
					// only after the stop has been sent.
					new httpRequestAsync().execute(this.getIP(), String.valueOf(this.getPort()), targetUrl).get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Sends the home request only for channels reporting at least four direction ways, and waits
	 * on the async request the same way the stop command does.
	 */
	public void ptz_Home(int speed,int ch)
	{
		if (!checkPTZAvailable(ch))
			return;
		
		if(_support_directionways[ch] >= 4)
		{
			String targetUrl = String.format(COMMAND_CONTROLLER_PTZ_HOME_CMD, ch);
			try
            {
                new httpRequestAsync().execute(this.getIP(), String.valueOf(this.getPort()), targetUrl).get();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (ExecutionException e)
            {
                e.printStackTrace();
            }
		}
		
	}
	
	public void ptz_pan_zoom(int speed,int ch,int dir)
	{
		
		// A channel with one to three direction ways and no zoom passes this test, but
		// ptzStepCommand then sends nothing, because it needs at least four.
		if (checkPTZAvailable(ch) && (isSupportPT(ch) || isSupportZoom(ch)) ) 
		{		
			ptzStepCommand(ch, dir, speed);
			
		}
		
	}
	
	/*Controller Audio*/
    public boolean isSupportAudio(int ch)
    {
		// Queries the encoder settings lazily while the channel is unchecked, then answers from
		// the cached encode type.
		if(!_support_AUDIO_CheckFlag[ch])
			checkAudioEncodeType(ch);
		if(_support_audio[ch] > 0) return true;
		else return false;
    }
    
    /**
     * Returns true whenever a reply arrived, even when enctype is 0. The encode type is stored
     * only when positive, and that stored value is what isSupportAudio reports.
     */
    synchronized public boolean checkAudioEncodeType(int ch)
    {
    	/*get audio encode info*/
		String targetUrl = String.format(COMMAND_CONTROLLER_AUDIO_INFO_CMD, ch);
		String responseData = httpRequest(this.getIP(), this.getPort(), targetUrl, null);
		// As with PTZ, the channel is marked checked only once a reply arrives.
		_support_AUDIO_CheckFlag[ch] = responseData != "Http Request Failed.";
		if (responseData != "Http Request Failed." && responseData != null)
		{	
			int enctype = Integer.valueOf(getDataInKey(responseData,"enctype"));
			if(enctype > 0)
				_support_audio[ch] = enctype;
		}
		else
			return false;
    	return true;
    } 


	/**
	 * The stream lifecycle hooks inherited from StreamSource do nothing here, so this class only
	 * issues control requests.
	 */
	@Override
	public void run() {
		
	}

	@Override
	public void startStream()
	{
	}

	@Override
	public void stopStream()
	{
	}
	
	@Override
	public void connect() 
	{
		
	}

	@Override
	public void disconnect() 
	{
		
	}
	
}
