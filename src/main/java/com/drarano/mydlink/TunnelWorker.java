/*
 * Connects a client to one device by racing up to three paths and reporting the winner to a single
 * listener. createTunnel queries device info, moves the shared state to UNKNOW and starts a local
 * probe, a remote probe and a relay builder; a probe that succeeds claims the state through
 * setConnType, which interrupts the threads that lost. The relay thread joins both probes before
 * it claims RELAY, and only if the state is still UNKNOW; it then starts a monitor that tears the
 * tunnel down when keep-alives fail. mTunnelIndex acts as a generation counter: stopTunnel bumps
 * it so in-flight threads drop their results. getTunnel and getMultiTunnel turn a service type
 * into the port to use for the chosen path.
 */
package com.drarano.mydlink;

import com.drarano.mydlink.controller.TsaController;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.exception.DeviceNotReadyException;
import com.drarano.mydlink.exception.FailConnectRelayServerException;
import com.drarano.mydlink.exception.InvalidRelayIpException;
import com.drarano.mydlink.exception.MaxConnException;
import com.drarano.mydlink.exception.MsgNotSentException;
import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.ResponseIsEmptyException;
import com.drarano.mydlink.exception.ResponseNot200Exception;
import com.drarano.mydlink.exception.ServerFullException;
import com.drarano.mydlink.exception.SocketException;
import com.drarano.mydlink.util.ConnectionMode;
import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlink.util.LogUtil;
import com.drarano.mydlink.util.Logers;
import com.drarano.mydlink.util.RelayPort;
import com.drarano.mydlink.util.SignalingApiHelper;
import com.drarano.mydlink.util.SystemConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * Holds the state for one tunnel at a time: createTunnel overwrites mDevice and the thread fields,
 * so starting a second device on the same worker replaces the first.
 */
public class TunnelWorker
{
	/**
	 * Plain value pair of a host and a port, with public mutable fields.
	 */
	public static class TunnelInfo
	{
		public String host;
		public int port;

		public TunnelInfo(String host, int port)
		{
			this.host = host;
			this.port = port;
		}
	}

	/**
	 * Service flags are distinct powers of two, so device.getServcType() can combine them. The
	 * probes test each bit with &, while the port lookups switch on a single value. For example,
	 * 0x02|0x04 = 0x06 makes checkLocalConnect probe both HTTP and HTTPS, but getLocalPort(0x06)
	 * matches no case and returns 0.
	 */
	public class TunnelServcType
    {
        public static final int TUNNEL_SERVC_TYPE_DEFAULT    = 0x01;
        public static final int TUNNEL_SERVC_TYPE_HTTP        = 0x02;
        public static final int TUNNEL_SERVC_TYPE_HTTPS     = 0x04;
        public static final int TUNNEL_SERVC_TYPE_UPVIEW     = 0x08;
        public static final int TUNNEL_SERVC_TYPE_UPPLAY     = 0x10;
        public static final int TUNNEL_SERVC_TYPE_SHAREPORT_HTTP = 0x20;
        public static final int TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS = 0x40;
        public static final int TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP = 0x80;
        public static final int TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS = 0x100;
        public static final int TUNNEL_SERVC_TYPE_SHAREPORT_CHECK = 0x200;
    }


	/**
	 * Callbacks run on whichever thread reaches the decision: the caller of createTunnel or
	 * stopTunnel, a Local, Remote or Relay thread, or the tunnel monitor thread.
	 */
	public interface OnTunnelWorkerListener
	{
		public void onTunnelState(final Device camera, final TunnelConnState tunnelState, final TunnelConnType connectType, final TunnelErrorCode error);
		
		public void onDeviceInfo(final Device camera);
	}

	/**
	 * Public view of the path, passed to listeners; ConnType below is the internal state that the
	 * worker reads and writes.
	 */
	public enum TunnelConnType
	{		
		TUNNEL_CONN_TYPE_INIT,
		TUNNEL_CONN_TYPE_UNKNOW,
		TUNNEL_CONN_TYPE_LOCAL,
		TUNNEL_CONN_TYPE_REMOTE,
		TUNNEL_CONN_TYPE_RELAY
	}

	public enum TunnelConnState
	{
		TUNNEL_CONN_STATE_ERROR, TUNNEL_CONN_STATE_NOT_READY, TUNNEL_CONN_STATE_READY, TUNNEL_CONN_STATE_CLOSED
	}

	/**
	 * INIT means idle or being set up. UNKNOW means probes are racing; relayConnectByMode and
	 * RelayThread proceed only while this state holds. LOCAL, REMOTE and RELAY name the winning
	 * path.
	 */
	public enum ConnType{
		INIT, 
		UNKNOW,	
		LOCAL, 
		REMOTE, 
		RELAY
	}
	
	/**
	 * MultiTunnelThread and RelayThread map each checked exception from createRelayTunnel to one
	 * of these codes; the listener receives the code with the ERROR or READY state.
	 */
	public static enum TunnelErrorCode
	{
		TUNNEL_ERROR_CODE_NO_ERROR,
		TUNNEL_ERROR_CODE_INTERNAL_ERROR,
		TUNNEL_ERROR_CODE_CONNECT_TIMEOUT,
		TUNNEL_ERROR_CODE_MAX_USERS,
		TUNNEL_ERROR_CODE_RELAY_SERVER_FULL,
		TUNNEL_ERROR_CODE_DEVICE_NOT_READY,
		TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT,
		TUNNEL_ERROR_CODE_MAC_MISSMATCH,
		
		TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER,
		TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT,
		TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL,
		TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1,
		
		TUNNEL_ERROR_CODE_FOR_CLEAN,/*The code is not set during the creating tunnel*/
		TUNNEL_ERROR_CODE_UNKNOWN
	};

	
	public static final String TAG = "TunnelWorker";
	public static final String TUNNEL_WORKER_VERSION = "1.5.3";
	
	public static final int RELAY_PROXY_PORT = 50000;
	/**
	 * Loopback host for relay connections: relayShareport builds its URL on it, and
	 * createRelayTunnel puts it in the NetAccessException message.
	 */
	public static final String RELAY_TUNNEL_CONN_IP = "127.0.0.1";
	/**
	 * Milliseconds, passed to HttpConnectionParams as both the connect timeout and the socket read
	 * timeout for the info.cgi probes.
	 */
	public static final int CONNECTION_TIMEOUT_LOCAL = 3000;
	public static final int CONNECTION_TIMEOUT_REMOTE = 3000;
	/**
	 * Filled by String.format with a host and an int port; %d throws
	 * IllegalFormatConversionException if given a String.
	 */
	public static final String HTTP_INFO_CGI_STRING_FORMAT = "http://%s:%d/common/info.cgi";
	public static final String HTTPS_INFO_CGI_STRING_FORMAT = "https://%s:%d/common/info.cgi";
	/**
	 * Fixed device-side ports for NVR live view and playback, used by the local probe and by the
	 * local and relay port lookups; the remote path uses the ports the device reports instead.
	 */
	public static final int DEFAULT_NVR_LOCAL_LIVEVIEW_HTTP_PORT = 5150;
	public static final int DEFAULT_NVR_LOCAL_PLAYBACK_HTTP_PORT = 5160;
	/**
	 * Connect and read timeout in milliseconds for the raw-socket NVR probes in
	 * checkUpplayOrUpviewByIp.
	 */
	public static final int DEFAULT_NVR_TIME_OUT = 10000;
	public static final int DEFAULT_DEVICE_LOCAL_HTTP_PORT = 80;
	public static final int DEFAULT_DEVICE_LOCAL_HTTPS_PORT = 443;
	
	public static final String SHAREPORT_HTTP_STRING_FORMAT = "http://%s:%d/dws/api/Login";
    public static final String SHAREPORT_HTTPS_STRING_FORMAT = "https://%s:%d/dws/api/Login";
    /**
     * Fallback ports that localShareport and remoteShareport use when the device reports -1 for a
     * slot.
     */
    public static final int DEFAULT_SHAREPORT_HTTP_PORT = 8181;
    public static final int DEFAULT_SHAREPORT_CHECK_HTTP_PORT = 8182;
    public static final int DEFAULT_SHAREPORT_HTTPS_PORT = 4433;
	
    public static final int DEFAULT_LIVEVIEW_HTTP_PORT = 8185;
    public static final int DEFAULT_LIVEVIEW_HTTPS_PORT = 8186;
    
	public static final String SERVC_PROXY = "servc_proxy";
	
	/**
	 * Capability bits tested against device.getCap(). CAP_HTTP_TUNNEL gates both multi-tunnel mode
	 * and the HttpTunnel relay mode; CAP_SSL_ENABLED adds an HTTPS check to the DEFAULT probe;
	 * CAP_AUTH_REQUIRED makes relayConnectByMode copy the access key and auth token into the
	 * config.
	 */
	public static final int CAP_RANDOM_ID         = 0x0020;
	public static final int CAP_SSL_ENABLED       = 0x0002;
	public static final int CAP_EXT_FIELD         = 0x0001;
	public static final int CAP_ACCESS_KEY         = 0x0004;
	public static final int CAP_SECURE_CONN       = 0x0008;
	public static final int CAP_HTTP_TUNNEL      	= 0x0010;
	public static final int CAP_UDP_TUNNEL        	= 0x0080;	
	public static final int CAP_RELAY_PORTS      	= 0x0040;	
	public static final int CAP_PROXY_V2           	= 0x0100;
	public static final int CAP_AUTH_REQUIRED		= 0x0200;
	public static final int CAP_REMOTE_LOGIN              = 0x0400;
	/**
	 * Base server URL for the signaling queries and for the release-key fallback URL; set it with
	 * setSevAddress before calling createTunnel.
	 */
	private String mSevAddress;
	/**
	 * Device of the current tunnel, assigned by createTunnel; inner threads read it through
	 * TunnelWorker.this, so a later createTunnel changes what a still-running thread sees.
	 */
	private Device mDevice;
	/**
	 * Probe thread handles, replaced on each createTunnel. The single-path overload replaces only
	 * one of them, so the others keep threads from an earlier call.
	 */
	private ConnectThread mLocalConn;
	private ConnectThread mRemoteConn;
	private ConnectThread mRelayConn;
	/**
	 * Created only after a relay tunnel succeeds; stopTunnel and stopRelayThreads stop it by
	 * clearing its running flag.
	 */
	private ListenTunnelStateThread mTunnelStateListenThread;
	

	/**
	 * Per-slot relay builders, set by RelayThread in multi-tunnel mode; a slot that fails
	 * interrupts the other one.
	 */
	private MultiTunnelThread multiTunnelThread0;
	private MultiTunnelThread multiTunnelThread1;
	
	/**
	 * A requested setting, not a capability: isSupportMultiTunnel clears it when the device lacks
	 * CAP_HTTP_TUNNEL, and it stays false until enableMultiTunnel(true) is called again.
	 */
	private  boolean  enableMultiTunnel = false;
	/**
	 * Returns the raw flag without checking the device; isSupportMultiTunnel is the check the
	 * tunnel code itself uses.
	 */
	public boolean isEnabledMultiTunnel(){
		return enableMultiTunnel;
	}
	
	/**
	 * RelayThread reads the flag through isSupportMultiTunnel when it runs, so set it before
	 * createTunnel to affect that attempt.
	 */
	public void enableMultiTunnel(boolean enable){
		this.enableMultiTunnel = enable;
	}

	/**
	 * Keep-alive failure threshold for the tunnel monitor, compared with >. With the default 0,
	 * the first recorded failure ends the tunnel; with 3, the fourth failure does.
	 */
	private int mRetryCount;
	private TsaController mController;

	/**
	 * A single listener rather than a list: adding a listener replaces the previous one.
	 */
	private OnTunnelWorkerListener mListeners;

	/**
	 * Generation counter. Each connect thread captures it when created; stopTunnel and
	 * stopRelayThreads increment it, and a thread whose captured value no longer matches discards
	 * its result instead of changing state or calling the listener.
	 */
	private int mTunnelIndex;

	/**
	 * Current path state; setConnType and connType access it under the worker's monitor.
	 */
	private ConnType mConnType;
	
	public TunnelWorker()
	{
		LogUtil.d(TAG, "TunnelWorker version: " + TUNNEL_WORKER_VERSION);
	
		mController = new TsaController();
		mListeners = null;
		mTunnelIndex = 0;
		mConnType = ConnType.INIT;		

	}

	/**
	 * Holds the worker's monitor during the callback, the same lock used by the listener setters
	 * and by setConnType, so a listener swap cannot interleave with the call.
	 */
	private synchronized void onDeviceInfo(Device device)
	{		
		if (mListeners != null)
		{
			mListeners.onDeviceInfo(device);
		}
	}
	
	/**
	 * Runs after every state change and interrupts the threads that lost. LOCAL interrupts the
	 * remote and relay threads; REMOTE interrupts only the relay threads and leaves the local
	 * probe running; INIT, UNKNOW and RELAY interrupt nothing. mRemoteConn and mRelayConn are
	 * dereferenced without null checks, and setConnType swallows any exception this throws.
	 */
	private void canncelThreads()
	{
		switch(connType())
		{
			case LOCAL:
			{
				mRemoteConn.interrupt();
				mRelayConn.interrupt();
				if(isSupportMultiTunnel())
				{
					if (multiTunnelThread0 != null) {
						multiTunnelThread0.interrupt();
					}
					if (multiTunnelThread1 != null) {
						multiTunnelThread1.interrupt();
					}
				}
				break;
			}
			case REMOTE:
			{
				mRelayConn.interrupt();
				if(isSupportMultiTunnel())
				{
					if (multiTunnelThread0 != null) {
						multiTunnelThread0.interrupt();
					}
					if (multiTunnelThread1 != null) {
						multiTunnelThread1.interrupt();
					}
				}
				
				break;
			}
		}
	}
 
	/**
	 * Interrupts every non-null connect and multi-tunnel thread but not the tunnel monitor. Any
	 * exception, including one from isSupportMultiTunnel before a device is set, is swallowed.
	 */
	public void cancelAllThreads()
	 {
		 try
		 {
	 		if(mLocalConn != null)
	 		{
				mLocalConn.interrupt();				
	 		}
	 		if(mRemoteConn != null)
	 		{
	 			mRemoteConn.interrupt();	 			
	 		}
	 		
	 		if(isSupportMultiTunnel())
	 		{
	 			if (multiTunnelThread0 != null) {
	 				multiTunnelThread0.interrupt();
	 			}
	 			if (multiTunnelThread1 != null) {
	 				multiTunnelThread1.interrupt();
	 			}
	 		}
	 		
	 		if(mRelayConn != null)
	 		{
	 			mRelayConn.interrupt();	
	 		}
		 }
		 catch (Exception e) {
		}
	 }

	/**
	 * The new state is stored before the losing threads are cancelled, and a failure while
	 * cancelling does not undo the state change.
	 */
	private synchronized void setConnType(ConnType conn)
	{
		mConnType = conn;		
		try{
			canncelThreads();
		} catch(Exception e){
		}
	}

	public synchronized ConnType connType()
	{
		return mConnType;
	}
	
	private synchronized void onTunnelState(final Device camera, final TunnelConnState tunnelState, final TunnelConnType connectType, final TunnelErrorCode error)
	{
		if (mListeners != null)
		{
			mListeners.onTunnelState(camera, tunnelState, connectType, error);
		}
	}
	
	/**
	 * True when any bit of targetCap is set in supportCap; for example, 0x0012 & 0x0010 = 0x0010 >
	 * 0 gives true.
	 */
	public boolean isSupportCapability(int supportCap, int targetCap) {
		if ((supportCap & targetCap) > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Must be called before createTunnel, because the device-info query and the relay parameter
	 * query both use this address.
	 */
	public void setSevAddress(String url)
	{
		mSevAddress = url;
	}

	public String getSevAddress()
	{
		return mSevAddress;
	}
	
	/**
	 * Used only for log text; SHAREPORT_CHECK and any combined flag value give an empty string.
	 */
	private String getTunnelServcTypeName(int type) 
	{
	    String name = "";
	    switch(type)
	    {
	        case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT:
	            name = "TUNNEL_SERVC_TYPE_DEFAULT";
	            break;
	        case TunnelServcType.TUNNEL_SERVC_TYPE_HTTP:
	            name =  "TUNNEL_SERVC_TYPE_HTTP";
	            break;
	        case TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS:
	            name =  "TUNNEL_SERVC_TYPE_HTTPS";
	            break;
	        case TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW:
	            name =  "TUNNEL_SERVC_TYPE_UPVIEW";
	            break;
	        case TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY:
	            name = "TUNNEL_SERVC_TYPE_UPPLAY";
	            break;
	        case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP:
	            name = "TUNNEL_SERVC_TYPE_SHAREPORT_HTTP";
	            break;
	        case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS:
	            name = "TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS";
	            break;
	        case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP:
	            name = "TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP";
	            break;
	        case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS:
	            name = "TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS";
	            break;
	    } 
	return name;
	}
	
	/**
	 * Swaps configuration slots 0 and 1, so getTunnel, which always uses slot 0, then routes
	 * through the other relay tunnel's bid. It does nothing unless multi-tunnel mode is active and
	 * the device holds exactly two configs.
	 */
	public void exchangeTunnel()
	{
		SystemConfig config0 = null;
		SystemConfig config1 = null;
		if(isSupportMultiTunnel())
		{
			LogUtil.d(TAG, "support multi tunnel");
			if(mDevice.getSystemConfigSize() == 2)
			{
				config0 = mDevice.getSystemConfig(0);
				config1 = mDevice.getSystemConfig(1);
				mDevice.setSystemConfig(config1, 0);
				mDevice.setSystemConfig(config0, 1);
				LogUtil.d(TAG, "exchange tunnel success");
				LogUtil.d(TAG, "exchange tunnel index:0(bid:" + mDevice.getSystemConfig(0).getMyBid() + ")");
				LogUtil.d(TAG, "exchange tunnel index:1(bid:" + mDevice.getSystemConfig(1).getMyBid() + ")");
			}
			else
			{
				LogUtil.d(TAG, "can not exchange tunnel");
			}
		}
		else
		{
			LogUtil.d(TAG, "Do not support multi tunnel");
		}
	}

    /**
     * Device-side ports for the LAN path. getDeviceInfo() entries 0 and 1 are parsed as the local
     * HTTP and HTTPS ports, and the array getters give local values in slots 0 and 1. An unmatched
     * or combined type returns 0, and a non-numeric info entry throws NumberFormatException.
     */
    private int getLocalPort(int type) 
    {
        int port = 0;
        switch(type)
        {
            case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT:
            case TunnelServcType.TUNNEL_SERVC_TYPE_HTTP:
                port = Integer.parseInt(mDevice.getDeviceInfo()[0]);
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS:
                port = Integer.parseInt(mDevice.getDeviceInfo()[1]);
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW:
                port = DEFAULT_NVR_LOCAL_LIVEVIEW_HTTP_PORT;
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY:
                port = DEFAULT_NVR_LOCAL_PLAYBACK_HTTP_PORT;
               break;           
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP:
                port = mDevice.getSharePort()[0];
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS:
                port = mDevice.getSharePort()[1];
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP:
                port = mDevice.getLiveView()[0];
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS:
                port = mDevice.getLiveView()[1];
                break;
            case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK:
                port = mDevice.getSpc()[0];
                break;
        }
    return port;
    }	
	
	 /**
	  * Counterpart for the UPnP path: device info entries 2 and 3, share and live-view slots 2 and
	  * 3, spc slot 1, and the NVR ports the device reports rather than the fixed defaults.
	  */
	 private int getRemotePort(int type) 
	 {
		 int port = 0;
		 switch(type)
			{
			case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT:
			case TunnelServcType.TUNNEL_SERVC_TYPE_HTTP:
				port = Integer.parseInt(mDevice.getDeviceInfo()[2]);
			    break;
			case TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS:
				port = Integer.parseInt(mDevice.getDeviceInfo()[3]);
				break;
			case TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW:
				port = mDevice.getUpview();
				break;
			case TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY:
				port = mDevice.getUpplay();
			   break;		  
			case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP:
			    port = mDevice.getSharePort()[2];
			    break;
			case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS:
			    port = mDevice.getSharePort()[3];
			    break;
			case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP:
			    port = mDevice.getLiveView()[2];
			    break;
			case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS:
			    port = mDevice.getLiveView()[3];
			    break;
			case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK:
                port = mDevice.getSpc()[1];
                break;
			}
			return port;
		}
	 
	 /**
	  * Picks the same device-side ports as getLocalPort; getTunnel then asks the controller to map
	  * that destination port to a client-side port on the relay tunnel.
	  */
	 private int getRelayPort(int type) 
	 {
		 int port = 0;
			switch(type)
			{
			case TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT:
			case TunnelServcType.TUNNEL_SERVC_TYPE_HTTP:
				port = Integer.parseInt(mDevice.getDeviceInfo()[0]);
			    break;
			case TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS:
				port = Integer.parseInt(mDevice.getDeviceInfo()[1]);
				break;
			case TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW:
				port = DEFAULT_NVR_LOCAL_LIVEVIEW_HTTP_PORT;
				break;
			case TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY:
				port = DEFAULT_NVR_LOCAL_PLAYBACK_HTTP_PORT;
			   break;		  
			case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP:
			    port = mDevice.getSharePort()[0];
			    break;
			case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS:
			    port = mDevice.getSharePort()[1];
			    break;
			case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP:
			    port = mDevice.getLiveView()[0];
			    break;
			case TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS:
			    port = mDevice.getLiveView()[1];
			    break;
			case TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK:
			    port = mDevice.getSpc()[0];
			    break;
			}
		return port;
	 }
	 
	/**
	 * INIT returns 0 right away, and UNKNOW reaches the default branch and also returns 0, so
	 * callers get a usable port only after a path is chosen. For RELAY, the destination port is
	 * registered with the controller under slot 0's bid and the mapped port is returned. For
	 * example, HTTP with device info entry 0 equal to "80" calls tsa_add_dst_port(bid, 80, 0x02)
	 * and returns tsa_get_port_mapping(bid, 80).
	 */
	public int getTunnel(int servc_type) 
	{
		Logers.d("getTunnel " + getTunnelServcTypeName(servc_type));
		ConnType type =  connType();
		int port = 0;
		switch (type)
		{	
			case INIT:
			{
				return 0;
			}
			case LOCAL:
			{
				port = getLocalPort(servc_type);
				break;
			}
			case REMOTE:
			{
				port = getRemotePort(servc_type);
				break;
			}
			case RELAY:
			{
				port = getRelayPort(servc_type);
				SystemConfig config = mDevice.getSystemConfig(0);
				mController.tsa_add_dst_port(config.getMyBid(), port, servc_type);				
				port = mController.tsa_get_port_mapping(config.getMyBid(), port);
				break;
			}
			default:
			   break;
		}
		Logers.d(type.name() + " " + getTunnelServcTypeName(servc_type) + " " + port);
		return port;
	}
	
	/**
	 * Same as getTunnel but uses the relay configuration in the given slot; a slot without a
	 * config throws NullPointerException in the RELAY branch.
	 */
	public int getMultiTunnel(int servc_type, int tunnelIndex)
	{
		Logers.d("getTunnel (MultiTunnel)" + getTunnelServcTypeName(servc_type));
		ConnType type =  connType();
		int port = 0;
		switch (type)
		{	
			case INIT:
			{
				return 0;
			}
			case LOCAL:
			{
				port = getLocalPort(servc_type);
				break;
			}
			case REMOTE:
			{
				port = getRemotePort(servc_type);
				break;
			}
			case RELAY:
			{
				port = getRelayPort(servc_type);
				SystemConfig config = mDevice.getSystemConfig(tunnelIndex);
				mController.tsa_add_dst_port(config.getMyBid(), port, servc_type);				
				port = mController.tsa_get_port_mapping(config.getMyBid(), port);
				break;
			}
			default:
			   break;
		}
		Logers.d("(MultiTunnel:" + tunnelIndex + ")" + type.name() + " " + getTunnelServcTypeName(servc_type) + " " + port);
		return port;
	}
	
	/**
	 * Has a side effect: it clears enableMultiTunnel when the device lacks CAP_HTTP_TUNNEL. When
	 * the flag is already false, && short-circuits and mDevice is not read, so the call is
	 * harmless before any device is set.
	 */
	public boolean isSupportMultiTunnel()
	{
		boolean result = true;
		if(enableMultiTunnel && (mDevice.getCap() & CAP_HTTP_TUNNEL) > 0)
		{
			result = true;
		}
		else
		{
			enableMultiTunnel = false;			//失败时强制关闭enableMultiTunnel，确保后续不会使用MultiTunnel
			result = false;
		}
		return result;
	}
	
	
	/**
	 * Races all three paths. The state is reset to INIT before the device query, and the
	 * generation is captured first so that a stopTunnel during the query can be detected
	 * afterwards. The move to UNKNOW must come before any thread starts, because
	 * relayConnectByMode aborts and RelayThread refuses to claim RELAY unless the state is UNKNOW.
	 */
	public void createTunnel(final Device device)
	{
		setConnType(ConnType.INIT);
		mDevice = device;
		final int tunnelIndex = mTunnelIndex;

		LogUtil.d(TAG, "TunnelWorker version: " + TUNNEL_WORKER_VERSION);
		LogUtil.d(TAG, "createTunnel: " + device.getMydlinkno() + " tunnelIndex: " + tunnelIndex);

		// Runs on the caller's thread, before any connect thread exists, so the probes see the
		// device fields this query fills in.
		SignalingApiHelper.queryDeviceInfo(mSevAddress, device);



		onDeviceInfo(device);

		// stopTunnel increments mTunnelIndex, so a mismatch here means the tunnel was stopped
		// while the query ran; returning early keeps the state at INIT and starts no threads.
		if (tunnelIndex != mTunnelIndex)
		{
			LogUtil.d(TAG, "user canneled. tunnelIndex: " + tunnelIndex + " newIndex: " + mTunnelIndex);
			return;
		}

		setConnType(ConnType.UNKNOW);
		onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_NOT_READY, TunnelConnType.TUNNEL_CONN_TYPE_UNKNOW, TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);

		// Error reporting is off for both probes, so a failed probe stays silent and RelayThread
		// alone reports the final outcome after joining both.
		mLocalConn = new LocalThread(device, tunnelIndex);
		((LocalThread)mLocalConn).setReportError(false);

		mRemoteConn = new RemoteThread(device, tunnelIndex);
		((RemoteThread)mRemoteConn).setReportError(false);

		mRelayConn = new RelayThread(device, tunnelIndex);

		// Start order does not decide the winner; whichever probe first calls setConnType cancels
		// the others, and the relay thread waits on both probes before it acts.
		mLocalConn.start();
		mRemoteConn.start();
		mRelayConn.start();		
	}

	/**
	 * Tries only the requested path. reportError is true, so a failed local or remote probe
	 * reports ERROR itself. A relay attempt still joins whatever thread objects mLocalConn and
	 * mRemoteConn hold from an earlier call.
	 */
	public void createTunnel(final Device device, final TunnelConnType connType)
	{
		setConnType(ConnType.INIT);
		mDevice = device;
		final int tunnelIndex = mTunnelIndex;

		LogUtil.d(TAG, "TunnelWorker version: " + TUNNEL_WORKER_VERSION);
		LogUtil.d(TAG, "createTunnel: " + device.getMydlinkno() + " tunnelIndex: " + tunnelIndex);
		
		SignalingApiHelper.queryDeviceInfo(mSevAddress, device);

		onDeviceInfo(device);

		if (tunnelIndex != mTunnelIndex)
		{
			LogUtil.d(TAG, "user canneled. tunnelIndex: " + tunnelIndex + " newIndex: " + mTunnelIndex);
			return;
		}
		
		setConnType(ConnType.UNKNOW);
		onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_NOT_READY, TunnelConnType.TUNNEL_CONN_TYPE_UNKNOW, TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);

		switch (connType)
		{
			case TUNNEL_CONN_TYPE_LOCAL:
			{
				mLocalConn = new LocalThread(device, tunnelIndex);
				((LocalThread)mLocalConn).setReportError(true);
				
				mLocalConn.start();				
				break;
			}
			case TUNNEL_CONN_TYPE_REMOTE:
			{
				mRemoteConn = new RemoteThread(device, tunnelIndex);
				((RemoteThread)mRemoteConn).setReportError(true);
				
				mRemoteConn.start();
				break;
			}
			case TUNNEL_CONN_TYPE_RELAY:
			{
				mRelayConn = new RelayThread(device, tunnelIndex);
				
				mRelayConn.start();
				break;
			}
			// For INIT or UNKNOW no thread starts, and the state stays UNKNOW after the NOT_READY
			// callback.
			default:
			{
				break;
			}
		}
	}

	public void stopTunnel()
	{
		stopTunnel(true);
	}
	
	/**
	 * The generation is incremented first so that in-flight threads discard their results. A LOCAL
	 * or REMOTE tunnel needs only a state reset and a CLOSED callback. Any other state goes
	 * through the relay teardown: release keys in the background, stop each controller slot, stop
	 * the monitor. In that branch CLOSED is reported only if the monitor was still running or
	 * never existed, because the monitor reports its own failure before it ends.
	 */
	public void stopTunnel(boolean enableCallback)
	{
		mTunnelIndex++;
		if (mDevice != null)
		{
            LogUtil.d(TAG, "stopTunnel: mydlinkno: " + mDevice.getMydlinkno());
			if (connType() == ConnType.LOCAL || connType() == ConnType.REMOTE)
			{
				if (connType() == ConnType.LOCAL)
				{
					setConnType(ConnType.INIT);
					if (enableCallback)
						onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_CLOSED, TunnelConnType.TUNNEL_CONN_TYPE_LOCAL, TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
				}
				else 
				{
					setConnType(ConnType.INIT);
					if (enableCallback)
						onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_CLOSED, TunnelConnType.TUNNEL_CONN_TYPE_REMOTE, TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
				}
			}
			else
			{
				setConnType(ConnType.INIT);
				closeXstuntAndRelay(mDevice);
				Logers.d("Success stop and terminate all the tunnel and set the tas state to idle");
				
				boolean tunnelListenThreadRuningState = true;
				SystemConfig config0 = mDevice.getSystemConfig(0);
				SystemConfig config1 = mDevice.getSystemConfig(1);
				if (isSupportMultiTunnel()&&config1!=null)
				{	
				    // Slot 1 is stopped before slot 0, and tsa_terminate follows each stop; each
				    // slot's keep-alive failure count is reset so a later tunnel starts from zero.
				    mController.tsa_stop(config1.getMyBid());
			        mController.tsa_terminate();
                    config1.resetFailedCount();
				}
				
				if(config0!=null)
				{
				    mController.tsa_stop(config0.getMyBid());
			        mController.tsa_terminate();
                    config0.resetFailedCount();
				}
				if(mTunnelStateListenThread != null)
				{
					tunnelListenThreadRuningState = mTunnelStateListenThread.getRuningState();
					Logers.d("The tunnel listen state thread running state is " + tunnelListenThreadRuningState);
					if (tunnelListenThreadRuningState)
					{
						mTunnelStateListenThread.setState(false);
					}
				}
				// tunnelListenThreadRuningState starts true, so CLOSED is also reported when no
				// monitor was ever created, for example when stopping from INIT or UNKNOW.
				if (enableCallback && tunnelListenThreadRuningState)
					onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_CLOSED, TunnelConnType.TUNNEL_CONN_TYPE_RELAY, TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
			}
		}
	}
	
	/**
	 * Relay teardown used by RelayThread when it does not claim the tunnel. It bumps the
	 * generation and interrupts every connect thread, but changes no state and makes no callback,
	 * leaving both to the caller.
	 */
	private void stopRelayThreads()
	{	
		mTunnelIndex++;
		cancelAllThreads();
		if (mDevice != null)
		{
            LogUtil.d(TAG, "stopTunnel: mydlinkno: " + mDevice.getMydlinkno());
				closeXstuntAndRelay(mDevice);
				Logers.d("Success stop and terminate all the tunnel and set the tas state to idle");
				
				SystemConfig config0 = mDevice.getSystemConfig(0);
				SystemConfig config1 = mDevice.getSystemConfig(1);
				if (isSupportMultiTunnel()&&config1!=null)
				{	
				    mController.tsa_stop(config1.getMyBid());
			        mController.tsa_terminate();
                    config1.resetFailedCount();
				}
				
				if(config0!=null)
				{
				    mController.tsa_stop(config0.getMyBid());
			        mController.tsa_terminate();
                    config0.resetFailedCount();
				}
				
				
				if(mTunnelStateListenThread != null)
				{
					boolean tunnelListenThreadRuningState = mTunnelStateListenThread.getRuningState();
					Logers.d("The tunnel listen state thread running state is " + tunnelListenThreadRuningState);
					if (tunnelListenThreadRuningState)
					{
						mTunnelStateListenThread.setState(false);
					}
				}
			}

	}

	/**
	 * Requests tssmc.php with the slot's bid and peer id, using 5-second connect and read
	 * timeouts. It returns the response body only for a 200 status with an entity; a non-200
	 * status, a missing entity, an I/O error or a missing slot all give null.
	 */
	private String release_key(Device camera, int index)
	{
		LogUtil.d(TAG, "release key");
		String myBid = null;
		String peerId = null;
		String url = null;
		DefaultHttpClient httpClient = null;
		HttpGet httpGet = null;		
		String response_tssm = null;
		
		SystemConfig systemConfig = camera.getSystemConfig(index);
		if(systemConfig != null)
		{
			myBid = systemConfig.getMyBid();
			peerId = systemConfig.getPeerId();
					
			// A site string containing the literal domain is used directly as the host over plain
			// HTTP; any other site falls back to the configured server address with a fixed path
			// prefix.
			if (camera.getSite().contains("mydlink.com"))
			{
		    	url = "http://" + camera.getSite() + "/tssmc.php?bid=" + myBid + "&did=" + peerId;
			} 
			else
			{			    
				url = mSevAddress + "/8D/tssm/tssmc.php?bid=" + myBid + "&did=" + peerId;		
			}

			httpClient = HttpClientHelper.getClient(url);     
	        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
	        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);
            LogUtil.d(TAG, "releaseKey_url = " + url);
			httpGet = new HttpGet(url);
	
			int statusCode = 0;

			try {// execute and get the response from the server
				HttpResponse response = httpClient.execute(httpGet);
				statusCode = response.getStatusLine().getStatusCode();			
	            LogUtil.d(TAG, "statusCode = " + statusCode);
		        if (statusCode != HttpStatus.SC_OK) {
		            return response_tssm;
		        }
		        
		        HttpEntity entity = response.getEntity();
		        if (entity == null) {
		            return response_tssm;
		        }
		        response_tssm = EntityUtils.toString(entity);
			} catch (ClientProtocolException e) {				
				e.printStackTrace();
			} catch (IOException e) {			
				e.printStackTrace();
			} finally {
				// Runs after every outcome, including the early returns, so each call shuts down
				// the connection manager of the client it obtained.
				httpClient.getConnectionManager().shutdown();
			}
		}

		return response_tssm;
	}
	
	/**
	 * Starts a background release and returns at once; the synchronized modifier covers only the
	 * thread start. Each slot gets up to 5 attempts with no delay between them and stops at the
	 * first body beginning with "SUCCESS". For example, if slot 0 returns null five times, the
	 * loop moves on to slot 1 after the fifth try. The slot count is decided inside the new
	 * thread, from the multi-tunnel flag at that moment.
	 */
	private synchronized void closeXstuntAndRelay(final Device camera) {	
		
		Thread releaseThread = new Thread() {			
			
				public void run() {
					try{
						int tunnelNumber = 1;
						if (isSupportMultiTunnel()) {
							LogUtil.d(TAG, "begin to release key(multi tunnel)");
							tunnelNumber = 2;
						} else {
							LogUtil.d(TAG, "begin to release key(single tunnel)");
						}
						for (int index = 0; index < tunnelNumber; index++) {
							for (int re_count = 0; re_count < 5; re_count++) {
								String response_tssm = release_key(camera, index);
								if (response_tssm != null && response_tssm.startsWith("SUCCESS")) {
									LogUtil.d(TAG,
											"tunnel:" + index + " release key successfully");
									break;
								} else {
									LogUtil.d(TAG, "tunnel:" + index + " cuntinue release key()");
								}
							}
						}
					}
					catch (Exception e){
						e.printStackTrace();						
					}
				}
			};
			
		releaseThread.start();
	}
	
	/**
	 * Takes the 17 characters that start 8 past the keyword, which skips "macaddr" and one
	 * separator, then removes the colons. For example, "macaddr=00:11:22:33:44:55" gives
	 * "001122334455". If neither spelling occurs, index stays -1 and the cut starts at 7; input
	 * that is too short throws StringIndexOutOfBoundsException, which getMacAddressByIp catches.
	 */
	private String getMacAddress(String strInfo) {
		int index = strInfo.indexOf("macaddr");
		if (index == -1) {
			index = strInfo.indexOf("Macaddr");
		}
		String mac = strInfo.substring(index + 8, index + 25);
		return mac.replaceAll(":", "");
	}

	/**
	 * Returns the colon-free MAC from info.cgi, or null on any failure, since all exceptions are
	 * caught. Callers compare the result case-insensitively with device.getMac(), so a match also
	 * requires device.getMac() to be stored without colons.
	 */
	protected String getMacAddressByIp(String url, int timeout) {
		HttpGet httpGet = new HttpGet(url);

		DefaultHttpClient httpClient = HttpClientHelper.getClient(url);
		// Set connection timeouts
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
		HttpConnectionParams.setStaleCheckingEnabled(httpClient.getParams(), true);
		String macAddr = null;
		try {
			macAddr = HttpClientHelper.getString(httpClient, httpGet);
			LogUtil.d(TAG, ""+macAddr);
			macAddr = getMacAddress(macAddr);
			LogUtil.d(TAG, "MAC = "+macAddr);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		finally {
			httpClient.getConnectionManager().shutdown();
		}

		return macAddr;
	}
	
	/**
	 * Success means only that the body was fetched without an exception; its content is logged and
	 * not checked.
	 */
	protected boolean checkLiveViewByIp(String url, int timeout)
	{
		boolean result = true;
        HttpGet httpGet = new HttpGet(url);
        
        DefaultHttpClient httpClient = HttpClientHelper.getClient(url);
        // Set connection timeouts
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
        HttpConnectionParams.setStaleCheckingEnabled(httpClient.getParams(), true);
        try
        {
        	String strInfo = HttpClientHelper.getString(httpClient, httpGet);
        	LogUtil.d(TAG, ""+strInfo);
        }
        catch(Exception e)
        {
        	result = false;
        	e.printStackTrace();
        }

        finally
        {
        	httpClient.getConnectionManager().shutdown();
        }
		return result;
	}
	
    /**
     * Sends a hand-written HTTP/1.1 GET over a raw socket, GBK-encoded in both directions, and
     * returns true as soon as any response line contains one of the two markers. Because the
     * request asks for keep-alive, a server that holds the connection open without sending a
     * marker ends the loop only when the read timeout throws; that exception is caught and gives
     * false, so a failed probe can take up to the full timeout.
     */
    protected boolean checkUpplayOrUpviewByIp(String host, int port, int timeout) 
	{
		boolean result = false;
		Socket socket = new Socket();
		BufferedWriter httpGetWriter = null;
		BufferedReader httpResponse = null;

		try {
			socket.setSoTimeout(timeout);
			socket.connect(new InetSocketAddress(host, port), timeout);
			httpGetWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "GBK"));
			httpGetWriter.write("GET /common/info.cgi HTTP/1.1\r\n");
			httpGetWriter.write("Host: " + host + ":" + port + "\r\n");
			httpGetWriter.write("UserAgent: IE8.0\r\n");
			httpGetWriter.write("Connection: Keep-Alive\r\n");
			httpGetWriter.write("\r\n");
			httpGetWriter.flush();
			httpResponse = new BufferedReader(new InputStreamReader(socket.getInputStream(), "GBK"));
			String lineStr = null;
			while ((lineStr = httpResponse.readLine()) != null) {
				if (lineStr.contains("NUSP") || lineStr.contains("NUPP")) {
					result = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			try {
				if (httpGetWriter != null) {
					httpGetWriter.close();
				}
				if (httpResponse != null) {
					httpResponse.close();
				}
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Tries the three relay modes in an order that starts from the mode that last succeeded for
	 * this device; with no history the order is 2047/2048, then HTTP tunnel if the device has
	 * CAP_HTTP_TUNNEL, then 443/80. Each relayConnectByMode returns 0 on success, and later modes
	 * are tried only while the result is non-zero. For example, with Legacy44380 recorded, the
	 * order becomes 443/80, then 2047/2048, then HTTP tunnel.
	 */
	private int createRelayTunnel(String sevAddress, Device device, int tunnelIndex)
			throws NetAccessException, ResponseNot200Exception,
			SocketException, ResponseIsEmptyException, MaxConnException,
			InvalidRelayIpException, DeviceNotReadyException,
			FailConnectRelayServerException, ServerFullException,
			MsgNotSentException {

		int nPort = -1;
		// If this returns null, relayConnectByMode returns -1 for every mode and the synchronized
		// block below throws NullPointerException, which the calling threads map to
		// CONNECT_TIMEOUT.
		String[] relayParam = SignalingApiHelper.getRelayParams(sevAddress, device);
		ConnectionMode lastConnectionMode = null;
		if (device != null && m_lastConnMap != null) {
			int dev_key = device.getMydlinkno();
			lastConnectionMode = m_lastConnMap.get(dev_key);
		}

		LogUtil.d(TAG, "The last connect mode is -------------"
				+ lastConnectionMode + "-----------------");
		if (lastConnectionMode == null) {
			/* 1. try 2047/2048 */
			nPort = relayConnectByMode(ConnectionMode.Legacy20472048,
					relayParam, device, tunnelIndex);
			if (nPort == 0) {
				Logers
				.d("---------------------Use 2047/2048 connect successfully-------------------------");
			}
			/* 2. try http tunnel */
			if (0 != nPort && (device.getCap() & CAP_HTTP_TUNNEL) != 0) {
				nPort = relayConnectByMode(ConnectionMode.HttpTunnel,
						relayParam, device, tunnelIndex);
				if (nPort == 0) {
					Logers.d("---------------------Use http tunnel "
							+ "connect successfully-------------------------");
				}
			}
			/* 3. try 443/80 */
			if (0 != nPort) {
				nPort = relayConnectByMode(ConnectionMode.Legacy44380,
						relayParam, device, tunnelIndex);
				if (nPort == 0) {
					Logers
					.d("---------------------Use 443/80 connect successfully-------------------------");
				}
			}
		} else {
			// Start with the mode that worked last time for this device
			switch (lastConnectionMode) {
			case Legacy20472048:
				// 1. try 2048/2047 rtsp port
				nPort = relayConnectByMode(lastConnectionMode, relayParam,
						device, tunnelIndex);
				// 2. try http tunnel
				if (0 != nPort && (device.getCap() & CAP_HTTP_TUNNEL) != 0) {
					nPort = relayConnectByMode(ConnectionMode.HttpTunnel,
							relayParam, device, tunnelIndex);
				}
				// 3. try 443/80 port
				if (0 != nPort) {
					nPort = relayConnectByMode(ConnectionMode.Legacy44380,
							relayParam, device, tunnelIndex);
				}
				break;
			case Legacy44380:
				// 1. try 443/80 port
				nPort = relayConnectByMode(lastConnectionMode, relayParam,
						device, tunnelIndex);
				// 2. try 2048/2047 rtsp port
				if (0 != nPort) {
					nPort = relayConnectByMode(ConnectionMode.Legacy20472048,
							relayParam, device, tunnelIndex);
				}
				// 3. try http tunnel
				if (0 != nPort && (device.getCap() & CAP_HTTP_TUNNEL) != 0) {
					nPort = relayConnectByMode(ConnectionMode.HttpTunnel,
							relayParam, device, tunnelIndex);
				}

				break;
			case HttpTunnel:
				// 1. try http tunnel mode
				nPort = relayConnectByMode(lastConnectionMode, relayParam,
						device, tunnelIndex);
				// 2. try 2048/2047 rtsp port
				if (0 != nPort) {
					nPort = relayConnectByMode(ConnectionMode.Legacy20472048,
							relayParam, device, tunnelIndex);
				}
				// 3. try 443/80
				if (0 != nPort) {
					nPort = relayConnectByMode(ConnectionMode.Legacy44380,
							relayParam, device, tunnelIndex);
				}
				break;
			default:
				break;
			}
		}

		// Wait up to one second before reading the result
		synchronized (relayParam) {
			try {
				relayParam.wait(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Get the result and establish the relay tunnel.
		String result = mController.tsa_get_result(relayParam[4], device.getDeviceInfo());
		
		Logers.d("== Setup XStunt Result == " + result);
		String[] result_array = result.split(",");
		int relayLocalPort = Integer.valueOf(result_array[1]);
		if (relayLocalPort < 0) {
			throw new NetAccessException(RELAY_TUNNEL_CONN_IP + ":" + result_array[1]);
		}

		device.getSystemConfig(tunnelIndex).getRelayPort().setRelayport(result_array[1]);

		return Integer.parseInt(result_array[1]);
	}

	/**
	 * Builds a fresh SystemConfig from the parameters: entries 0 to 4 are the two server
	 * addresses, the relay server, the device id and the bid; entries 5 and 6 are optional legacy
	 * ports; entry 7 is the auth token when the array has exactly 8 entries. It returns 0 on
	 * success and non-zero otherwise.
	 */
	private int relayConnectByMode(ConnectionMode mode, final String[] relayParam,
			final Device device, int tunnelIndex) {
		SystemConfig systemConfig = new SystemConfig();
		int nRet = 0;

		if ((null == relayParam) || (null == device)) {
			nRet = -1;
			return nRet;
		}

		if (relayParam.length < 5) {
			nRet = -1;
			return nRet;
		}

		long t1 = System.currentTimeMillis();

		String xStuntServerIp1;
		String xStuntServerIp2;
		String relayServerIp;
		String did;
		String bid;
		RelayPort relayPort = null;

		xStuntServerIp1 = relayParam[0];
		xStuntServerIp2 = relayParam[1];
		relayServerIp = relayParam[2];
		did = relayParam[3];
		bid = relayParam[4];
		String authToken = null;
		if (relayParam.length == 8)
		{
			authToken = relayParam[7];
		}
		systemConfig.setXStuntServerIp1(xStuntServerIp1);
		systemConfig.setXStuntServerIp2(xStuntServerIp2);
		systemConfig.setRelayServerIp(relayServerIp);
		systemConfig.setPeerId(did);
		systemConfig.setMyBid(bid);
		// relayPort is still null here; each mode sets its real port pair below.
		systemConfig.setRelayPort(relayPort);
		systemConfig.setDevice(device);
		systemConfig.setServAddr(mSevAddress);
		if ((device.getCap() & CAP_AUTH_REQUIRED) != 0)
		{
			systemConfig.setAccessKey(device.getInterface());
			systemConfig.setAuthToken(authToken);
		}
		// The new config replaces the slot before the state check below, so the slot is
		// overwritten even when this call aborts.
		device.setSystemConfig(systemConfig, tunnelIndex);

		// Once a local or remote probe has claimed the tunnel, or it has been stopped, every
		// remaining mode returns -1 without touching the controller.
		if (connType() != ConnType.UNKNOW)
		{
			nRet = -1;
			return nRet;
		}

		switch (mode)
		{
			/* try 2047/2048 */
			case Legacy20472048:
			{
				systemConfig.setUseHttpTunnel(false);
				if (relayParam.length > 5) {
					int legacy_relay_port = Integer.parseInt(relayParam[5]);
					int main_relay_port = Integer.parseInt(relayParam[6]);
					relayPort = new RelayPort(legacy_relay_port, main_relay_port);
				} else {
					relayPort = new RelayPort(2047, 2048);
				}
				systemConfig.setRelayPort(relayPort);
				LogUtil.d(TAG, "try legacy relay (2047/2048)");
				// Each mode stops the bid before starting and stops it again after a failure, so a
				// failed attempt leaves nothing active for the next mode to collide with.
				mController.tsa_stop(bid);
				nRet = mController.tsa_input(xStuntServerIp1, xStuntServerIp2, relayServerIp, relayPort);
				if (nRet == 0) {
					nRet = mController.tsa_client_connect(systemConfig, device.getCap(), device);
					if (nRet != 0) {
						mController.tsa_stop(bid);
					}
				} else {
					mController.tsa_stop(bid);
				}
				LogUtil.d(TAG, "try legacy relay (2047/2048) ret = " + nRet);
				LogUtil.d(TAG, "[timer]2047/2048 consume time is : "
						+ (System.currentTimeMillis() - t1));
				break;
			}

			/* try http tunnel */
			case HttpTunnel:
			{
				LogUtil.d(TAG, "try http tunnel");
				// HTTP tunnel mode uses port 80 for both relay ports and skips tsa_input, going
				// straight to the client connect.
				relayPort = new RelayPort(80, 80);
				systemConfig.setRelayPort(relayPort);
				systemConfig.setUseHttpTunnel(true);
				mController.tsa_stop(bid);
				nRet = mController.tsa_client_connect(systemConfig, device.getCap(), device);
				if (nRet != 0) {
					mController.tsa_stop(bid);
				}
				LogUtil.d(TAG, "http tunnel ret = " + nRet);
				LogUtil.d(TAG, "[timer]httptunnel consume time is : "
						+ (System.currentTimeMillis() - t1));

				break;
			}

			case Legacy44380:
			{
				LogUtil.d(TAG, "try legacy relay (443/80)");
				systemConfig.setUseHttpTunnel(false);
				relayPort = new RelayPort(443, 80);
				systemConfig.setRelayPort(relayPort);
				mController.tsa_stop(bid);
				nRet = mController.tsa_input(xStuntServerIp1, xStuntServerIp2, relayServerIp, relayPort);
				if (nRet == 0) {
					nRet = mController.tsa_client_connect(systemConfig, device.getCap(), device);
					if (nRet != 0) {
						mController.tsa_stop(bid);
					}
				} else {
					mController.tsa_stop(bid);
				}
				LogUtil.d(TAG, "try legacy relay (443/80) ret = " + nRet);
				LogUtil.d(TAG, "[timer]443/80 consume time is : "
						+ (System.currentTimeMillis() - t1));
				break;
			}
			default:break;
		}
		
		// Only a success is recorded, and not while a local or remote path holds the state, so the
		// next attempt for this device starts from this mode.
		if (nRet == 0) {
			int dev_key = device.getMydlinkno();
			if (m_lastConnMap != null && mConnType != ConnType.LOCAL && mConnType != ConnType.REMOTE) {
				m_lastConnMap.put(dev_key, mode);
			}
		}

		return nRet;
	}
	
	/**
	 * Process-wide, shared by every TunnelWorker and keyed by the device's number;
	 * createRelayTunnel reads it to order its attempts and relayConnectByMode writes it.
	 */
	private static HashMap<Integer, ConnectionMode> m_lastConnMap = new HashMap<Integer, ConnectionMode>();

	/**
	 * Base for the probe and relay threads: it keeps the device and the generation captured when
	 * the thread was created, which run compares with the worker's current mTunnelIndex.
	 */
	private abstract class ConnectThread extends Thread
	{
		protected Device device;
		protected int tunnelIndex;

		public ConnectThread(Device device, int tunnelIndex)
		{
			this.device = device;
			this.tunnelIndex = tunnelIndex;
		}
	}
	
	/**
	 * Monitors an established relay tunnel once a second. It ends the tunnel when a slot's
	 * keep-alive failure count exceeds mRetryCount or the controller reports a receive close, and
	 * it stops when the generation changes or any exception occurs. Its own mTunnelIndex shadows
	 * the outer field, so the outer one is reached through TunnelWorker.this.
	 */
	private class ListenTunnelStateThread extends Thread
	{
		/**
		 * Volatile because stopTunnel and stopRelayThreads clear it from another thread; run
		 * checks it between passes.
		 */
		private volatile boolean mState = true;
		private int mTunnelIndex = -1;
		public void setState(boolean state)
		{
			mState = state;
		}
		
		public boolean getRuningState()
		{
			return mState;
		}
		
		public ListenTunnelStateThread(int index)
		{
			mTunnelIndex = index;
		}

		/**
		 * Checks every active slot once, then sleeps. An interrupt during the sleep throws and
		 * clears mState, which ends run.
		 */
		private void mainLoop()
		{
			try {
				String strResult = "-1";
				
				int tunnelNumber = 1;
				if(TunnelWorker.this.isSupportMultiTunnel())
				{
					tunnelNumber = 2;
				}
				for(int tunnel = 0; tunnel < tunnelNumber; tunnel++)
				{
					if (TunnelWorker.this.mDevice != null&& TunnelWorker.this.mDevice.getSystemConfig(tunnel)!=null&&
							TunnelWorker.this.mDevice.getSystemConfig(tunnel).getFailedCount() > mRetryCount) {
						// stopTunnel(false) bumps the generation and tears down the relay without
						// a callback, and this thread then reports ERROR with CONNECT_TIMEOUT
						// itself. Storing "-1" as the slot's relay port marks that slot as no
						// longer usable.
						Logers.d("The sending keep alive failed times had reached the max");
						TunnelWorker.this.mDevice.getSystemConfig(tunnel).getRelayPort()
								.setRelayport(strResult);
						stopTunnel(false);
						setConnType(ConnType.INIT);
						onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_ERROR, TunnelConnType.TUNNEL_CONN_TYPE_RELAY, TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
						mState = false;
						TunnelWorker.this.mDevice.getSystemConfig(tunnel)
								.resetFailedCount();
					}
					// A -1 from isTunnelRecvClose means the slot's tunnel was closed; this is
					// reported as CLOSED with the UNKNOWN code rather than as an error.
					if (TunnelWorker.this.mDevice != null&& TunnelWorker.this.mDevice.getSystemConfig(tunnel)!=null&&
							TunnelWorker.this.mController.isTunnelRecvClose(TunnelWorker.this.mDevice.getSystemConfig(tunnel).getMyBid()) == -1) {
						TunnelWorker.this.mDevice.getSystemConfig(tunnel).getRelayPort()
								.setRelayport(strResult);
						stopTunnel(false);
						setConnType(ConnType.INIT);
						onTunnelState(mDevice, TunnelConnState.TUNNEL_CONN_STATE_CLOSED, TunnelConnType.TUNNEL_CONN_TYPE_RELAY, TunnelErrorCode.TUNNEL_ERROR_CODE_UNKNOWN);
						mState = false;
						TunnelWorker.this.mDevice.getSystemConfig(tunnel)
								.resetFailedCount();
					}
					// Catches a stop made elsewhere, and also trips right after either branch
					// above, because stopTunnel has already incremented the outer counter.
					if (mTunnelIndex != TunnelWorker.this.mTunnelIndex) {
						Logers.d("ListenTunnelStateThread moniter trigered stop tunnel !");
						setConnType(ConnType.INIT);
						mState = false;
					}					
					
				}
				
				sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
				mState = false;
			}
		}
		
		public void run()
		{
			while (mState)
			{
				mainLoop();
			}
		}
	}

	private class LocalThread extends ConnectThread
	{
		private boolean reportError;

		public void setReportError(boolean reportError)
		{
			this.reportError = reportError;
		}
		
		public LocalThread(Device device, int tunnelIndex)
		{
			super(device, tunnelIndex);
		}

		/**
		 * Runs one probe for each flag set in getServcType() and returns false at the first that
		 * fails; a value of 0 passes with no probe at all. For example, 0x03 with CAP_SSL_ENABLED
		 * probes HTTP and HTTPS info.cgi for DEFAULT and then HTTP again for the HTTP flag. Flags
		 * and MAC come from this thread's device, while IPs and ports come from
		 * TunnelWorker.this.mDevice.
		 */
		private boolean checkLocalConnect()
		{
			boolean result = true;
			if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT) > 0)//HTTP connection cap
			{
				String httpGetString = String.format(HTTP_INFO_CGI_STRING_FORMAT, TunnelWorker.this.mDevice.getLocalIP(),
	                   Integer.parseInt(TunnelWorker.this.mDevice.getDeviceInfo()[0]));
				
				String macAddr = getMacAddressByIp(httpGetString, CONNECTION_TIMEOUT_LOCAL);
				// A match needs a non-empty MAC equal, ignoring case, to device.getMac(); a null
				// or empty reply counts as a failure.
				if(macAddr != null && !"".equals(macAddr) && macAddr.toUpperCase().equals(device.getMac().toUpperCase()))
				{
					if((device.getCap() & CAP_SSL_ENABLED) > 0)//HTTPS connection cap
					{
						String httpsGetString = String.format(HTTPS_INFO_CGI_STRING_FORMAT, TunnelWorker.this.mDevice.getLocalIP(),
				                   Integer.parseInt(TunnelWorker.this.mDevice.getDeviceInfo()[1]));
						
						String httpsMacAddr = getMacAddressByIp(httpsGetString, CONNECTION_TIMEOUT_LOCAL);
						if(httpsMacAddr != null && !"".equals(httpsMacAddr) && httpsMacAddr.toUpperCase().equals(device.getMac().toUpperCase()))
						{
							
						}
						else
						{
							return false;
						}
					}
				}
				else
				{
					return false;
				}
			}
			
			if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_HTTP) > 0)//HTTP XStunt service
			{
				String httpGetString = String.format(HTTP_INFO_CGI_STRING_FORMAT, TunnelWorker.this.mDevice.getLocalIP(),
	                   Integer.parseInt(TunnelWorker.this.mDevice.getDeviceInfo()[0]));
				String macAddr = getMacAddressByIp(httpGetString, CONNECTION_TIMEOUT_LOCAL);
				if(macAddr != null && !"".equals(macAddr) && macAddr.toUpperCase().equals(device.getMac().toUpperCase()))
				{
					
				}
				else
				{
					return false;
				}
			}
			
			if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS) > 0)//HTTPS XStunt service
			{
				String httpsGetString = String.format(HTTPS_INFO_CGI_STRING_FORMAT, TunnelWorker.this.mDevice.getLocalIP(),
	                   Integer.parseInt(TunnelWorker.this.mDevice.getDeviceInfo()[1]));
				String httpsMacAddr = getMacAddressByIp(httpsGetString, CONNECTION_TIMEOUT_LOCAL);
				if(httpsMacAddr != null && !"".equals(httpsMacAddr) && httpsMacAddr.toUpperCase().equals(device.getMac().toUpperCase()))
				{
					
				}
				else
				{
					return false;
				}
			}
			
			if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY) > 0)//NVR Playback service by Local
			{
				result = checkUpplayOrUpviewByIp(TunnelWorker.this.mDevice.getLocalIP(), DEFAULT_NVR_LOCAL_PLAYBACK_HTTP_PORT, DEFAULT_NVR_TIME_OUT);
				if(!result)
				{
					return false;
				}
			}

			if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW) > 0)//NVR Liveview Service by Local
			{ 
				result = checkUpplayOrUpviewByIp(TunnelWorker.this.mDevice.getLocalIP(), DEFAULT_NVR_LOCAL_LIVEVIEW_HTTP_PORT, DEFAULT_NVR_TIME_OUT);
				if(!result)
				{
					return false;
				}
			}
				
			if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP) > 0)//Shareport HTTP service by Local
			{
				result = localShareport(device, false);
				if(!result)
				{
					return false;
				}
			}
			
			if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS) > 0)//Shareport HTTPS service by Local
			{
				result = localShareport(device, true);
				if(!result)
				{
					return false;
				}
			}
			
			// The check flag is probed over HTTPS on spc slot 0 and must return the device's MAC.
			if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK) > 0)//Shareport HTTPS service check by Local
            {
			    String httpsGetString = String.format(HTTPS_INFO_CGI_STRING_FORMAT, TunnelWorker.this.mDevice.getLocalIP(),
                        TunnelWorker.this.mDevice.getSpc()[0]);
                String httpsMacAddr = getMacAddressByIp(httpsGetString, CONNECTION_TIMEOUT_LOCAL);
                if(httpsMacAddr != null && !"".equals(httpsMacAddr) && httpsMacAddr.toUpperCase().equals(device.getMac().toUpperCase()))
                {
                    
                }
                else
                {
                    return false;
                }
            }

			
            if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP) > 0) // Liveview HTTP by Local
            {
                String httpGetString = String.format(HTTP_INFO_CGI_STRING_FORMAT, TunnelWorker.this.mDevice.getLocalIP(),
                        TunnelWorker.this.mDevice.getLiveView()[0]);
                result = checkLiveViewByIp(httpGetString, CONNECTION_TIMEOUT_LOCAL);
                if(!result)
                {
                    return false;
                }
                
            }
            
            if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS) > 0) // Liveview HTTPS by Local
            {
                String httpsGetString = String.format(HTTPS_INFO_CGI_STRING_FORMAT, TunnelWorker.this.mDevice.getLocalIP(),
                        TunnelWorker.this.mDevice.getLiveView()[1]);
                result = checkLiveViewByIp(httpsGetString, CONNECTION_TIMEOUT_LOCAL);
                if(!result)
                {
                    return false;
                }
                
            }
			
			return true;
		}

		/**
		 * Only the generation that started this thread may change the state. On success,
		 * setConnType(LOCAL) interrupts the remote and relay threads, and the relay thread later
		 * finds the state is no longer UNKNOW and tears down quietly.
		 */
		public void run()
		{
			boolean result = checkLocalConnect();

			if (result)
			{
				// Report to the caller that client has connected to the camera locally.
				if(tunnelIndex == mTunnelIndex)
				{
					setConnType(ConnType.LOCAL);
					onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_READY, TunnelConnType.TUNNEL_CONN_TYPE_LOCAL, TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
				}
			}
			else if(reportError)
			{
				if(tunnelIndex == mTunnelIndex)
				{
					setConnType(ConnType.INIT);
					onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_ERROR, TunnelConnType.TUNNEL_CONN_TYPE_LOCAL, TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
				}
				
			}
		}
	}

	private class RemoteThread extends ConnectThread
	{
		private boolean reportError;

		public void setReportError(boolean reportError)
		{
			this.reportError = reportError;
		}
		
		public RemoteThread(Device device, int tunnelIndex)
		{
			super(device, tunnelIndex);
		}

		/**
		 * Same sequence of probes as the local check, but against the device's UPnP address and
		 * the remote slots (device info entries 2 and 3, share and live-view slots 2 and 3, spc
		 * slot 1, and the reported NVR ports).
		 */
		private boolean checkRemoteConnect()
		{
			boolean result = true;
			if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_DEFAULT) > 0)
			{
				String upnpHttpUrl = String.format(HTTP_INFO_CGI_STRING_FORMAT, TunnelWorker.this.mDevice.getUpnpIP(),
						Integer.parseInt(TunnelWorker.this.mDevice.getDeviceInfo()[2]));
				String upnpMacAdrr = getMacAddressByIp(upnpHttpUrl, CONNECTION_TIMEOUT_REMOTE);
				if (upnpMacAdrr != null && !"".equals(upnpMacAdrr)) {
					if(upnpMacAdrr.toUpperCase().equals(device.getMac().toUpperCase()))
					{
						if((device.getCap() & CAP_SSL_ENABLED) > 0)//HTTPS connection cap
						{
							String httpsGetString = String.format(HTTPS_INFO_CGI_STRING_FORMAT, TunnelWorker.this.mDevice.getUpnpIP(),
					                  Integer.parseInt(TunnelWorker.this.mDevice.getDeviceInfo()[3]));				
							String httpsUpnpMacAdrr = getMacAddressByIp(httpsGetString, CONNECTION_TIMEOUT_REMOTE);
							if (httpsUpnpMacAdrr != null && !"".equals(httpsUpnpMacAdrr)) {
								if(httpsUpnpMacAdrr.toUpperCase().equals(device.getMac().toUpperCase()))
								{
									
								}
								else{
									return false;
								}							
							} 
							else {
								return false;
							}
						}
					}
					else {
						return false;
					}
				} else {
					return false;
				}
			}
			
			if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_HTTP) > 0)//HTTP XStunt service
			{
				String upnpHttpUrl = String.format(HTTP_INFO_CGI_STRING_FORMAT, TunnelWorker.this.mDevice.getUpnpIP(),
	                   Integer.parseInt(TunnelWorker.this.mDevice.getDeviceInfo()[2]));
				
				String upnpMacAdrr = getMacAddressByIp(upnpHttpUrl, CONNECTION_TIMEOUT_REMOTE);
				if (upnpMacAdrr != null && !"".equals(upnpMacAdrr)) {
					if(upnpMacAdrr.toUpperCase().equals(device.getMac().toUpperCase()))
					{
						
					}
					else{
						return false;
					}
				} else {
					return false;
				}
			}
			
			if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_HTTPS) > 0)//HTTPS XStunt service
			{
				String upnpHttpsUrl = String.format(HTTPS_INFO_CGI_STRING_FORMAT, TunnelWorker.this.mDevice.getUpnpIP(),
	                   Integer.parseInt(TunnelWorker.this.mDevice.getDeviceInfo()[3]));
				
				String httpsMacAdrr = getMacAddressByIp(upnpHttpsUrl, CONNECTION_TIMEOUT_REMOTE);
				if (httpsMacAdrr != null && !"".equals(httpsMacAdrr)) {
					if(httpsMacAdrr.toUpperCase().equals(device.getMac().toUpperCase()))
					{
						
					}
					else{
						return false;
					}
				} else {
					return false;
				}
			}
			
			if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_UPPLAY) > 0)//NVR Playback service by Remote
			{
				result = checkUpplayOrUpviewByIp(TunnelWorker.this.mDevice.getUpnpIP(), TunnelWorker.this.mDevice.getUpplay(), DEFAULT_NVR_TIME_OUT);
				if(!result)
				{
					return false;
				}
			}

			if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_UPVIEW) > 0)//NVR Liveview service by Remote
			{
				result = checkUpplayOrUpviewByIp(TunnelWorker.this.mDevice.getUpnpIP(), TunnelWorker.this.mDevice.getUpview(), DEFAULT_NVR_TIME_OUT);
				if(!result)
				{
					return false;
				}
			}
			
			if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP) > 0)//Shareport HTTP service by Remote
			{
				result = remoteShareport(device, false);
				if(!result)
				{
					return false;
				}
			}
			
			if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS) > 0)//Shareport HTTPS service by Remote
			{
				result = remoteShareport(device, true);
				if(!result)
				{
					return false;
				}
			}			
			
			if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_CHECK) > 0)//Shareport HTTPS service check by Remote
            {
			    String httpsGetString = String.format(HTTPS_INFO_CGI_STRING_FORMAT, TunnelWorker.this.mDevice.getUpnpIP(),
			            TunnelWorker.this.mDevice.getSpc()[1]);
                String httpsMacAddr = getMacAddressByIp(httpsGetString, CONNECTION_TIMEOUT_LOCAL);
                if(httpsMacAddr != null && !"".equals(httpsMacAddr) && httpsMacAddr.toUpperCase().equals(device.getMac().toUpperCase()))
                {
                    
                }
                else
                {
                    return false;
                }
            }
			
            if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP) > 0) // Liveview HTTP by Remote
            {
                String httpGetString = String.format(HTTP_INFO_CGI_STRING_FORMAT, TunnelWorker.this.mDevice.getUpnpIP(),
                        TunnelWorker.this.mDevice.getLiveView()[2]);
                result = checkLiveViewByIp(httpGetString, CONNECTION_TIMEOUT_LOCAL);
                if(!result)
                {
                    return false;
                }
                
            }
            
            if((device.getServcType() & TunnelServcType.TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS) > 0) // Liveview HTTPS by Remote
            {
                String httpsGetString = String.format(HTTPS_INFO_CGI_STRING_FORMAT, TunnelWorker.this.mDevice.getUpnpIP(),
                        TunnelWorker.this.mDevice.getLiveView()[3]);
                result = checkLiveViewByIp(httpsGetString, CONNECTION_TIMEOUT_LOCAL);
                if(!result)
                {
                    return false;
                }
                
            }
            
			return true;
		}

		/**
		 * On success, setConnType(REMOTE) interrupts only the relay and multi-tunnel threads;
		 * failure is reported only when reportError is set.
		 */
		public void run()
		{
			boolean result = checkRemoteConnect();

			if (result)
			{
				// Report to the caller that client has connected to the camera by remote connection.
				if(tunnelIndex == mTunnelIndex)
				{
					setConnType(ConnType.REMOTE);
					onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_READY, TunnelConnType.TUNNEL_CONN_TYPE_REMOTE, TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
				}
			}
			else if(reportError)
			{
				if(tunnelIndex == mTunnelIndex)
				{
					setConnType(ConnType.INIT);
					onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_ERROR, TunnelConnType.TUNNEL_CONN_TYPE_REMOTE, TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
				}
				
			}
		}
	}
	
	/**
	 * Builds the relay tunnel for one slot in multi-tunnel mode and turns any exception into an
	 * error code that RelayThread reads after the latch opens. Because the final catch takes any
	 * Exception, every path except a thrown Error reaches countDown, so await returns once both
	 * slots have finished.
	 */
	private class MultiTunnelThread extends Thread
    {
        private int index = 0;
        private int port = -1;
        private Device device;
        private CountDownLatch latch;
        private TunnelErrorCode code = TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR;

        public MultiTunnelThread(Device device, int index, CountDownLatch latch)
        {
            this.device = device;
            this.index = index;
            this.latch = latch;
        }

        public TunnelErrorCode getCode()
        {
            return code;
        }

        public void run()
        {
            try
            {
                LogUtil.d(TAG, "multi tunnel index:" + index + " begin");
				
                port = createRelayTunnel(mSevAddress, device, index);
                if(port == -1)
                {
                    LogUtil.d(TAG, "multi tunnel index:" + index + " port -1");
                    code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
                }
            } 
            catch (NetAccessException e) 
            {
                e.printStackTrace();
                LogUtil.d(TAG, "NetAccessException");
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
            }
            catch (ResponseNot200Exception e) 
            {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT;
            } 
            catch (SocketException e) 
            {
                e.printStackTrace();
                LogUtil.d(TAG, "SocketException");
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
            } 
            catch (ResponseIsEmptyException e) 
            {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL;
            }
            catch (MaxConnException e) {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_MAX_USERS;

            } 
            catch (InvalidRelayIpException e) 
            {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1;

            } 
            catch (DeviceNotReadyException e) 
            {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY;

            } 
            catch (FailConnectRelayServerException e) 
            {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER;
            } 
            catch (ServerFullException e) 
            {
                e.printStackTrace();
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL;
            } 
            catch (MsgNotSentException e) 
            {
                e.printStackTrace();                                    
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT;
            }
            catch (Exception e) 
            {
                code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
            }
            
            // port keeps its initial -1 whenever createRelayTunnel threw, so this branch is the
            // failure path.
            if(port != -1)
            {
                LogUtil.d(TAG, "multi tunnel index:" + index + " success");
            }
            else
            {
                LogUtil.d(TAG, "multi tunnel index:" + index + " fail");
                
                if(code == TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR)
                {
                    code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
                }
                
                // A failed slot sets its sibling's interrupt flag, because the pair succeeds only
                // if both slots succeed.
                if(index == 0)
                {
                    if(multiTunnelThread1 != null)
                    {
                        multiTunnelThread1.interrupt();
                    }
                }
                else if(index == 1)
                {
                    if(multiTunnelThread0 != null)
                    {
                        multiTunnelThread0.interrupt();
                    }
                    
                }
                
            }
            
            latch.countDown();
        } 
    }

	
	private class RelayThread extends ConnectThread
	{
		public RelayThread(Device device, int tunnelIndex)
		{
			super(device, tunnelIndex);
		}
		
		/**
		 * Joining both probes makes the relay decision wait until the local and remote outcomes
		 * are known. If a winning probe interrupts this thread during a join, the
		 * InterruptedException clears the interrupt flag and the code moves on, so the later state
		 * check is what stops the relay from claiming the tunnel.
		 */
		private void waitLocalAndRemote()
		{
			Logers.d("wait for local");
			if (mLocalConn != null)
			{
				try {
					mLocalConn.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			Logers.d("wait for remote");
			if (mRemoteConn != null)
			{
				try {
					mRemoteConn.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * In multi-tunnel mode slot 0 starts, slot 1 starts one second later, and the thread then
		 * waits for both; if either failed, slot 0's error takes priority over slot 1's. In single
		 * mode only slot 0 is built. An interrupt during await is caught by the final handler and
		 * becomes CONNECT_TIMEOUT.
		 */
		public void run()
		{			
			int port = -1;
			TunnelErrorCode code = TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR;
			try {
				LogUtil.d(TAG, "create relay tunnel for camera");
				if(isSupportMultiTunnel())
				{
					LogUtil.d(TAG, "create multi tunnel for camera");
					int threadCount = 2;
					CountDownLatch latch = new CountDownLatch(threadCount);
					
					multiTunnelThread0 = new MultiTunnelThread(mDevice, 0, latch);
					multiTunnelThread0.start();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					multiTunnelThread1 = new MultiTunnelThread(mDevice, 1, latch);
					multiTunnelThread1.start();

					latch.await();
					
					TunnelErrorCode code0 = multiTunnelThread0.getCode();
					TunnelErrorCode code1 = multiTunnelThread1.getCode();
					
					if(code0 != TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR || code1 != TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR)
					{
						if(code0 != TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR)
						{
							code = code0;
						}
						else
						{
							code = code1;
						}
					}
				}
				else
				{
					LogUtil.d(TAG, "create single tunnel for camera");
					
					
					port = createRelayTunnel(mSevAddress, device, 0);
					if(port == -1)
					{
						LogUtil.d(TAG, "single tunnel port -1");
    					code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
					}
				}
			} 
			catch (NetAccessException e) 
			{
				e.printStackTrace();
				LogUtil.d(TAG, "NetAccessException");
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			}
			catch (ResponseNot200Exception e) 
			{
				e.printStackTrace();
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT;
			} 
			catch (SocketException e) 
			{
				e.printStackTrace();
				LogUtil.d(TAG, "SocketException");
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			} 
			catch (ResponseIsEmptyException e) 
			{
				e.printStackTrace();
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL;
			}
			catch (MaxConnException e) {
				e.printStackTrace();
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_MAX_USERS;

			} 
			catch (InvalidRelayIpException e) 
			{
				e.printStackTrace();
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1;

			} 
			catch (DeviceNotReadyException e) 
			{
				e.printStackTrace();
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY;
			} 
			catch (FailConnectRelayServerException e) 
			{
				e.printStackTrace();
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER;
			} 
			catch (ServerFullException e) 
			{
				e.printStackTrace();
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL;
			} 
			catch (MsgNotSentException e) 
			{
				e.printStackTrace();								
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT;
			}
			catch (Exception e) 
			{
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			}

			// Only single mode looks at port here; multi mode relies on the slot codes, since this
			// method's port stays -1 in that mode.
			if(!isSupportMultiTunnel() && port == -1)
			{
				LogUtil.d(TAG, "single tunnel port -1");
				code = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			}
			LogUtil.d(TAG, "The error code is " + code + "is interrupted is " + isInterrupted());
			waitLocalAndRemote();

			Logers.d("Conn type = " + connType().name());
			// Thread.interrupted() also clears the flag. If an interrupt arrived after the joins,
			// the method returns with no state change, no callback and no teardown.
			if(!interrupted())
			{
				// The relay claims the tunnel only if it built with no error, its generation is
				// still current and no probe won, meaning the state is still UNKNOW.
				if(TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR == code
						&& tunnelIndex == mTunnelIndex && connType() == ConnType.UNKNOW && !isInterrupted())
				{
					setConnType(ConnType.RELAY);
					if(isSupportMultiTunnel())
					{
						LogUtil.d(TAG, "Success to create multi-tunnel");
					}
					else
					{
						LogUtil.d(TAG, "Success to create single-tunnel");
					}
					onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_READY, TunnelConnType.TUNNEL_CONN_TYPE_RELAY, code);
					// The monitor takes this thread's generation, so a later stopTunnel or
					// createTunnel makes it stop on its next pass.
					mTunnelStateListenThread = new ListenTunnelStateThread(tunnelIndex);
					mTunnelStateListenThread.setState(true);
					mTunnelStateListenThread.start();
				}
				else
				{
					LogUtil.d(TAG, "tunnelindex " + (tunnelIndex == mTunnelIndex));
					// Teardown runs even when a probe won, releasing whatever relay state was
					// built. ERROR is reported only when nothing claimed the tunnel: for example,
					// if the relay fails with MaxConnException and both probes also failed, the
					// state is still UNKNOW and the listener gets ERROR with
					// TUNNEL_ERROR_CODE_MAX_USERS.
					stopRelayThreads();					
					if(connType() == ConnType.UNKNOW)
					{
						setConnType(ConnType.INIT);
						onTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_ERROR, TunnelConnType.TUNNEL_CONN_TYPE_RELAY, code);
					}
				}
			}
		}
	}

	/**
	 * Replaces any earlier listener; it takes the same monitor as the synchronized callback
	 * helpers.
	 */
	public synchronized void addTunnelWorkerListener(OnTunnelWorkerListener onTunnelWorkerListener)
	{
		mListeners = onTunnelWorkerListener;
	}

	/**
	 * Clears the listener whatever argument is passed.
	 */
	public synchronized void removeTunnelWorkerListener(OnTunnelWorkerListener onTunnelWorkerListener)
	{
		mListeners = null;
	}
	
	/**
	 * Issues a GET to the login path under serverAddr. Returns true when
	 * HttpClientHelper.getString completes and false when it throws any of the four caught
	 * exceptions; the connection manager is shut down in either case.
	 */
	public boolean tryShareport(String serverAddr)
	{	
		String url = serverAddr + "/dws/api/Login";
		LogUtil.d(TAG, "shareport: " + url);
		DefaultHttpClient httpclient = HttpClientHelper.getClient(url);
		HttpGet httpget = new HttpGet(url);
		try
        {
            String response = HttpClientHelper.getString(httpclient, httpget);
            LogUtil.d(TAG, response);
            return true;
        } 
		catch (NetAccessException e) 
		{
	        e.printStackTrace();
        }
		catch (ResponseNot200Exception e) 
		{
	        e.printStackTrace();
        } 
		catch (SocketException e) 
		{
	        e.printStackTrace();
        } 
		catch (ResponseIsEmptyException e) 
		{
	        e.printStackTrace();
        }
		finally
		{
			httpclient.getConnectionManager().shutdown();
		}
		return false;
	}

	/**
	 * A port of -1 means unset and falls back to DEFAULT_SHAREPORT_HTTP_PORT (8181) or
	 * DEFAULT_SHAREPORT_HTTPS_PORT (4433).
	 */
	private boolean localShareport(Device device, boolean isHttps)
	{
		LogUtil.d(TAG, "localShareport");
		String url = "";
		/* Build the shareport URL from the device's LAN address. */
		if (!isHttps) {
			int port = device.getSharePort()[0];
			if (port == -1)
				port = DEFAULT_SHAREPORT_HTTP_PORT;
			url = "http://" + device.getLocalIP() + ":" + port;
		} else {
			int port = device.getSharePort()[1];
			if (port == -1)
				port = DEFAULT_SHAREPORT_HTTPS_PORT;
			url = "https://" + device.getLocalIP() + ":" + port;
		}
		return tryShareport(url);
	}
	
	/**
	 * Mirror of localShareport that uses the UPnP address and share-port slots 2 and 3, with the
	 * same -1 fallback to 8181 or 4433.
	 */
	private boolean remoteShareport(Device device, boolean isHttps)
	{
		LogUtil.d(TAG, "remoteShareport");
		String url = "";
		/* Build the shareport URL from the device's UPnP address. */
		if (!isHttps) {
			int port = device.getSharePort()[2];
			if (port == -1)
				port = DEFAULT_SHAREPORT_HTTP_PORT;
			url = "http://" + device.getUpnpIP() + ":" + port;

		} else {
			int port = device.getSharePort()[3];
			if (port == -1)
				port = DEFAULT_SHAREPORT_HTTPS_PORT;
			url = "https://" + device.getUpnpIP() + ":" + port;
		}
		
		return tryShareport(url);
	}
	
	/**
	 * Targets the loopback end of the relay on the given port. HTTP is used only when the service
	 * type equals the SHAREPORT_HTTP flag exactly; any other value, including a combination with
	 * that flag, uses HTTPS.
	 */
	private boolean relayShareport(Device device, int httpport)
	{
		LogUtil.d(TAG, "relayShareport");
		String url = "";
		if (device.getServcType() == TunnelServcType.TUNNEL_SERVC_TYPE_SHAREPORT_HTTP)
			url = "http://" + RELAY_TUNNEL_CONN_IP + ":" + httpport;
		else {
			url = "https://" + RELAY_TUNNEL_CONN_IP + ":" + httpport;
		}

		return tryShareport(url);
	}

	/**
	 * Sets the threshold the tunnel monitor compares with >: a count of 2 tolerates two keep-alive
	 * failures per slot and ends the tunnel on the third.
	 */
	public void setRelayRetryCount(int counts) {
	    mRetryCount = counts;
    }

}
