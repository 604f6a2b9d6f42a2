/*
 * Each entry is split at its last comma into a display name and a jid. The jid then does two jobs:
 * it names the avatar file read from the app's files directory, and it tags the unread marker. The
 * marker's visibility comes from the application's collection of jids that have offline messages
 * waiting.
 */
package com.norvoria.MyFishing.client.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvoria.MyFishing.FishingApplication;
import com.norvoria.MyFishingFree.R;

import java.io.File;

/**
 * Rows of chat friends from "username,jid" entries: the avatar saved under the jid in the files
 * directory, the name, and the unread marker (tagged with the jid) while messages from that
 * friend wait.
 */
public class FriendListAdapter extends BaseAdapter {
	private Context context;
	private String[] users;

	public FriendListAdapter(Context context, String[] users) {
		this.context = context;
		this.users = users;
	}

	public int getCount() {
		return users.length;
	}

	public Object getItem(int position) {
		return users[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.chat_friend_list_item, parent, false);
		}
		String user = users[position];
		// Split at the last comma, so "a,b,c" gives name "a,b" and jid "c", and a name that
		// contains commas stays whole.
		int split = user.lastIndexOf(",");
		String name = user.substring(0, split);
		String jid = user.substring(split + 1);

		ImageView avatar = (ImageView) convertView.findViewById(R.id.head_image);
		Bitmap bit = null;
		// decodeFile yields null when no avatar was saved for this jid or the file can't be
		// decoded.
		try {
			bit = BitmapFactory.decodeFile(context.getFilesDir() + File.separator + jid);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		if (bit != null) {
			avatar.setImageBitmap(bit);
		} else {
			// Set explicitly because a recycled row would otherwise keep the previous friend's
			// avatar.
			avatar.setImageResource(R.drawable.list_default);
		}
		((TextView) convertView.findViewById(R.id.name)).setText(name);

		ImageView status = (ImageView) convertView.findViewById(R.id.status);
		status.setTag(jid);
		FishingApplication application = (FishingApplication) context.getApplicationContext();
		// Visibility is set both ways for the same reason: a reused row may have had its marker
		// shown.
		status.setVisibility(application.getOfflineMsgFrom().contains(jid)
				? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
