/*
 * A ViewPager that splits a device's channels into pages, each a grid of channel views with a set
 * number of rows and columns. updateLayout tears down any existing pages and builds one page per
 * grid-full of consecutive channels. It then installs the adapter and returns to the first page.
 * Each page lays out its views in equal cells and forwards click, long-click and double-tap events
 * to listeners stored on the pager. Zooming a channel view turns swiping off. When a scroll
 * settles, channels on the shown page are activated and all others deactivated.
 */
package com.drarano.Mydlink_View_NVR;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.drarano.Mydlink_View_NVR.model.Channel;
import com.drarano.Mydlink_View_NVR.model.Device;
import com.drarano.Mydlink_View_NVR.view.ChannelView;

import java.util.ArrayList;
import java.util.List;

public class UIDeviceChannelViewPager extends ViewPager {
	public static interface OnChannelSelectedListener{
		public void onChannelSelected(ChannelView cv);
	}
	
	/**
	 * The grid size is copied into each page only when updateLayout runs, so a change shows after
	 * setDevice with a different device or notifyDeviceChanged.
	 */
	private int _num_of_row=1;
	private int _num_of_col=1;
	private Device _device;
	/**
	 * When false, touch events are refused so the user cannot swipe between pages; a zooming
	 * channel view clears it.
	 */
	private boolean pagerEnabled=true;
	private boolean needFocus=false;
	private OnChannelSelectedListener _channelSelectListener=null;
	
	/**
	 * Kept so page layouts can forward their children's clicks here, since the listeners are read
	 * when each event fires.
	 */
	private android.view.View.OnClickListener _clickListener=null;
	private android.view.View.OnLongClickListener _longClickListener=null;
	
	public UIDeviceChannelViewPager(Context context){
		super(context);
	}
	
	public UIDeviceChannelViewPager(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public int getRowCount(){
		return _num_of_row;
	}
	
	public void setRowCount(int value){
		_num_of_row=value;
	}
	
	public int getColumnCount(){
		return _num_of_col;
	}
	
	public void setColumnCount(int value){
		_num_of_col=value;
	}
	
	public void switchStretchMode(){
		// Walks every page the adapter holds, including pages not attached to the pager, unlike
		// setForzen and setNeedFocus.
		ChannelViewPageAdapter adp=(ChannelViewPageAdapter)this.getAdapter();
		if(adp!=null){
			for(ChannelPageLayout cpl:adp.pages)
				for(int idx=0;idx<cpl.getChildCount();idx++)
					((ChannelView)cpl.getChildAt(idx)).switchStretchMode();
		}
	}
	
	// The pager's children are pages; the channel views are theirs.
	public void setForzen(boolean value){
		// Only pages the adapter has currently instantiated are attached, so pages off screen keep
		// their previous state.
		for(int idx=0;idx<getChildCount();idx++){
			ChannelPageLayout cpl=(ChannelPageLayout)getChildAt(idx);
			for(int i=0;i<cpl.getChildCount();i++)
				((ChannelView)cpl.getChildAt(i)).setForzen(value);
		}
	}
	
	public void setNeedFocus(boolean value){
		for(int idx=0;idx<getChildCount();idx++){
			ChannelPageLayout cpl=(ChannelPageLayout)getChildAt(idx);
			for(int i=0;i<cpl.getChildCount();i++)
				((ChannelView)cpl.getChildAt(i)).setNeedFocus(value);
		}
	}
	
	public void setDevice(Device device){
		// Only a different reference rebuilds the pages; after a device's channels change,
		// notifyDeviceChanged is needed instead.
		if(_device!=device){
			_device=device;
			updateLayout();		
		}
	}
	public void setDeviceWithoutUpdate(Device device){
		// The pages keep showing the earlier channels until notifyDeviceChanged rebuilds them.
		_device=device;
	}
	
	public Device getDevice(){
		return _device;
	}
	
	public boolean getPagingEnabled(){
		return pagerEnabled;
	}
	
	public void setPagingEnabled(boolean enabled){
		pagerEnabled=enabled;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    if (pagerEnabled) {
	        return super.onTouchEvent(event);
	    }
	    // Without super, the pager neither swipes nor consumes the gesture.
	    return false;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (pagerEnabled)
	        return super.onInterceptTouchEvent(event);
	    
	    // Not intercepting leaves the whole gesture to the channel view under the finger, for
	    // example to pan while zoomed.
	    return false;
	}
	
	public void setOnChannelSelectedListener(final OnChannelSelectedListener listener){
		_channelSelectListener=listener;
	}
	
	@Override
	public void setOnClickListener(final android.view.View.OnClickListener  listener){
		super.setOnClickListener(listener);
		_clickListener=listener;
	}
	
	@Override
	public void setOnLongClickListener(android.view.View.OnLongClickListener listener){
		super.setOnLongClickListener(listener);
		_longClickListener=listener;
	}
	
	public void notifyDeviceChanged(){
		updateLayout();
	}
	
	/**
	 * Needs a device to be set. Walks the channels in the same page order as updateLayout. For
	 * example, a 2x2 grid with 10 channels gives 4 per page and ceil(10/4.0)=3 pages. With page 1
	 * shown, channels 4–7 are activated and 0–3 and 8–9 are deactivated.
	 */
	public void activeChannels(){
		int idx=0;
		int num_of_all_channel=_device.getChannels().size();
		int num_of_page_item=_num_of_row*_num_of_col;
		int num_of_pages=(int)Math.ceil(num_of_all_channel/(double)num_of_page_item);
		int currentPage=getCurrentItem();
		
		for(int pageno=0;pageno<num_of_pages;pageno++){
			for(int i=0;i<num_of_page_item&&idx<num_of_all_channel;i++, idx++){
				Channel ch=_device.getChannels().get(idx);
				if(currentPage==pageno)
					ch.active();
				else
					ch.deactive();
			}
		}
	}
	
	public void deactiveChannels(){
		int idx=0;
		// Deactivates every channel of the device, whatever page it is on.
		int num_of_all_channel=_device.getChannels().size();
		int num_of_page_item=_num_of_row*_num_of_col;
		int num_of_pages=(int)Math.ceil(num_of_all_channel/(double)num_of_page_item);
		
		for(int pageno=0;pageno<num_of_pages;pageno++){
			for(int i=0;i<num_of_page_item&&idx<num_of_all_channel;i++, idx++){
				Channel ch=_device.getChannels().get(idx);
				ch.deactive();
			}
		}
	}
	
	/**
	 * Each page holds its own copy of the grid size and the channels it shows, both filled in by
	 * updateLayout before notifyDataChanged.
	 */
	private class ChannelPageLayout extends LinearLayout{
		private int _num_of_row=1;
		private int _num_of_col=1;
		private ArrayList<Channel> _relatedChannels;
		
		public ChannelPageLayout(Context context){
			super(context);
			_relatedChannels=new ArrayList<Channel>();
		}
		
		public void notifyDataChanged(){
			int num_of_page_item=_num_of_row*_num_of_col;
			int num_of_all_view=getChildCount();
			
			// Tops the page up to one ChannelView per grid cell.
			if(num_of_page_item>num_of_all_view){
				for(int i=num_of_all_view;i<num_of_page_item;i++)
					addView(new ChannelView(getContext()));
			}else{
				for(int i=num_of_page_item;i>num_of_all_view;i--)
					removeViewAt(i);
			}
			
			int num_of_channels=_relatedChannels.size();
			// Binds views to channels only while both remain, so on a short last page the extra
			// views get no channel. For example, 10 channels in a 2x2 grid leave 2 channels on
			// page 2, and views 2 and 3 stay unbound.
			for(int pidx=0,cidx=0;pidx<num_of_page_item&&cidx<num_of_channels;pidx++,cidx++){
				ChannelView view=(ChannelView)getChildAt(pidx);
				Channel ch=_relatedChannels.get(cidx);
				view.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						if(_clickListener!=null)
							_clickListener.onClick(view);
					}
				});
				view.setOnLongClickListener(new View.OnLongClickListener(){
					@Override
					public boolean onLongClick(View v) {
						if(_longClickListener!=null)
							return _longClickListener.onLongClick(v);
						else
							return false;
					}
				});
				view.setOnZoomingListener(new ChannelView.OnZoomingListener(){
					@Override
					public void OnZoomStateChanged(ChannelView cview) {
						// Paging is off while the view zooms and back on once zooming ends.
						setPagingEnabled(!cview.getIsZooming());
					}
				});
				view.setOnDoubleTapListener(new ChannelView.OnDoubleTapListener(){
					@Override
					public void onDoubleTap(ChannelView cview) {
						if(_channelSelectListener!=null)
							_channelSelectListener.onChannelSelected(cview);
					}
				});
				view.setChannel(ch);
			}
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b){
			// Positions are recomputed only when the page's bounds change.
			if(changed){
				int numOfChildren=getChildCount();
				double width=r-l;
				double height=b-t;
				double margin=3.0;
				int childIndex=0;
				// For example, a 600-pixel width with 2 columns gives 300-pixel cells; column 1
				// spans 300–600 and is laid out at 303–597 after the 3-pixel margin.
				double itemWidth=width/_num_of_col;
				double itemHeight=height/_num_of_row;
				
				for(int row=0;row<_num_of_row;row++){
					double top=row*itemHeight;
					double bottom=top+itemHeight;
					for(int col=0;col<_num_of_col&&childIndex<numOfChildren;col++,childIndex++){
						View child=getChildAt(childIndex);
						double left=col*itemWidth;
						double right=left+itemWidth;
						child.layout((int)(left+margin), (int)(top+margin), (int)(right-margin), (int)(bottom-margin));
					}
				}
				
				// drop children that do not fit into the grid
				for(int i=childIndex;i<numOfChildren;i++)
					removeViewAt(i);
			}
		}
		
		public ArrayList<Channel> getRelatedChannels(){
			return _relatedChannels;
		}
		
		/**
		 * Unbinds each view from its channel before removing it and empties the channel list, so
		 * the page keeps no channel references.
		 */
		public void destory(){
			for(int idx=0;idx<getChildCount();idx++){
				ChannelView cview=(ChannelView)getChildAt(idx);
				cview.setChannel(null);
				cview.setOnClickListener(null);
			}
			removeAllViews();
			_relatedChannels.clear();
		}
	}
	
	
	/**
	 * Pages are all built ahead of time by updateLayout; instantiateItem only attaches the
	 * prebuilt page.
	 */
	private class ChannelViewPageAdapter extends PagerAdapter{
		public List<ChannelPageLayout> pages;
		
		public ChannelViewPageAdapter(){
			super();
			pages=new ArrayList<ChannelPageLayout>();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view=pages.get(position);
			container.addView(view);
			return view;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view itself serves as the item key.
			return view==object;
		}
		
	}
	
	private void updateLayout(){
		// Locking the pager serializes concurrent rebuilds.
		synchronized(this){
			ChannelViewPageAdapter cvpa=(ChannelViewPageAdapter)getAdapter();
			// An existing adapter is reused after its pages are destroyed; the first call creates
			// one.
			if(cvpa!=null){
				for(ChannelPageLayout cvpl:cvpa.pages){
					cvpl.destory();
				}
				cvpa.pages.clear();
			}else{
				cvpa=new ChannelViewPageAdapter();
			}
			
			Device device=_device;
			// With no device, the old pages are already torn down and no new ones are built; the
			// pager is told its adapter is now empty.
			if(device==null){
				cvpa.notifyDataSetChanged();
				return;
			}
			int idxChannel=0;
			int num_of_channel=device.getChannels().size();
			int num_of_view_in_page=_num_of_row*_num_of_col;
			// For example, 9 channels in a 3x3 grid make 1 page, and 0 channels make no pages.
			int num_of_page=(int)Math.ceil((double)num_of_channel/num_of_view_in_page);
			
			Context context=getContext();
			for(int idxPage=0;idxPage<num_of_page;idxPage++){
				ChannelPageLayout pageView=new ChannelPageLayout(context);
				pageView._num_of_row=_num_of_row;
				pageView._num_of_col=_num_of_col;
				for(int idxIcon=0;idxIcon<num_of_view_in_page&&idxChannel<num_of_channel;idxIcon++,idxChannel++){
					Channel ch=device.getChannels().get(idxChannel);
					pageView.getRelatedChannels().add(ch);
				}
				pageView.notifyDataChanged();
				cvpa.pages.add(pageView);
			}
			
			cvpa.notifyDataSetChanged();
			// A rebuild always returns the pager to the first page.
			setAdapter(cvpa);
			setCurrentItem(0);
		}
	}
	
	public ArrayList<Channel> getCurrentChannels(){
		ChannelViewPageAdapter cvpa=(ChannelViewPageAdapter)getAdapter();
		List<ChannelPageLayout> cpls=cvpa!=null?cvpa.pages:null;
		// Null when there are no pages, for example no device yet or one with no channels;
		// otherwise the current page's own list.
		if(cpls==null||cpls.size()==0) return null;
		
		// Returns the page's own list, so changes to it change that page's channel list.
		ChannelPageLayout cpl=cpls.get(getCurrentItem());
		return cpl.getRelatedChannels();
	}
	
	@Override
	protected void onPageScrolled(int position, float offset,
			int offsetPixels) {
		super.onPageScrolled(position, offset, offsetPixels);
		// An offset of 0 means the pager rests exactly on a page, so that page's channels are
		// activated.
		if(offset==0)
			activeChannels();
	}
}
