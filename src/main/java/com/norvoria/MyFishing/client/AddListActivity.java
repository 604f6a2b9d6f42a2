/*
 * Shows the user's friends as a list and opens a one-to-one chat when a row is tapped. onCreate
 * builds one "username,jid" row for each JID in the application's shared JID list. A tap looks up
 * the JID at the same position in that list, so rows and JIDs line up only while the list keeps
 * its order. add_list switches the list to multiple choice, fills it from the shared names list,
 * and tracks the picked JIDs. The add button opens AddFriendsActivity and back closes the screen.
 */
package com.norvoria.MyFishing.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.norvoria.MyFishing.FishingApplication;
import com.norvoria.MyFishing.client.adapter.FriendListAdapter;
import com.norvoria.MyFishing.client.dao.UserInfo;
import com.norvoria.MyFishing.client.util.XmppTool;
import com.norvoria.MyFishingFree.R;

import java.util.ArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.Roster;

	public class AddListActivity extends Activity implements View.OnClickListener{
		FishingApplication application;
		private ListView friend_list_online,friend_list_offline;
		private Button friend_new;
		private ImageButton back,muli_chat;
		ArrayAdapter adapter;
		FriendListAdapter adapter_online,adapter_offline;
		Context context;
		Roster ro;
		private Connection connection;
		private ArrayList<String> friends_online = new ArrayList<String>();
		private ArrayList<String> friends_offline = new ArrayList<String>();
		private ArrayList<String> online = new ArrayList<String>();
		private ArrayList<String> offline = new ArrayList<String>();
		private ArrayList<String> afterchange = new ArrayList<String>();
		/**
		 * JIDs picked in multiple-choice mode; the click handler in add_list keeps each JID at
		 * most once.
		 */
		private ArrayList<String> selectedJids = new ArrayList<String>();
		
		/**
		 * Sent as the "which" extra; FREIDNLIST marks a single chat, as the comment on its use
		 * says.
		 */
		static final int FREIDNLIST = 1;
		static final int ADD_FRIENDS_TO_CHATROOM = 2;
		
		@Override
		protected void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);   
        	this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);   
        	setContentView(R.layout.add_friend_list);
        	application  = (FishingApplication) getApplication();
        	friend_new = (Button)this.findViewById(R.id.add);
        	back = (ImageButton)this.findViewById(R.id.back);
        	friend_list_online = (ListView)this.findViewById(R.id.friend_list_online);
        	friend_list_offline= (ListView)this.findViewById(R.id.friend_list_offline);
        	muli_chat = (ImageButton)this.findViewById(R.id.muli_chat);
        	
        	back.setOnClickListener(this);
        	muli_chat.setOnClickListener(this);
        	friend_new.setOnClickListener(this);
        	context = this.getApplicationContext();
        	connection = XmppTool.getConnection();
        	
        	// The tapped position indexes the shared JID list directly, which works because the
        	// rows were built from that list in its order; the chat opens with the JID as "name"
        	// and the connection's user as "loginName".
        	friend_list_online.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent friendIntent = new Intent(getApplicationContext(),ChatRoomActivity.class);
        			Bundle bundle = new Bundle();
        			friendIntent.putExtra("which", FREIDNLIST);// Single chat room
        			bundle.putString("name", application.getJidList().get(position));
        			bundle.putString("loginName", connection.getUser());
        			friendIntent.putExtras(bundle);  
        			startActivity(friendIntent);
					
				}
			});
        	// One "username,jid" row per entry of the shared JID list, in its order.
        	String[] users = new String[application.getJidList().size()];
        	// A friend without a UserInfo falls back to the JID itself, so for a JID "a@x" a known
        	// friend "Ann" gives "Ann,a@x" and an unknown one gives "a@x,a@x".
        	for(int i = 0; i < users.length; i++){
        		String jid = application.getJidList().get(i);
        		UserInfo u = application.getFriends().get(jid);
        		users[i] = (u != null ? u.getUsername() : jid) + "," + jid;
        	}
        	adapter_online = new FriendListAdapter(context, users);
        	friend_list_online.setAdapter(adapter_online);
			
		}
		
		/**
		 * Each call appends every friend's username to the shared names list again, so calling it
		 * twice lists each name twice; the new click listener replaces the single-chat one set in
		 * onCreate.
		 */
		private void add_list(){
			
			for(UserInfo u:application.getFriends().values()){
				application.getNames().add(u.getUsername());
			}
				
			friend_list_online.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			friend_list_online.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Toggle the selection of the clicked friend.
					String itemJid = application.getJidList().get(position);
					if(selectedJids.contains(itemJid))
						selectedJids.remove(itemJid);
					else 
						selectedJids.add(itemJid);
				}
			});
			adapter = new ArrayAdapter (this,android.R.layout.simple_list_item_multiple_choice,application.getNames());
			friend_list_online.setAdapter(adapter);
		}

		public void onClick(View v) {
			switch(v.getId()){
	    	// No "which" extra is sent, so AddFriendsActivity reads its default of 0 and, after
	    	// adding, goes straight into the chat rather than back to a friend list.
	    	case R.id.add:
	    		Intent aIntent = new Intent(AddListActivity.this,AddFriendsActivity.class);
    			startActivity(aIntent);
	    		break;
	    	case R.id.back:
	    		finish();
	    		break;
	    	}
			
		}
		
		
		/**
		 * The superclass handles the key first; back then reports false, and every other key
		 * reports what the superclass did.
		 */
		public boolean onKeyDown(int keyCode,KeyEvent e) {
        	boolean handled = super.onKeyDown(keyCode,e);
            if(keyCode == KeyEvent.KEYCODE_BACK){
                
                return false;
            }
            return handled;
        }

	}
