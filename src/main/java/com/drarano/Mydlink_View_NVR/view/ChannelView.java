/*
 * Draws the current frame of the bound channel, or a copy frozen at setForzen, scaled and panned
 * through _scale, _transX and _transY. setChannel registers the view as the channel's viewer, and
 * onFrameUpdate, called from the channel's thread, asks for a redraw. onTouchEvent feeds a
 * ScaleGestureDetector for pinches and a GestureDetector for taps, long presses, double taps and
 * pans. Both change the transform only through clampTranslation, and updateZoomState reports when
 * the zoom crosses 1x.
 */
package com.drarano.Mydlink_View_NVR.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.drarano.Mydlink_View_NVR.model.Channel;

/**
 * Shows the last frame of one channel. Tap, long press and double tap are reported; a pinch
 * zooms the picture (1x to 4x) and a drag pans it while zoomed.
 */
public class ChannelView extends View implements IChannelViewer {
	/**
	 * Fired only when the zoom state changes between 1x and zoomed, not on every scale step.
	 */
	public static interface OnZoomingListener{
		public void OnZoomStateChanged(ChannelView cview);
	}
	
	public static interface OnDoubleTapListener{
		public void onDoubleTap(ChannelView cview);
	}
	
	private static final float MAX_SCALE=4.0f;
	
	private Channel _channel=null;
	private boolean _stretch=true;
	private boolean _frozen=false;
	private Bitmap _frozenFrame=null;
	private boolean _needFocus=false;
	/**
	 * Stays within 1..MAX_SCALE; the translations are in view pixels and stay between size * (1 -
	 * _scale) and 0.
	 */
	private float _scale=1.0f;
	private float _transX=0;
	private float _transY=0;
	private boolean _isZooming=false;
	private OnZoomingListener _zoomingListener=null;
	private OnDoubleTapListener _doubleTapListener=null;
	private final Paint _paint=new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint _focusPaint=new Paint();
	private final RectF _dst=new RectF();
	private final GestureDetector _gestureDetector;
	private final ScaleGestureDetector _scaleDetector;
	
	public ChannelView(Context context){
		super(context);
		setClickable(true);
		setLongClickable(true);
		_focusPaint.setStyle(Paint.Style.STROKE);
		_focusPaint.setStrokeWidth(4);
		_focusPaint.setColor(Color.YELLOW);
		_gestureDetector=new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onDown(MotionEvent e){
				// Claiming the down event lets the detector receive the rest of the gesture.
				return true;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e){
				// Waits out the double-tap timeout, so a double tap does not also click.
				performClick();
				return true;
			}
			
			@Override
			public void onLongPress(MotionEvent e){
				performLongClick();
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e){
				if(_doubleTapListener!=null)
					_doubleTapListener.onDoubleTap(ChannelView.this);
				return true;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy){
				// At 1x a drag is not used here, so it pans nothing.
				if(!_isZooming) return false;
				// dx and dy are the distance scrolled since the last event, old position minus
				// new, so subtracting them makes the picture follow the finger.
				_transX-=dx;
				_transY-=dy;
				clampTranslation();
				invalidate();
				return true;
			}
		});
		_scaleDetector=new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener(){
			@Override
			public boolean onScale(ScaleGestureDetector detector){
				float scale=Math.max(1.0f, Math.min(MAX_SCALE, _scale*detector.getScaleFactor()));
				// Keeps the point under the fingers in place.
				float fx=detector.getFocusX(), fy=detector.getFocusY();
				// Keeps the picture point under the focus fixed: from 1x with translation 0,
				// zooming to 2x at x 100 gives 100 - 100 * 2 = -100, and picture point 100 lands
				// at 100 * 2 - 100 = 100 again.
				_transX=fx-(fx-_transX)*scale/_scale;
				_transY=fy-(fy-_transY)*scale/_scale;
				_scale=scale;
				clampTranslation();
				updateZoomState();
				invalidate();
				return true;
			}
		});
	}
	
	public void setChannel(Channel channel){
		// The old channel loses its viewer only when a different channel replaces it.
		if(_channel!=null&&_channel!=channel)
			_channel.removeViewer();
		_channel=channel;
		if(channel!=null)
			channel.addViewer(this);
		// postInvalidate works from any thread.
		postInvalidate();
	}
	
	public Channel getChannel(){
		return _channel;
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility){
		super.onVisibilityChanged(changedView, visibility);
		// A channel keeps one viewer: on screen again (e.g. back from the single view), take it back.
		if(_channel!=null&&isShown())
			_channel.addViewer(this);
	}
	
	@Override
	public void onFrameUpdate(Channel channel){
		// Called on a stream or decoder thread, so it uses postInvalidate; a frozen view skips the
		// redraw because its picture does not change.
		if(!_frozen)
			postInvalidate();
	}
	
	public void setOnZoomingListener(OnZoomingListener listener){
		_zoomingListener=listener;
	}
	
	public void setOnDoubleTapListener(OnDoubleTapListener listener){
		_doubleTapListener=listener;
	}
	
	public boolean getIsZooming(){
		return _isZooming;
	}
	
	/** Switches between filling the view and keeping the frame's aspect ratio. */
	public void switchStretchMode(){
		_stretch=!_stretch;
		invalidate();
	}
	
	/** While frozen, the frame shown when freezing stays on screen. */
	public void setForzen(boolean value){
		_frozen=value;
		Bitmap frame=(value&&_channel!=null)?_channel.snapshot():null;
		// copy gives a separate immutable bitmap, so the frozen picture does not depend on the
		// channel's bitmap; with no frame, a frozen view draws nothing.
		_frozenFrame=frame!=null?frame.copy(frame.getConfig(), false):null;
		postInvalidate();
	}
	
	public void setNeedFocus(boolean value){
		_needFocus=value;
		postInvalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Keeps the pager from taking a pinch or a pan as a swipe.
		if((event.getPointerCount()>1||_isZooming)&&getParent()!=null)
			getParent().requestDisallowInterceptTouchEvent(true);
		// The scale detector sees every event; the gesture detector is skipped during a pinch so
		// that a pinch does not also pan or tap.
		_scaleDetector.onTouchEvent(event);
		if(!_scaleDetector.isInProgress())
			_gestureDetector.onTouchEvent(event);
		return true;
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		Bitmap frame=_frozen?_frozenFrame:(_channel!=null?_channel.snapshot():null);
		int w=getWidth(), h=getHeight();
		if(frame!=null&&w>0&&h>0){
			if(_stretch){
				_dst.set(0, 0, w, h);
			}else{
				// Keeps the aspect ratio: a 640x480 frame in a 400x400 view gives fit 0.625, a
				// 400x300 picture drawn from y 50 to 350.
				float fit=Math.min(w/(float)frame.getWidth(), h/(float)frame.getHeight());
				float fw=frame.getWidth()*fit, fh=frame.getHeight()*fit;
				_dst.set((w-fw)/2, (h-fh)/2, (w+fw)/2, (h+fh)/2);
			}
			canvas.save();
			canvas.clipRect(0, 0, w, h);
			// Translate before scale, so picture point p lands at p * _scale + translation,
			// matching the focus math in onScale.
			canvas.translate(_transX, _transY);
			canvas.scale(_scale, _scale);
			canvas.drawBitmap(frame, null, _dst, _paint);
			canvas.restore();
		}
		if(_needFocus)
			canvas.drawRect(2, 2, w-2, h-2, _focusPaint);
	}
	
	private void clampTranslation(){
		// At 2x in a 400-wide view, _transX stays in -400..0, so the picture always covers the
		// view.
		_transX=Math.min(0, Math.max(getWidth()*(1-_scale), _transX));
		_transY=Math.min(0, Math.max(getHeight()*(1-_scale), _transY));
	}
	
	private void updateZoomState(){
		boolean zooming=_scale>1.0f;
		// Back at 1x, any leftover pan is cleared so the picture sits exactly in place.
		if(!zooming){
			_scale=1.0f;
			_transX=0;
			_transY=0;
		}
		if(zooming!=_isZooming){
			_isZooming=zooming;
			if(_zoomingListener!=null)
				_zoomingListener.OnZoomStateChanged(this);
		}
	}
}
