/*
 * Shows the diary home screen in full screen, with the screen name taken from the launching
 * intent's extras and three buttons sharing one click handler. Create opens
 * DiaryCreateMainActivity tagged with "which" = 1. Browse opens DiaryListViewActivity and passes
 * on the name as displayed.
 */
package com.norvoria.MyFishing.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.norvoria.MyFishingFree.R;

@SuppressLint("NewApi")
public class DiaryActivity extends Activity implements View.OnClickListener
{
	private Button backbtn;
	private ImageButton createbtn,dviewbtn;					/* 記事本建立與瀏覽的按鈕 */
	private TextView screenName;				/* 取得傳進來的使用者, 顯示的時候使用 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, which is why it comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_fishing_diary_main);
		//取得各個按鈕的實體
		backbtn = (Button) findViewById(R.id.diary_back);
		createbtn = (ImageButton) findViewById(R.id.create_button);
		dviewbtn = (ImageButton) findViewById(R.id.dview_button);
		screenName = (TextView) findViewById(R.id.scr_name);

		String name = getIntent().getExtras().getString("screen_name");
		screenName.setText(name);

		//註冊監聽器
		backbtn.setOnClickListener(this);
		createbtn.setOnClickListener(this);
		dviewbtn.setOnClickListener(this);

		// Runs after the views are found, because it writes to the layout params of the inflated
		// buttons.
		resizeViews();
	}

	private void resizeViews() {
		//顯示記事本建立與瀏覽的按鈕調整大小
		int width=getResources().getDisplayMetrics().widthPixels;
		// Sizes each button to a square a third of the screen width; on a 1080 px wide screen both
		// become 360 by 360 px.
		createbtn.getLayoutParams().width=width/3;
		createbtn.getLayoutParams().height=width/3;
		dviewbtn.getLayoutParams().width=width/3;
		dviewbtn.getLayoutParams().height=width/3;
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			//若使用者按下了返回鍵, 便呼叫finish()
			case R.id.diary_back:
				finish();
				break ;
			//若使用者按下了新增鍵, 便進入記事本新增activity
			case R.id.create_button:
				Intent intent = new Intent(this, DiaryCreateMainActivity.class);
				Bundle data = new Bundle();
				// "which" tells DiaryCreateMainActivity who opened it: 1 from here, 2 from the
				// list's create button, 3 when a list entry is opened.
				data.putInt("which", 1);
				intent.putExtras(data);
				startActivity(intent);
				break;
			//若使用者按下了瀏覽鍵, 便進入記事本瀏覽activity
			case R.id.dview_button:
				// Takes the name from the TextView, so the list receives exactly what is shown
				// here.
				String username = screenName.getText().toString();
				Bundle dataa = new Bundle();
				dataa.putString("screen_name", username);
				Intent intent2 = new Intent(this, DiaryListViewActivity.class);
				intent2.putExtras(dataa);
				startActivity(intent2);
				break;
			default:
				break;
		}
	}

	/**
	 * 返回鍵回傳false, 其他按鍵回傳super的結果
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = super.onKeyDown(keyCode, event);
		// Back returns false; every other key returns what super returned, so keys it leaves
		// unhandled (volume, for example) reach the window's default handling.
		if(KeyEvent.KEYCODE_BACK == keyCode)
		{
			return false;
		}
		return handled;
	}
}
