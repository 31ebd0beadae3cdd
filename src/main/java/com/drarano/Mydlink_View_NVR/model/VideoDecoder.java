/*
 * Wraps the native DecoderInterface library to turn compressed video payloads into Android
 * bitmaps. decodeVideo opens a native handle on first use, feeds it one payload per call, and
 * copies the last decoded picture into a bitmap that it keeps and reuses. close releases the
 * handle. Both methods lock on the instance, so the handle, the remembered type and the bitmap
 * always change together.
 */
package com.drarano.Mydlink_View_NVR.model;

import android.graphics.Bitmap;

public class VideoDecoder {

    public enum VideoType
    {
        VideoTypeUnknown(0),
        VideoTypeMJPEG(1),
        VideoTypeMPEG4(2),
        VideoTypeH264(3);
     	
     	final int id;
     	
     	VideoType(int id)
     	{
     		this.id = id;
     	}
     	
     	public int getType()
     	{
     		return id;
     	}
    };
	/**
	 * These ints mirror the VideoType ids. decodeVideo passes ordinal(), which equals the id for
	 * every VideoType because the ids run 0 to 3 in declaration order.
	 */
	public static final int _VideoTypeUnknown = 0;
	public static final int _VideoTypeMJPEG = 1;
	public static final int _VideoTypeMPEG4 = 2;
	public static final int _VideoTypeH264 = 3;


    /**
     * AudioType ids start at 1, so here ordinal() is one less than getType().
     */
    public enum AudioType
    {
    	AudioTypeUnknown(1),
        AudioTypePCM(2),
        AudioTypeADPCM(3),
        AudioTypeAAC(4),
        AudioTypeAMR(5),
        AudioTypeG711u(6),
        AudioTypeG711a(7),
        AudioTypeg726(8);

     	final int id;
     	
     	AudioType(int id) 
     	{
     		this.id = id;
     	}
     	
     	public int getType()
     	{
     		return id;
     	}
    };
	public static final int _AudioTypeUnknown = 1;
	public static final int _AudioTypePCM = 2;
	public static final int _AudioTypeADPCM = 3;
	public static final int _AudioTypeAAC = 4;
	public static final int _AudioTypeAMR = 5;
	public static final int _AudioTypeG711u = 6;
	public static final int _AudioTypeG711a = 7;
	public static final int _AudioTypeg726 = 8;

    static {  
        System.loadLibrary("DecoderInterface");  
    } 
    /**
     * Zero means no native handle is open. decodeVideo opens one on demand, and its close paths
     * reset the field to zero.
     */
    private int _handleDecoder=0;
    private Bitmap _bitmap=null;
    private  VideoType _type= VideoType.VideoTypeUnknown;
    
    public native String hello();
    public native int MediaDecoderOpen(int videoType);
    public native void MediaDecoderClose(int handle);
    public native int MediaDecoderDecodeData(int handle,byte[]videoData,int dataLen); 
    public native int MediaDecoderGetLastVideoWidth(int handle);
    public native int MediaDecoderGetLastVideoHeight(int handle);
    public native void MediaDecoderGetLastDecodedFrame(int handle,Bitmap bmpBuf);

     public native void MediaDecoderDecodeFrame(int handle,byte[]videoData,int dataLen,Bitmap frame);
     
     public  Bitmap decodeVideo(byte[] videoData,VideoType type)
     {
    	 synchronized (this) {
    		 try{
    		  if (_handleDecoder==0)
    		  {
    			  _handleDecoder= MediaDecoderOpen(type.ordinal());
    			  _type=type;
    		  }
    		  else//need reopen new handle to decode new video type
    		  {
    			  // A change of type closes the handle and drops this payload by returning null.
    			  // The next call finds zero and opens a handle for the new type.
    			  if (_type != type)
    			  {
    				  MediaDecoderClose(_handleDecoder);  
    				  _handleDecoder=0;
    				  _bitmap=null;
    				  return null;
    			  }
    		  }
    		  int result=MediaDecoderDecodeData(_handleDecoder,videoData,videoData.length);    
    
    		  // A zero result closes the handle, so the next payload starts a fresh decoder.
    		  if(result ==0)
    		  {
    			  MediaDecoderClose(_handleDecoder);  
    			  _handleDecoder=0;
    			  _bitmap=null;
    			  return null;
    		  }
    		  else
    		  {
    			  
    			  int width=MediaDecoderGetLastVideoWidth(_handleDecoder);
    			  int height=MediaDecoderGetLastVideoHeight(_handleDecoder);
    			  
        		  // No picture is ready yet, so it returns null but keeps the handle open for the
        		  // next payload.
        		  if (width*height==0)
        		  {
        			  return null;
        		  } 
        		  
        		  // The same bitmap is returned on every call and overwritten by the next decode,
        		  // so a caller that keeps a frame must copy it. It is recreated only when the
        		  // size changes. At ARGB_8888 a 1920x1080 frame needs 1920*1080*4 = 8294400
        		  // bytes; running out of memory here is caught below and yields null.
        		  if (_bitmap==null || _bitmap.getWidth()!=width || _bitmap.getHeight()!=height)
        			  _bitmap= Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);	  
    			  MediaDecoderGetLastDecodedFrame(_handleDecoder,_bitmap);

    			  return _bitmap;
    		  }    
    		 }
    		catch (OutOfMemoryError e) {
            	e.printStackTrace();
            } catch (Exception e) {
            	e.printStackTrace();
            }
    	   return null;
    }
     }

     /**
      * Does nothing when no handle is open, so calling it more than once is harmless.
      */
     public void close()
     {
    	 synchronized (this) {
    		 if (_handleDecoder!=0)
    		 {
    			 MediaDecoderClose(_handleDecoder);
    			 _handleDecoder=0;
    			 _bitmap=null;
    		 }
    	 }
     }

}
