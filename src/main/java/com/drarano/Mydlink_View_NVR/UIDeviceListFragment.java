/*
 * Shows the device list as a ListFragment. Its ConnectionAdapter builds one row per item, and each
 * item must be a Profile whose getItem is a Device. The row shows the model's picture, an online
 * LED, the mydlink number and the model name.
 */
package com.drarano.Mydlink_View_NVR;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarano.Mydlink_View_NVR.model.Device;

import java.util.List;

public class UIDeviceListFragment extends ListFragment{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.device_list, container, false);
	}
	
	public static class ConnectionAdapter<T> extends ArrayAdapter<T> {
		private List<T> _objects;
		private LayoutInflater inflater;
		public ConnectionAdapter(Context context, int resouce,
				int textViewResourceId, List<T> objects) {
			super(context, resouce, textViewResourceId, objects);
			_objects=objects;
			inflater=LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// A fresh row is inflated on every call and convertView is not reused.
			View view=inflater.inflate(R.layout.device_list_detail, null);
			// Any item that is not a Profile wrapping a Device makes these casts throw
			// ClassCastException.
			final Profile profile=(Profile)_objects.get(position);
			Device device=(Device)profile.getItem();
			
			ImageView img_dev=(ImageView)view.findViewById(R.id.img_device);
			// Models are matched by substring in this order; any other model keeps the layout's
			// default image.
			if(device.getDeviceModel().contains("DNR-202L")){
				img_dev.setImageResource(R.drawable.dnr_202l);
			}else if(device.getDeviceModel().contains("DNR-312L")){
				img_dev.setImageResource(R.drawable.dnr_312l);
			}else if(device.getDeviceModel().contains("DNR-322L")){
				img_dev.setImageResource(R.drawable.dnr_322l);
			}

			// Only an online device sets the green LED; offline rows keep the layout's default
			// image.
			if(device.getOnline()){
				ImageView img_online=(ImageView)view.findViewById(R.id.img_is_online);
				img_online.setImageResource(R.drawable.green_led);
			}

			TextView tv_no=(TextView)view.findViewById(R.id.tv_dlink_no);
			tv_no.setText(""+device.getMydlinkno());
			
			TextView tv_name=(TextView)view.findViewById(R.id.tv_model_name);
			tv_name.setText(device.getDeviceModel());
			
			return view;
		}
	}
}
