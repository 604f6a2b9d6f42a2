/*
 * Supplies a grid of image views drawn from one fixed set of drawable ids. The set is chosen in
 * the constructor by which: 1 gives 28 wallpapers, 0 and 8 give the same 8 icons, 2 gives 4
 * images, 10 gives 5, and any other value gives 10 colors. getView sizes each new cell according
 * to the mode and draws a border resource behind the selected cell. The setters only store the
 * index, so the border moves when getView next runs for the affected cells. The id array is
 * static, so constructing another adapter replaces the array that every instance reads.
 */
package com.norvoria.MyFishing.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norvoria.MyFishingFree.R;

public class ImageViewAdapter extends BaseAdapter
{
	private Context mContext;
	/**
	 * Both selection indexes start at 0, so the first cell is bordered until a setter changes
	 * them.
	 */
	private int colorSelectedIndex;
	private int wallpaperSelectedIndex;
	/**
	 * Shared by all instances and reassigned by every constructor call through init.
	 */
	public static Integer[] mThumbIds;
	private int which;
	private final int CHAT=8;
	public ImageViewAdapter(Context c, int which)
	{
		mContext = c;
		this.which=which;
		init();
	}
	
	/**
	 * 设置选中的位置
	 * @param pos
	 */
	public void setWallpaperSelectedIndex(int pos)
	{
		this.wallpaperSelectedIndex = pos;
	}
	/**
	 * Like the wallpaper setter, this only stores the index and does not refresh the grid.
	 */
	public void setColorSelectedIndex(int pos)
    {
        this.colorSelectedIndex = pos;
    }

	/**
	 * 初始化图片数据源
	 */
	private void init() 
	{
		if(which == 1)
		{
			mThumbIds = new Integer[]
			{ R.drawable.wallpaper_1, R.drawable.wallpaper_2,
					R.drawable.wallpaper_3, R.drawable.wallpaper_4,
					R.drawable.wallpaper_5, R.drawable.wallpaper_6,
					R.drawable.wallpaper_7, R.drawable.wallpaper_8,
					R.drawable.wallpaper_9,R.drawable.wallpaper_10,
					R.drawable.wallpaper_11, R.drawable.wallpaper_12,
					R.drawable.wallpaper_13, R.drawable.wallpaper_14,
					R.drawable.wallpaper_15,R.drawable.wallpaper_16,
					R.drawable.wallpaper_17, R.drawable.wallpaper_18,
					R.drawable.wallpaper_19, R.drawable.wallpaper_20,
					R.drawable.wallpaper_21,R.drawable.wallpaper_22,
					R.drawable.wallpaper_23, R.drawable.wallpaper_24,
					R.drawable.wallpaper_25, R.drawable.wallpaper_26,
					R.drawable.wallpaper_27,R.drawable.wallpaper_28
			};
		}
		else if(which==0)
		{
			mThumbIds= new Integer[]
			{
				R.drawable.icon_1,R.drawable.icon_2,R.drawable.icon_3,R.drawable.icon_4,R.drawable.icon_5,R.drawable.icon_6,R.drawable.icon_7,R.drawable.icon_8,
			};
		}
		else if(which==2)
		{
			mThumbIds= new Integer[]
			{
				R.drawable.fish1,R.drawable.fish3,R.drawable.fish2,R.drawable.fish4
			};
		}
		else if(which==CHAT)
		{
			mThumbIds= new Integer[]
			{
				R.drawable.icon_1,R.drawable.icon_2,R.drawable.icon_3,R.drawable.icon_4,R.drawable.icon_5,R.drawable.icon_6,R.drawable.icon_7,R.drawable.icon_8,
			};
		}
		else if(which==10)
		{
			mThumbIds= new Integer[]
			{
					R.drawable.big,R.drawable.mbig,R.drawable.middle,R.drawable.small,R.drawable.little1
			};
		}
		else
		{
			// Any which value without its own branch, including 3, falls through to this color
			// set.
			mThumbIds= new Integer[]
			{
				R.drawable.color_black,
				R.drawable.color_brown,
				R.drawable.color_red,
				R.drawable.color_orange,
				R.drawable.color_yellow,
				R.drawable.color_green,
				R.drawable.color_lightskyblue,
				R.drawable.color_skyblue,
				R.drawable.color_darkblue,
				R.drawable.color_violet,
			};
		}
	}

	public int getCount() {
		return mThumbIds.length;
	}

	public Object getItem(int position) {
		// Items carry no data object; callers work with the position, which getItemId returns
		// directly.
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// This view is kept only when no view is recycled; otherwise it is replaced by convertView
		// below.
		ImageView imageView = new ImageView(mContext);;
		if (convertView == null)
		{  
			imageView = new ImageView(mContext);
            if(which == 2)
            {
                float screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                float img_width = screenWidth * 0.8F / 2;
                // The cell keeps a 192:120 ratio: on a 1080-pixel screen it is 432 wide by 270
                // high.
                float img_height = (img_width*120/192);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams((int)img_width, (int)img_height);
                imageView.setLayoutParams(params);
                imageView.setTag(position);
            }
            else if(which==10)
    		{
                int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;;
                float density = mContext.getResources().getDisplayMetrics().scaledDensity;
                // screenWidth is an int, so the division truncates first: at 1080 pixels and
                // density 3 this gives 154 − 30 = 124 per side.
                float w = screenWidth/7-10*density;
                float h=screenWidth/7-10*density;
                AbsListView.LayoutParams params = new AbsListView.LayoutParams((int)w,(int) h);
    			imageView.setLayoutParams(params);
    			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
    			imageView.setTag(position);
    		}
    		else  if(which==0)
    		{
    			float screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                // The side is 0.8 × width / 5, for example 172 pixels on a 1080-pixel screen.
                float sp=screenWidth * 0.8F / 5;
                AbsListView.LayoutParams params = new AbsListView.LayoutParams((int)sp, (int)sp);
                imageView.setLayoutParams(params);
                imageView.setPadding(4, 4, 4, 4);
                imageView.setTag(position);
                // In this mode the border is applied only to position 0, and only when the view is
                // first created.
                if(position==0)
                {
                	imageView.setBackgroundResource(R.drawable.bg_border);
                }
    		}
            else if(which==1)
			{
				float screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
				float sp=screenWidth * 0.8F / 5;
				AbsListView.LayoutParams params = new AbsListView.LayoutParams((int)sp, (int)sp);
				imageView.setLayoutParams(params);
				imageView.setTag(position);
				System.out.println("位置："+position);
				if(position==wallpaperSelectedIndex)
				{
					imageView.setBackgroundResource(R.drawable.bg_border);
				}
			}
    		else
    		{
    			// The size is a fixed 70 by 70 pixels, independent of screen density.
    			imageView.setLayoutParams(new AbsListView.LayoutParams(70,70));
                imageView.setPadding(4, 4, 4, 4);
                imageView.setTag(position);
    			if (position == colorSelectedIndex)  
                {  
                	imageView.setBackgroundResource(R.drawable.bg_border); 
                }
    		}
		} 
		else 
		{   
			imageView.setTag(position);
			imageView = (ImageView) convertView;  
            // Recycled views have their border reset only in modes 1 and 3; in other modes the
            // recycled view keeps whatever background it already had.
            if(which==1)
            {
            	if (position == wallpaperSelectedIndex)  
                {  
                	imageView.setBackgroundResource(R.drawable.bg_border); 
                }else
                {
                	// A resource id of 0 removes the background, so a recycled view loses a border
                	// that belonged to another position.
                	imageView.setBackgroundResource(0); 
                }
            }
            else if(which==3)
            {
            	if (position == colorSelectedIndex)  
                {  
                	imageView.setBackgroundResource(R.drawable.bg_border); 
                }else
                {
                	imageView.setBackgroundResource(0);
                }
            }
		}
		imageView.setTag(position);
		try {
			// Running out of memory while loading the drawable is caught, and the cell is returned
			// without an image.
			imageView.setImageResource(mThumbIds[position]);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return imageView;
	}

}
