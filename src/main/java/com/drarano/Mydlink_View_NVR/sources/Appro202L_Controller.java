/*
 * Sends pan, tilt and zoom commands over HTTP to a networked device, one channel at a time.
 * isSupportPTZ fetches the ptzinfo reply, parses its key values into per-channel capability
 * arrays, and the getters and checkPTZAvailable run that probe lazily on first use. Movement goes
 * through ptzStepCommand, which, on channels without one-shot direction support, follows each move
 * with a stop request after a short pause. Channel numbers index arrays of MAX_SUPPORT entries, so
 * only channels 0 to 63 are usable; others throw ArrayIndexOutOfBoundsException. The stream
 * lifecycle overrides do nothing.
 */
package com.drarano.Mydlink_View_NVR.sources;

import com.drarano.Mydlink_View_NVR.model.StreamSource;

import java.util.concurrent.ExecutionException;

public class Appro202L_Controller extends StreamSource {
    /**
     * Request paths formatted with the channel and, for direction commands, the direction code,
     * speed and movement type; they are sent to the address from getIP and getPort.
     */
    private static final String COMMAND_CONTROLLER_PTZ_INFO_CMD = "config/ptzinfo?avdevid=%d";
    private static final String COMMAND_CONTROLLER_PTZ_HOME_CMD = "config/ptzhome?avdevid=%d&act=1";
    private static final String COMMAND_CONTROLLER_PTZ_CMD = "config/ptzdirection?avdevid=%d&direction=%d&speed=%d&type=%d";
    /**
     * STOP1 ends zoom moves and STOP2 ends pan or tilt moves; ptzStepCommand picks one by
     * direction.
     */
    private static final String COMMAND_CONTROLLER_PTZ_STOP1_CMD = "config/ptzdirection?avdevid=%d&direction=11&speed=%d&type=%d";
    private static final String COMMAND_CONTROLLER_PTZ_STOP2_CMD = "config/ptzdirection?avdevid=%d&direction=0&speed=%d&type=%d";

    public static final int MAX_SUPPORT = 64;
    /**
     * Each capability array holds the value parsed from the last successful probe for that
     * channel, and stays zero until then.
     */
    private int[] _support_focus = new int[MAX_SUPPORT];
    private int[] _support_preset = new int[MAX_SUPPORT];
    private int[] _support_patrol = new int[MAX_SUPPORT];
    private int[] _support_home = new int[MAX_SUPPORT];
    private int[] _support_autopan = new int[MAX_SUPPORT];
    private int[] _support_zoom = new int[MAX_SUPPORT];
    private int[] _support_directionways = new int[MAX_SUPPORT];
    private int[] _support_oneshotdiretion = new int[MAX_SUPPORT];
    private int[] _support_continuousdiretion = new int[MAX_SUPPORT];
    private int[] _support_movespeed_min = new int[MAX_SUPPORT];
    private int[] _support_movespeed_max = new int[MAX_SUPPORT];
    private boolean[] _support_PTZ = new boolean[MAX_SUPPORT];
    /**
     * Marks channels whose probe got a reply, so the lazy getters probe at most once after a
     * reply.
     */
    private boolean[] _support_PTZ_CheckFlag = new boolean[MAX_SUPPORT];
    public Appro202L_Controller(){
        for (int i=0; i<MAX_SUPPORT; i++){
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
        }
    }

    /**
     * Synchronized so concurrent probes do not interleave writes to one channel's capability
     * entries.
     */
    public synchronized boolean isSupportPTZ(int ch){

        String data;
        String url = String.format(COMMAND_CONTROLLER_PTZ_INFO_CMD, ch);
        data = httpRequest(getIP(), getPort(), url, null);

        // The flag is set once a reply arrives, so a failed probe is repeated by the lazy getters;
        // an unsupported one leaves this channel's capability arrays at zero.
        _support_PTZ_CheckFlag[ch] = data != "Http Request Failed.";
        // A null reply, the failure text, or a reply whose avdevid differs from the requested
        // channel returns false and leaves the capability arrays as they were.
        if (data == null || data == "Http Request Failed." || Integer.valueOf(getDataInKey(data, "avdevid")) != ch)
            return false;
        else {
            _support_focus[ch] = Integer.valueOf(getDataInKey(data, "focus"));
            _support_preset[ch] = Integer.valueOf(getDataInKey(data, "preset"));
            _support_patrol[ch] = Integer.valueOf(getDataInKey(data, "patrol"));
            _support_home[ch] = Integer.valueOf(getDataInKey(data, "home"));
            _support_autopan[ch] = Integer.valueOf(getDataInKey(data, "autopan"));
            _support_zoom[ch] = Integer.valueOf(getDataInKey(data, "zoom"));
            _support_directionways[ch] = Integer.valueOf(getDataInKey(data, "directionways"));
            _support_oneshotdiretion[ch] = Integer.valueOf(getDataInKey(data, "oneshotdiretion"));
            _support_continuousdiretion[ch] = Integer.valueOf(getDataInKey(data, "continuousdiretion"));

            //movespeed parsing
            String movespeed = getDataInKey(data, "movespeed");
            // The speed range is applied only when the value splits into exactly two parts, e.g.
            // "1,64" gives min 1 and max 64; otherwise both stay 0.
            if (movespeed != null) {
                String[] movespeedarray = movespeed.split(",");
                if (movespeedarray.length == 2) {
                    _support_movespeed_min[ch] = Integer.valueOf(movespeedarray[0]);
                    _support_movespeed_max[ch] = Integer.valueOf(movespeedarray[1]);
                }
            }

            // Either capability is enough: zoom 1 with directionways 0 sums to 1 and counts as
            // PTZ. The combined flag is only ever set to true here, never cleared.
            if ((_support_zoom[ch] + _support_directionways[ch]) > 0) {
                _support_PTZ[ch] = true;
                return true;
            } else
                return false;
        }
    }

    /**
     * Runs the probe first only if no reply has been recorded for this channel.
     */
    public boolean isSupportPT(int ch){
        if( !_support_PTZ_CheckFlag[ch]) isSupportPTZ(ch);
        return (_support_directionways[ch] > 0);

    }

    public boolean isSupportZoom(int ch){
        if( !_support_PTZ_CheckFlag[ch]) isSupportPTZ(ch);
        return (_support_zoom[ch] > 0);

    }

    public boolean checkPTZAvailable(int ch)
    {
        // Before the first probe, this runs it and returns its result; afterwards it returns the
        // cached combined flag.
        if (!_support_PTZ_CheckFlag[ch])
            return isSupportPTZ(ch);
        else
            return _support_PTZ[ch];
    }

    /**
     * Midpoint of the parsed range by integer division, e.g. min 1 and max 64 give 65 / 2 = 32; 0
     * when PTZ is unavailable.
     */
    public int ptz_getMoveSpeed(int ch){
        return checkPTZAvailable(ch) ? (_support_movespeed_min[ch] + _support_movespeed_max[ch]) / 2 : 0;
    }

    /**
     * Direction codes passed as the direction parameter; 9 and 10 are zoom, and they select the
     * zoom stop request.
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
     * Does not probe by itself: before a probe every capability is zero, so nothing is sent.
     */
    public synchronized void ptzStepCommand(int ch, int dir, int speed){

        if (_support_directionways[ch] >= 4 || _support_zoom[ch] > 0) {
            // Type 0 is used when one-shot direction is supported, otherwise type 1, which needs
            // the stop request below.
            String url = String.format(COMMAND_CONTROLLER_PTZ_CMD, ch, dir , speed, ((_support_oneshotdiretion[ch] > 0) ? 0 : 1) );
            httpRequest(getIP(), getPort(), url, null);

            // Without one-shot support the device keeps moving until told to stop, so the move
            // lasts about the 10 ms pause plus request time.
            if (_support_oneshotdiretion[ch] == 0)
            {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (dir == DIRECTION_ZOOMIN || dir == DIRECTION_ZOOMOUT) {
                    url = String.format(COMMAND_CONTROLLER_PTZ_STOP1_CMD, ch, speed, ((_support_oneshotdiretion[ch] > 0) ? 0 : 1));
                }else {
                    url = String.format(COMMAND_CONTROLLER_PTZ_STOP2_CMD, ch, speed, ((_support_oneshotdiretion[ch] > 0) ? 0 : 1));
                }
                StreamSource.httpRequestAsync httpAsync = new StreamSource.httpRequestAsync();
                try {
                    // get() blocks until the stop request completes, so the method returns only
                    // after both requests, and the synchronized lock keeps another move from
                    // slipping between them.
                    httpAsync.execute(getIP(), String.valueOf(getPort()), url).get();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void ptz_Home(int speed, int ch) {
        // Home requires at least four direction ways, the same threshold ptzStepCommand uses for
        // pan and tilt.
        if (checkPTZAvailable(ch) && _support_directionways[ch] >= 4 ) {
            String url = String.format(COMMAND_CONTROLLER_PTZ_HOME_CMD, ch);
            StreamSource.httpRequestAsync httpAsync = new StreamSource.httpRequestAsync();
            try {
                httpAsync.execute(getIP(), String.valueOf(getPort()), url).get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
    }


    public void ptz_pan_zoom(int speed, int ch, int dir){
        // After checkPTZAvailable succeeds, the flag is set, so these checks read the cached
        // arrays without probing again.
        if (checkPTZAvailable(ch) && (isSupportPT(ch) || isSupportZoom(ch))) {
            ptzStepCommand(ch, dir, speed);
        }
    }

    @Override
    public void run() {

    }

    @Override
    public void startStream() {

    }

    @Override
    public void stopStream() {

    }

    @Override
    public void connect() {

    }

    @Override
    public void disconnect() {

    }




}
