/*
 * Package-private holder caching the single image view of one grid cell.
 */
package com.norvoria.MyFishing.adapter;

import android.widget.ImageView;

class GridViewHolder {
    ImageView item;
}
