/*
 * Plain holder caching one list row's image, date and title views and its four image buttons.
 */
package com.norvoria.MyFishing.adapter;

import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class HuntViewHolder
{
    public ImageView image;
    public TextView date;
    public TextView title;
    public ImageButton tool;
    public ImageButton size;
    public ImageButton map;
    public ImageButton diary;

}
