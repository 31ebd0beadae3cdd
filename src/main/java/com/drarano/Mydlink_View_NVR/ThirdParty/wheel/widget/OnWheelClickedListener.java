package com.drarano.Mydlink_View_NVR.ThirdParty.wheel.widget;

/**
 * Notified with the index of a wheel item when it is clicked.
 */
public interface OnWheelClickedListener {
    /**
     * Callback method to be invoked when current item clicked
     * @param wheel the wheel view
     * @param itemIndex the index of clicked item
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
