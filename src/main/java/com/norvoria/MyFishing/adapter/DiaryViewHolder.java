/*
 * Plain field holder bundling one image view and three text views for a single row.
 */
package com.norvoria.MyFishing.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public class DiaryViewHolder {
    public ImageView image;
    public TextView  date;
    public TextView  title;
    public TextView  family;


}
