/*
 * Fills a grid from a list of drawable resource ids: each cell gets one inflated image view
 * showing the id at its position. The image size comes from the screen width in the given display
 * metrics and is set once, when a cell is first inflated. The cell at the final position keeps its
 * slot in the layout but is made invisible.
 */
package com.norvoria.MyFishing.adapter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norvoria.MyFishingFree.R;

import java.util.ArrayList;

public class GridAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<Integer> list;
    private DisplayMetrics dm;

    /**
     * The list is held by reference, so getCount and getView read its current size and contents on
     * each call.
     */
    public GridAdapter(Context context, ArrayList<Integer> list,
                       DisplayMetrics dm) {
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
        this.dm = dm;

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A holder is only created when a new cell is inflated; recycled cells reuse the one
        // stored as the view's tag. Image and visibility are set for the position every time.
        GridViewHolder holder = null;

        if (convertView == null) {

            holder = new GridViewHolder();

            convertView = mInflater.inflate(R.layout.activity_share_item,
                    parent, false);
            holder.item = (ImageView) convertView.findViewById(R.id.item);

            // 动态设置控件的宽和高
            holder.item.getLayoutParams().height = (int) (0.246875 * dm.widthPixels);
            // Both sides scale only with screen width: on a 640-pixel-wide screen the image
            // becomes 151 wide by 158 high, since 0.2359375 × 640 = 151 and 0.246875 × 640 = 158.
            holder.item.getLayoutParams().width = (int) (0.2359375 * dm.widthPixels);


            convertView.setTag(holder);

        } else {
            holder = (GridViewHolder) convertView.getTag();
        }

        // 最后一项不显示
        convertView.setVisibility(position == list.size() - 1 ? View.INVISIBLE : View.VISIBLE);

        // Visibility is set on every bind, not just at inflation, so a recycled cell hidden as the
        // last one becomes visible again at any other position.
        holder.item
                .setImageResource(list.get(position));

        return convertView;
    }

}
