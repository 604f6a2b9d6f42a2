/*
 * Lists the chat rooms saved in the default shared preferences and opens the tapped room in
 * ChatRoomActivity. The rooms are stored in one "chatRoom" string joined by SPLITSTR. onCreate and
 * onResume split that string into the rooms list, which also backs the adapter, so a row's
 * position is the room's index.
 */
package com.norvoria.MyFishing.client;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import android.widget.ArrayAdapter;
import com.norvoria.MyFishingFree.R;

import java.util.ArrayList;

public class ChatRoomListActivity extends Activity implements View.OnClickListener{

	private ListView roomList;
	private ImageButton back;
	private ArrayAdapter adapter;
	SharedPreferences sp;
	ArrayList<String> rooms = new ArrayList<String>();
	/**
	 * Separator between room names in the stored string; for example, two rooms saved as "A" +
	 * SPLITSTR + "B" split back into "A" and "B".
	 */
	static final String SPLITSTR = "1@#kembo%&fishing";
	private static final int ROOMLIST = 2;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);   
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_fishing_chatroom_list);
		roomList = (ListView) this.findViewById(R.id.roomList);
		back = (ImageButton) this.findViewById(R.id.back);
		back.setOnClickListener(this);
		
		this.sp = PreferenceManager.getDefaultSharedPreferences(ChatRoomListActivity.this);
		
	
		String room = sp.getString("chatRoom", null);
		roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(getApplicationContext(),ChatRoomActivity.class);
				// rooms backs the adapter in the same order, so the position picks the room that
				// row shows; ROOMLIST goes along as the "which" extra.
				intent.putExtra("room", rooms.get(position));
				intent.putExtra("which", ROOMLIST);
				startActivity(intent);					
			}
		});
		if(room != null){
			String[] rm = room.split(SPLITSTR);
			for(int i = 0;i < rm.length;i++){
				rooms.add(rm[i]);
			}
		}
		
		adapter = new ArrayAdapter  (this,android.R.layout.simple_list_item_1,rooms);
    	roomList.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
    	case R.id.back:
    		finish();
    		break;
    	}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the list from preferences so rooms saved while another screen was on top show
		// up; clearing first keeps the rooms read in onCreate from being added twice.
		rooms.clear();
		String room = sp.getString("chatRoom", null);
		if(room != null){
			String[] rm = room.split(SPLITSTR);
			for(int i = 0;i < rm.length;i++){
				rooms.add(rm[i]);
			}
		}
		// The adapter holds this same list object, so notifying it is enough to redraw the rows.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Back reports false after the superclass handles it; other keys keep the superclass's answer.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent e) {
    	boolean handled = super.onKeyDown(keyCode,e);
        if(keyCode == KeyEvent.KEYCODE_BACK){
            
            return false;
        }
        return handled;
    }
	
	
	
	
}
