package com.norvoria.MyFishing.client.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvoria.MyFishing.FishingApplication;
import com.norvoria.MyFishingFree.R;

import java.util.ArrayList;

/**
 * Rows of saved chat rooms: a group avatar, the room name, and the unread marker (its tag holds
 * "room") while group messages of that room wait unread. A room with no name is not listed.
 */
public class RoomListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<String> rooms = new ArrayList<String>();

	public RoomListAdapter(Context context, String[] rooms) {
		this.context = context;
		for (String room : rooms) {
			// Null and empty names are skipped, so positions count only the rooms that are listed.
			if (!TextUtils.isEmpty(room)) {
				this.rooms.add(room);
			}
		}
	}

	public int getCount() {
		return rooms.size();
	}

	public Object getItem(int position) {
		return rooms.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.chat_friend_list_item, parent, false);
		}
		String room = rooms.get(position);
		((ImageView) convertView.findViewById(R.id.head_image))
				.setImageResource(R.drawable.list_default);
		((TextView) convertView.findViewById(R.id.name)).setText(room);

		ImageView status = (ImageView) convertView.findViewById(R.id.status);
		// The prefix keeps a room's tag apart from a friend's jid tag in FriendListAdapter.
		status.setTag("room:" + room);
		boolean unread = false;
		FishingApplication application = (FishingApplication) context.getApplicationContext();
		// Unread group messages are kept under the room's jid, in the server's lower case, until
		// the room is opened.
		for (String key : application.getChat_offlineInfo().keySet()) {
			// "@" must follow the lower-cased name: room "Lake" matches "lake@…", but room "lake"
			// does not match keys of "lakes".
			if (key.startsWith(room.toLowerCase() + "@")) {
				unread = true;
			}
		}
		status.setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
