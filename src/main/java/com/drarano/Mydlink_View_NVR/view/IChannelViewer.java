/*
 * ChannelView implements this and registers through Channel.addViewer; each call makes it ask for
 * a redraw.
 */
package com.drarano.Mydlink_View_NVR.view;

import com.drarano.Mydlink_View_NVR.model.Channel;

/**
 * Told by a Channel, on a stream or decoder thread, that it holds a new frame.
 */
public interface IChannelViewer {
	void onFrameUpdate(Channel channel);
}
