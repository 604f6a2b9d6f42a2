/*
 * Filters a fish list by category when one of the category buttons in FishingListViewActivity.ly
 * is clicked. It highlights the clicked button and shows its label in fish_name. It then keeps
 * every infoList entry whose comma-separated "classify" value contains that label, together with
 * the resultList entry at the same index. Both filtered lists are published in static fields and
 * passed to a new HuntListAdapter on the activity's list.
 */
package com.norvoria.MyFishing.listener;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.norvoria.MyFishing.activity.FishingListViewActivity;
import com.norvoria.MyFishing.adapter.HuntListAdapter;
import com.norvoria.MyFishingFree.R;

import java.util.ArrayList;
import java.util.Map;

public class ClassifyListener implements OnClickListener {
	
	/**
	 * True after a click whose filter kept at least one entry.
	 */
	public static boolean inflag = false ;
	
	/**
	 * Parallel to infoList: entry j here belongs with entry j there.
	 */
	private ArrayList<Map<String, Object>> resultList = new ArrayList<Map<String, Object>>() ;
	private ArrayList<Map<String, Object>> infoList = new ArrayList<Map<String, Object>>() ;
	public static ArrayList<Map<String, Object>> newInfo ;
	public static ArrayList<Map<String, Object>> newResult ;
	boolean flag = true ;	
	private Context context ;
	
	public ClassifyListener(Context context, ArrayList<Map<String, Object>> resultList , ArrayList<Map<String, Object>> infoList) {
		this.context = context ;	
		this.resultList = resultList ;
		this.infoList = infoList ;
	}
	
	@Override
	public void onClick(View v) {
		FishingListViewActivity.all.setBackgroundResource(R.drawable.right_btn_bg) ;
		int btnCount = FishingListViewActivity.ly.getChildCount();
		newInfo = new ArrayList<Map<String,Object>>() ;
		newResult = new ArrayList<Map<String,Object>>() ;

		for(int i = 0 ; i< btnCount ; i++){
			View view = FishingListViewActivity.ly.getChildAt(i);
			// Every child of ly needs a tag, since it is read before the Button check, and Button
			// tags must parse as integers.
			String childTag = view.getTag().toString() ;
			String clickedTag = v.getTag().toString() ;
			Log.v("tag", childTag+":"+clickedTag);
			
			if(view instanceof Button){
			if(Integer.parseInt(childTag) == Integer.parseInt(clickedTag)){
				
				v.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.right_select));
				FishingListViewActivity.fish_name.setText(((Button)v).getText()) ;
			}else{
				view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.right_btn_bg));
			}
			}
		}
		
		// An entry whose classify value is "carp,bass" matches a click on "bass"; if the label
		// appears twice, the entry is added twice.
		for(int j = 0 ; j < infoList.size() ; j ++){			
			String arr[] = infoList.get(j).get("classify").toString().split(",");
			String click_name = ((Button)v).getText().toString() ; 
				for(int k =0 ; k < arr.length ; k++){					
					if(arr[k].equals(click_name)){
						System.out.println(arr[k]+":"+click_name);
						newInfo.add(infoList.get(j)) ;
						newResult.add(resultList.get(j)) ;
					}							
				}		
			} 
		
			inflag = true ;
			if(newResult.size() == 0)
			{inflag = false ;}
			    // A new adapter is built on each click, even when nothing matched.
			    HuntListAdapter adapter = new HuntListAdapter(context, newResult,newInfo) ;
			    FishingListViewActivity.list.setAdapter(adapter) ;
	}
}
