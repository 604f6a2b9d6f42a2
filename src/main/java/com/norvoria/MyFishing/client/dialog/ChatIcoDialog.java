package com.norvoria.MyFishing.client.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.norvoria.MyFishing.adapter.ImageViewAdapter;
import com.norvoria.MyFishingFree.R;

/**
 * The emoticon grid of the chat. A tapped icon N goes to the chat's handler (what 6) as the text
 * "[icon_N.png]", which the chat shows as the image icon_Ns.
 */
public class ChatIcoDialog extends Dialog {
	/**
	 * Must equal the what that the chat's handler treats as an icon insert.
	 */
	private static final int INSERT_ICON = 6;
	private Handler handler;

	public ChatIcoDialog(Context context, Handler handler) {
		super(context);
		this.handler = handler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before any content is set, so it is called first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fishing_chat_ico_dialog);
		GridView grid = (GridView) findViewById(R.id.icoView);
		grid.setAdapter(new ImageViewAdapter(getContext(), 8));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Grid positions start at 0 and icons are numbered from 1, so position 0 sends
				// "[icon_1.png]".
				Message msg = handler.obtainMessage(INSERT_ICON, "[icon_"
						+ (position + 1) + ".png]");
				msg.sendToTarget();
				dismiss();
			}
		});
	}
}
