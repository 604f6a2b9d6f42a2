/*
 * Binds each entry of list to a row showing a thumbnail, a normalized date and a title, and gives
 * the row four buttons that open other screens. Each button passes the infoList entry at the same
 * position, so the two lists must stay parallel. The thumbnail is the first comma-separated path,
 * decoded by PicHandler and rescaled to a density-based size. The map button first reads the
 * device's last known location to refresh countryCode, then parses the entry's address text. For
 * "CN" it sends integer coordinates to GeoCoderActivity, and otherwise it sends doubles to
 * GoogleMapActivity. The fields lng, lat, addr, lon and lati are written by that parse and read
 * right after it in the same click.
 */
package com.norvoria.MyFishing.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvedex.location.GoogleMapActivity;
import com.norvedex.location.contant.Contant;
import com.norvoria.MyFishing.activity.DiaryCreateMainActivity;
import com.norvoria.MyFishing.activity.FishSizeActivity;
import com.norvoria.MyFishing.activity.FishToolActivity;
import com.norvoria.MyFishing.activity.GeoCoderActivity;
import com.norvoria.MyFishing.dataHandler.PicHandler;
import com.norvoria.MyFishingFree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HuntListAdapter extends BaseAdapter
{
    private LayoutInflater mInflater;

    /**
     * Row display data; infoList below is indexed by the same position and supplies what the
     * buttons pass on.
     */
    private ArrayList<Map<String, Object>> list;
    private ArrayList<Map<String, Object>> infoList;

    private Context context;

    /**
     * Starts empty and changes only when a last known location is found, so it can keep an older
     * value; while it is empty the non-"CN" branch is taken.
     */
    String countryCode="";

    /**
     * lng and lat hold the parsed coordinates as doubles for the non-"CN" branch.
     */
    private double lng;
    private double lat;

    private String addr;

    /**
     * lon and lati hold the coordinates multiplied by 1E6 and truncated to int, for the "CN"
     * branch only.
     */
    private int lon;

    private int lati;

    public HuntListAdapter(Context context, ArrayList<Map<String, Object>> list, ArrayList<Map<String, Object>> infoList)
    {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.list = list;
        this.infoList = infoList;
    }

    @Override
    public int getCount()
    {
        return list.size();
    }

    @Override
    public Object getItem(int position)
    {
        return list.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        PicHandler handler = new PicHandler(context);
        // A fresh holder is built on every call but is discarded in favour of the tagged one when
        // a view is recycled.
        HuntViewHolder holder = new HuntViewHolder();
        if (convertView == null)
        {

            convertView = mInflater.inflate(R.layout.activity_fishing_fishing_list_view_item, parent, false);
            holder.image = (ImageView) convertView.findViewById(R.id.pic);
            holder.date = (TextView) convertView.findViewById(R.id.time);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.size = (ImageButton) convertView.findViewById(R.id.size);
            holder.tool = (ImageButton) convertView.findViewById(R.id.tool);
            holder.map = (ImageButton) convertView.findViewById(R.id.map);
            holder.diary = (ImageButton) convertView.findViewById(R.id.diary);
            convertView.setTag(holder);
        }
        else
        {
            holder = (HuntViewHolder) convertView.getTag();
        }

        String imagePaths = (String) list.get(position).get("image");
        android.util.Log.v("tag", imagePaths);
        // Only the first comma-separated path is used; a string with no comma yields itself as
        // that path.
        String[] imgs = imagePaths.split(",");
        Bitmap bitmap = null;
        try
        {
            bitmap = handler.getBitmap(imgs[0]);
        }
        catch (Exception e)
        {
            // A decode failure is only logged; bitmap stays null and the image view below is
            // cleared.
            e.printStackTrace();

        }
        if (bitmap != null)
        {
            try
            {
                // 获得图片的宽
                int bitpicW = bitmap.getWidth();
                int bitpicH = bitmap.getHeight();
                Resources res = context.getResources();
                float densityScale = res.getDisplayMetrics().scaledDensity;
                // Target side in pixels, for example 75 × 2 − 10 = 140 at a scaled density of 2.
                float picwidth = (75 * densityScale - 5 * 2);
                if (bitpicH < picwidth || bitpicW < picwidth)
                {
                    // The longer side is scaled to the target whenever either side falls short of
                    // it. A 100×80 bitmap gets scale 1.4 and becomes 140×112, while a 50×200 one
                    // gets 0.7 and becomes 35×140.
                    float scale = picwidth / Math.max(bitpicW, bitpicH);
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            catch (Error ee)
            {
                // An Error thrown while scaling, such as running out of memory, leaves the
                // unscaled bitmap in place.
                ee.printStackTrace();
            }
        }

        holder.image.setImageBitmap(bitmap);

        String dateString = list.get(position).get("date").toString();
        // Turns the year, month and day characters into dot separators; the day character is
        // simply removed.
        dateString = dateString.replace("年", ".").replace("月", ".").replace("日", "");
        String[] dates = dateString.split("\\.");
        // Padding is applied only when exactly three dot-separated parts are present; other text
        // passes through unchanged.
        if (dates != null && dates.length == 3)
        {
            dateString = dates[0] + "." + formatNumber(dates[1]) + "." + formatNumber(dates[2]);
        }
        // The first ten characters are kept, so the date text must be at least ten characters long
        // or substring throws.
        holder.date.setText(dateString.substring(0, 10));
        holder.title.setText((String) list.get(position).get("title"));

        /**
         * 跳转
         */

        holder.tool.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Each bind sets a new listener, replacing any left on a recycled row, and the
                // captured position selects the infoList entry. That entry must be a HashMap
                // instance, or the cast throws.
                Intent intent = new Intent(context, FishToolActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putInt("which", 1);
                bundle.putSerializable("info", (HashMap<String, Object>) infoList.get(position));
                intent.putExtras(bundle);
                context.startActivity(intent);

            }
        });

        holder.size.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(context, FishSizeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putInt("which", 1);
                bundle.putSerializable("info", (HashMap<String, Object>) infoList.get(position));
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        holder.map.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // This runs before the branch below so that countryCode and the coordinate fields
                // are current for this click.
                getAddr();

                Intent intent;

                Bundle bundle = new Bundle();

                if ("CN".equals(countryCode))
                {
                    intent = new Intent(context, GeoCoderActivity.class);
                    bundle.putInt("lon", lon);
                    bundle.putInt("lati", lati);
                }
                else
                {
                    intent = new Intent(context, GoogleMapActivity.class);
                    bundle.putDouble("lon", lng);
                    bundle.putDouble("lati", lat);
                }

                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                bundle.putString("flag", "viewOnly");
                bundle.putString("addr", addr);
                intent.putExtras(bundle);
                context.startActivity(intent);

            }

            void getAddr()
            {

                // The location lookup comes first because the parse below stores different fields
                // depending on countryCode.
                getLocaleAddress();

                String address = infoList.get(position).get("address").toString();
                // The address must look like "name[first,second]". For example, "Pier[1.5,2.25]"
                // gives addr "Pier" and the parts 1.5 and 2.25. Without "[" or "]" the substring
                // calls throw.
                String latLon = address.substring(address.indexOf("[") + 1, address.indexOf("]"));
                addr = address.substring(0, address.indexOf("["));
                String[] latLons = latLon.split(",");

                if ("CN".equals(countryCode))
                {
                    // With the example above, this yields lon = 1500000 and lati = 2250000.
                    lon = (int) (Double.valueOf(latLons[0]) * 1E6);
                    lati = (int) (Double.valueOf(latLons[1]) * 1E6);
                }
                else
                {
                    lng = Double.valueOf(latLons[0]);
                    lat = Double.valueOf(latLons[1]);
                }
                android.util.Log.v("tettttt", address);
            }

        });

        holder.diary.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                Intent intent = new Intent(context, DiaryCreateMainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putInt("which", 4);
                android.util.Log.v("/.....", infoList.get(position).toString());
                bundle.putSerializable("info", (HashMap<String, Object>) infoList.get(position));
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    // 格式化数字字符串形式,个位数日或月在之前补0,否则还是原字符串
    private String formatNumber(String num)
    {
        // Pads a one-character month or day with a leading zero; longer and empty strings are
        // returned unchanged.
        if (num.length() == 1)
        {
            return "0" + num;
        }
        return num;
    }

    /**
     * 获取当前位置, 并据此更新国家代码
     */
    private void getLocaleAddress()
    {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 查找到服务信息
        Criteria criteria = new Criteria();

        // An empty Criteria puts no requirements on the choice, and only enabled providers are
        // considered; with none enabled, countryCode is left as it was.
        String provider = locationManager.getBestProvider(criteria, true); // 获取最佳位置提供者
        if (provider == null)
        {
            return;
        }

        // No fresh fix is requested; a null last known location also leaves countryCode unchanged.
        Location location = locationManager.getLastKnownLocation(provider); // 获取最后已知位置
        if (location != null)
        {
            double latitude = location.getLatitude(); // 纬度
            double longitude = location.getLongitude(); // 经度
            
            // 反向编码转化为文字
            Contant.getAddress(latitude, longitude);

            // The code is read from Contant's static field after the getAddress call above.
            countryCode = Contant.countryCode;

        }
    }

}
