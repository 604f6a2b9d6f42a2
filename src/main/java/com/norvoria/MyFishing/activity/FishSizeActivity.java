/*
 * Lets the user record a caught fish's length and weight by resizing a fish picture: the picture's
 * width, kept between half and all of the usable screen width, maps linearly onto the chosen
 * species' length range in cm. The launching extras choose between viewing a stored catch
 * read-only, editing it, or entering a new one. Species come from the arry_names array, chosen
 * through ClassifyChooseDilog and answered through mHandler, which sets selectedIndex. refresh
 * sizes the image from a length and zoom turns the width back into the cm label, with pinch
 * gestures stepping the width by 2 px. Values are kept in the "shared" preferences as size, weight
 * and fname, or written to the hunt table, and the isSizeEdit flag makes a viewing screen close
 * itself once an edit it opened is saved.
 */
package com.norvoria.MyFishing.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvoria.MyFishing.dataHandler.DBDataHandler;
import com.norvoria.MyFishing.dialog.ClassifyChooseDilog;
import com.norvoria.MyFishing.view.NumberPicker;
import com.norvoria.MyFishing.view.NumberPicker.OnChangedListener;
import com.norvoria.MyFishing.view.ScaleView;
import com.norvoria.MyFishingFree.R;

import java.util.Calendar;
import java.util.HashMap;

public class FishSizeActivity extends Activity implements OnClickListener,OnTouchListener {

	private ImageView imageView;
	/**
	 * btnAdd and btnSub are built in code and never added to the layout; onClick compares against
	 * them to tell a widening step from a narrowing one.
	 */
	private Button btnValue, btnAdd, btnSub;

	private boolean flag = false;

	/**
	 * The four arrays are parallel and indexed by selectedIndex, which follows the order of the
	 * arry_names string array; lengths are in cm.
	 */
	private int[] fishResourceIDs = { R.drawable.size_fish1,
			R.drawable.size_fish3, R.drawable.size_fish2, R.drawable.size_fish4 };
	private int[] maxValues = { 70, 100, 80, 350 };
	private int[] defValues = { 45, 60, 55, 225 };
	private int[] minValues = { 15, 20, 25, 100 };

	/**
	 * Usable width in px: the image width is kept between half of it and all of it, and those two
	 * ends map to the species' minimum and maximum length.
	 */
	private int screenWidth;
	private String[] arry;
	private ImageButton back, edit, save, returnBack;
	private Button btnWeightKilogram;
	/**
	 * public static so code outside the activity can reach these views; each onCreate overwrites
	 * them with the newest instance's views.
	 */
	public static TextView fname;
	private TextView time;
	public static TextView weight;
	private ScaleView scale;
	private Bundle bundle;
	private int which;
	private String mode;
	private String from;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private int selectedIndex;
	private HashMap<String, Object> map;
	/**
	 * Finger distance from the previous two-pointer event; 0 means no baseline yet, so the first
	 * move after a new touch only records it.
	 */
	private  double mDistance ;
	private int kilogram1,kilogram2,kilogram3;
	/**
	 * Extra cm added to the computed length, only for species index 3; set by the last pinch
	 * direction and also applied when refresh calls zoom(0).
	 */
	private float add=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_fishing_size);

		// The same "shared" file carries a pending size, weight and fname between screens, plus
		// the isSizeEdit flag read in onResume.
		sp = getSharedPreferences("shared", Activity.MODE_PRIVATE);
		editor = sp.edit();

		imageView = (ImageView) findViewById(R.id.image);
		btnValue = (Button) findViewById(R.id.value);
		btnAdd = new Button(this);
		btnSub = new Button(this);

		btnValue.setOnClickListener(this);
		btnAdd.setOnClickListener(this);
		btnSub.setOnClickListener(this);

		((View) imageView.getParent()).setOnTouchListener(this);

		screenWidth = this.getResources().getDisplayMetrics().widthPixels - 30;
		arry = this.getResources().getStringArray(R.array.arry_names);

		back = (ImageButton) findViewById(R.id.t_back);
		edit = (ImageButton) findViewById(R.id.view_edit);
		save = (ImageButton) findViewById(R.id.view_save);
		returnBack = (ImageButton) findViewById(R.id.r_back);

		fname = (TextView) findViewById(R.id.fname);
	
		time = (TextView) findViewById(R.id.t_time);
		scale = (ScaleView) findViewById(R.id.scale);
		weight = (TextView) findViewById(R.id.weights);
		// Weight is shown split across two views: grams here and whole kilograms on the kg button.
		weight.setText("0g");
		btnWeightKilogram = (Button) findViewById(R.id.kg_btn);
		btnWeightKilogram.setText("0kg");

		bundle = this.getIntent().getExtras();
		time.setText(getTime());

		back.setOnClickListener(this);
		edit.setOnClickListener(this);
		save.setOnClickListener(this);
		returnBack.setOnClickListener(this);
		btnValue.setOnClickListener(this);
		weight.setOnClickListener(this);
		btnWeightKilogram.setOnClickListener(this);

		// A missing "which" reads as 0, so only which 1, from listView or which 2 pick the special
		// branches.
		which = bundle.getInt("which");
		from = bundle.getString("from");

		mode = bundle.getString("mode");
		// Existing catches in mode sizeE or edit go to editView with inputs live; any other mode
		// shows the catch read-only.
		if ((which == 1) || ("listView".equals(from))) {
			if (("sizeE".equals(mode)) || ("edit".equals(mode))) {
				this.editView();
			} else {
				this.viewInfo();
			}
		} else if (which == 2 && "".equals(sp.getString("size", ""))) {
			// A new catch with nothing pending starts by choosing a species; the dialog answers
			// through mHandler.
			new ClassifyChooseDilog(FishSizeActivity.this, mHandler).show();
		} else {
			if (sp != null && !"".equals(sp.getString("size", ""))) {

				// Restores values left pending in preferences, e.g. weight "005.020" shows as 5kg
				// and 20g, then showFP picks the species from fname and sizes the image.
				String[] weightValues = splitWeightString(sp.getString(
						"weight", ""));
				btnWeightKilogram.setText(weightValues[0]);
				weight.setText(weightValues[1]);
				
				scale.refresh(weightValues[1]);

				btnValue.setText(sp.getString("size", ""));
				fname.setText(sp.getString("fname", ""));
				this.showFP();
			} else {
				new ClassifyChooseDilog(FishSizeActivity.this, mHandler).show();
			}
		}
	} 

	@SuppressWarnings("unchecked")
	private void viewInfo() {
		// The info extra holds the catch's row: date, fname, fish_length, fish_weight and id.
		map = (HashMap<String, Object>) bundle.getSerializable("info");
		// Takes the day, the date up to its first space.
		String date = map.get("date").toString();
		date = date.substring(0, date.indexOf(" "));
		time.setText(date);

		// Values pending in preferences take priority over the stored row.
		if (sp != null && !"".equals(sp.getString("size", ""))) {
			btnValue.setText(sp.getString("size", ""));
			
			String weightString = sp.getString("weight", "");
			
			String[] weightValues=splitWeightString(weightString);
			btnWeightKilogram.setText(weightValues[0]);
			weight.setText(weightValues[1]);
			
			fname.setText(sp.getString("fname", ""));
			try {
				String sSize=sp.getString("size", "");
				if (!TextUtils.isEmpty(sSize)) {
					// Drops the trailing two characters, the "cm" unit, e.g. "45cm" gives 45;
					// selectedIndex may still be stale here, and showFP below resets it from the
					// name and sizes the image again.
					int length = Integer.valueOf(sSize.substring(0, sSize.length() - 2));
					refresh(fishResourceIDs[selectedIndex],	maxValues[selectedIndex], length,minValues[selectedIndex]);
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			String name = map.get("fname").toString();

			String size = map.get("fish_length").toString();
			String wg = map.get("fish_weight").toString();
			String[] weightValues=splitWeightString(wg);
			btnWeightKilogram.setText(weightValues[0]);
			weight.setText(weightValues[1]);
			
			btnValue.setText(size);
			fname.setText(name);

			try {
				String sSize=map.get("fish_length").toString();
				if (!TextUtils.isEmpty(sSize)) {
					int length = Integer.valueOf(sSize.substring(0, sSize.length() - 2));
					refresh(fishResourceIDs[selectedIndex], maxValues[selectedIndex], length, minValues[selectedIndex]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		showFP();

		btnValue.setTextSize(22);
		weight.setTextSize(32);
		fname.setTextSize(20);
		// Read-only: the scale, value labels and the image's parent stop taking input, and save is
		// swapped for edit and the return button.
		scale.setFocusableInTouchMode(false);
		scale.setOnTouchListener(null);
		save.setVisibility(View.GONE);
		edit.setVisibility(View.VISIBLE);
		returnBack.setVisibility(View.VISIBLE);
		back.setVisibility(View.GONE);

		btnValue.setOnClickListener(null);
		weight.setOnClickListener(null);
		btnWeightKilogram.setOnClickListener(null);
		btnWeightKilogram.setBackgroundResource(0);
		((View) imageView.getParent()).setOnTouchListener(null);
		btnValue.setOnClickListener(null);

		scale.refresh(this.weight.getText().toString());

	}

	/**
	 * Finds the species by comparing the name, from preferences first and the row otherwise, with
	 * each entry of arry_names, sets selectedIndex to the match and resizes the image to the
	 * length on btnValue; with no name in edit modes it asks for a species instead.
	 */
	private void showFP() {
		String[] names = getResources().getStringArray(R.array.arry_names);
		String name = "";
		if (!TextUtils.isEmpty(sp.getString("fname", ""))) {
			name = sp.getString("fname", "");
		} else {
			name = map.get("fname").toString();
		}
		if (!TextUtils.isEmpty(name)) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equals(name)) {
					selectedIndex = i;
					// All four cases do the same refresh with the matched index; a name not in the
					// array leaves selectedIndex and the image unchanged.
					switch (i) {
					case 0:
						String s = btnValue.getText().toString();
						refresh(fishResourceIDs[selectedIndex],
								maxValues[selectedIndex], Integer.valueOf(s
										.substring(0, s.length() - 2)),
								minValues[selectedIndex]);
						break;
					case 1:
						String t = btnValue.getText().toString();
						refresh(fishResourceIDs[selectedIndex],
								maxValues[selectedIndex], Integer.valueOf(t
										.substring(0, t.length() - 2)),
								minValues[selectedIndex]);
						break;
					case 2:
						String m = btnValue.getText().toString();
						refresh(fishResourceIDs[selectedIndex],
								maxValues[selectedIndex], Integer.valueOf(m
										.substring(0, m.length() - 2)),
								minValues[selectedIndex]);
						break;
					case 3:
						String n = btnValue.getText().toString();
						refresh(fishResourceIDs[selectedIndex],
								maxValues[selectedIndex], Integer.valueOf(n
										.substring(0, n.length() - 2)),
								minValues[selectedIndex]);
						break;
					default:
						break;
					}
				}
			}
		} else {
			if (("sizeE".equals(mode)) || ("edit".equals(mode))) {
				new ClassifyChooseDilog(FishSizeActivity.this, mHandler).show();
			}
		}

	}

	/**
	 * Receives the species dialog's answer: an "auto_back" object closes the screen, anything else
	 * is a species index in what, e.g. what 1 sizes the image for 60 cm within 20..100.
	 */
	private Handler mHandler = new Handler(new Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if ("auto_back".equals(msg.obj)) {
				finish();
			} else {
				selectedIndex = msg.what;
				refresh(fishResourceIDs[selectedIndex],
						maxValues[selectedIndex], defValues[selectedIndex],
						minValues[selectedIndex]);
			}

			return true;
		}
	});

	/**
	 * Month is zero-based in Calendar, hence the +1; the result reads as year年month月day日.
	 */
	private String getTime() {
		final Calendar c = Calendar.getInstance();
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH) + 1;
		int mDay = c.get(Calendar.DAY_OF_MONTH);

		String dateTime = mYear + "年" + mMonth + "月" + mDay + "日";
		return dateTime;
	}

	@Override
	public void onClick(View v) {
		// In this activity only onTouch passes btnAdd or btnSub, so pinches step the image width
		// by 2 px.
		if (v == btnAdd) {
			this.zoom(2);
		} else if (v == btnSub) {
			this.zoom(-2);
		} else {
			switch (v.getId()) {
			case R.id.r_back:
				this.finish();
				break;
			case R.id.t_back:
				this.finish();
				break;

			case R.id.view_edit:
				// Opens a second instance in mode sizeE over this read-only one, passing the same
				// row and origin; when that instance saves it sets isSizeEdit so this one closes
				// in onResume.
				Intent intent = new Intent(FishSizeActivity.this,
						FishSizeActivity.class);
				Bundle bundle = new Bundle();
				if (which == 1) {
					bundle.putInt("which", 1);
				}
				if ("listView".equals(from)) {
					bundle.putString("from", from);
				}
				bundle.putString("mode", "sizeE");
				bundle.putSerializable("info", map);
				intent.putExtras(bundle);
				startActivity(intent);
				break;

			case R.id.view_save:
				// From which 1 the row is updated and pending preferences are cleared; from the
				// list the new values are also left in preferences, with isSizeEdit true unless
				// mode is edit; otherwise a new catch is only kept in preferences.
				if (which == 1) {
					this.updateDB();
					if (editor != null) {
						editorClear();
						editor.commit();
					}
					this.finish();
				} else if ("listView".equals(from)) {
					this.updateDB();
					
					
					editor.putString("size", btnValue.getText().toString());
					editor.putString("weight", getWeightString());
					editor.putString("fname", fname.getText().toString());
					editor.putBoolean("isSizeEdit", true);
					if ("edit".equals(mode)) {
						editor.putBoolean("isSizeEdit", false);
					}
					editor.commit();
					this.finish();
				} else {
					saveinfo();
					this.finish();
				}
				break;

			case R.id.value:
				this.inputSize();
				break;
			case R.id.kg_btn:
				this.showKilogramDialog();
				break;
			case R.id.weights:
				this.inputWeight();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Drops the pending size, weight and fname, and sets isSizeEdit so a viewing screen left below
	 * this one closes on resume.
	 */
	private void editorClear() {
		editor.remove("size");
		editor.remove("weight");
		editor.remove("fname");
		editor.putBoolean("isSizeEdit", true);
		editor.commit();
		
	}
	
	/**
	 * Left-pads to three digits, e.g. "5" becomes "005"; longer strings are returned as they are.
	 */
	private String format(String string){
		switch (string.length()) {
		case 1:
			string="00"+string;
			break;
		case 2:
			string="0"+string;
			break;
		case 3:
			break;
		default:
			break;
		}
		return string;
		
	}
	/**
	 * Strips leading zeros by parsing as int, e.g. "020" gives "20"; text that doesn't parse gives
	 * "0".
	 */
	private String displayFormat(String string){
		int number=0;
		try {
			number=Integer.valueOf(string);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return number+"";
		
	}
	
	/**
	 * Builds the stored weight form kg.g with both parts padded, e.g. 5kg and 20g give "005.020";
	 * empty labels count as zero.
	 */
	private String getWeightString(){
		String sKilogram = btnWeightKilogram.getText().toString();
		if (TextUtils.isEmpty(sKilogram)) {
			sKilogram = "0kg";
		} 
		
		sKilogram=sKilogram.replace("kg", "");
		String sGram = weight.getText().toString();
		if (TextUtils.isEmpty(sGram)) {
			sGram = "0g";
		}
		
		sGram=sGram.replace("g", "");

		return format(sKilogram)+"."+format(sGram);
		
	}
	/**
	 * Inverse of getWeightString: "005.020" gives {"5kg", "20g"}; an empty string or one with no
	 * dot gives {"0kg", "0g"}.
	 */
	private String[] splitWeightString(String weightString){
		String[] weightValue = null;
		//weightValue中第一个值为kg,第二个值为g
		try {
			if (!TextUtils.isEmpty(weightString)) {
				weightValue = weightString.split("\\.");
				if ((weightValue != null) && (weightValue.length > 1)) {
					weightValue[0]=displayFormat(weightValue[0])+"kg";
					weightValue[1]=displayFormat(weightValue[1])+"g";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
		if (weightValue==null || weightValue.length <= 1) {
			weightValue=new String[]{"0kg","0g"};
		}
		return weightValue;
	}

	/**
	 * Three pickers of 0..9 give the hundreds, tens and ones of the kg value, so it ranges 0 to
	 * 999; digits start at 0 on every opening.
	 */
	private void showKilogramDialog() {
		kilogram1=0;//恢复默认值
		kilogram2=0;
		kilogram3=0;
		
		View linearLayout = LayoutInflater.from(this).inflate(
				R.layout.weight_picker, null);
		NumberPicker numberPicker1=(NumberPicker)linearLayout.findViewById(R.id.dialog_data_left);
		NumberPicker numberPicker2=(NumberPicker)linearLayout.findViewById(R.id.dialog_data_middle);
		NumberPicker numberPicker3=(NumberPicker)linearLayout.findViewById(R.id.dialog_data_right);
		
		numberPicker1.setRange(0, 9);
		numberPicker2.setRange(0, 9);
		numberPicker3.setRange(0, 9);
		
		numberPicker1.setCurrent(0);
		numberPicker2.setCurrent(0);
		numberPicker3.setCurrent(0);
		
		numberPicker1.setOnChangeListener(new OnChangedListener() {
			
			@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				kilogram1=newVal;
				
			}
		});
		
		numberPicker2.setOnChangeListener(new OnChangedListener() {
			
			@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				kilogram2=newVal;
				
			}
		});
		
		numberPicker3.setOnChangeListener(new OnChangedListener() {
			
			@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				kilogram3=newVal;
				
			}
		});
		
		AlertDialog alertDialog=new AlertDialog.Builder(this)
				.setView(linearLayout)
				.setTitle("重量"+ "(单位:kg)")
				.setNegativeButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The negative button confirms: picks of 1, 2 and 5 give 125kg.
						btnWeightKilogram.setText(kilogram1*100+kilogram2*10+kilogram3+"kg");
					}
				}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel leaves the kg label as it was.
						kilogram1=0;
						kilogram2=0;
						kilogram3=0;
					}
				}).create();
		alertDialog.show();
		
		
	}

	@SuppressWarnings("unchecked")
	private void editView() {
		map = (HashMap<String, Object>) bundle.getSerializable("info");
		String date = map.get("date").toString();
		date = date.substring(0, date.indexOf(" "));
		time.setText(date);
		if (sp != null && !"".equals(sp.getString("size", ""))) {
			btnValue.setText(sp.getString("size", ""));
			String[] weightValues=splitWeightString(sp.getString("weight", ""));
			btnWeightKilogram.setText(weightValues[0]);
			weight.setText(weightValues[1]);
			fname.setText(sp.getString("fname", ""));
			try {
				String size=sp.getString("size", "");
				if (!TextUtils.isEmpty(size)) {
					int length = Integer.valueOf(size.substring(0, size.length() - 2));
					refresh(fishResourceIDs[selectedIndex],	maxValues[selectedIndex], length,	minValues[selectedIndex]);
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			btnValue.setText(map.get("fish_length").toString());
			String[] weightValues=splitWeightString(map.get("fish_weight").toString());
			btnWeightKilogram.setText(weightValues[0]);
			weight.setText(weightValues[1]);
			fname.setText(map.get("fname").toString());
			try {
				
				String sSize=map.get("fish_length").toString();
				if (!TextUtils.isEmpty(sSize)) {
					int length = Integer.valueOf(sSize.substring(0, sSize
							.length() - 2));
					refresh(fishResourceIDs[selectedIndex],
							maxValues[selectedIndex], length,
							minValues[selectedIndex]);
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		showFP();
		btnValue.setTextSize(22);
		weight.setTextSize(32);
		fname.setTextSize(20);

		scale.refresh(this.weight.getText().toString());

	}

	private void updateDB() {
		// Writes the shown length, the weight in kg.g form and the name into the hunt row whose id
		// came with the info extra.
		DBDataHandler handler = new DBDataHandler(FishSizeActivity.this,
				"Diary.db");
		SQLiteDatabase dabase = handler.getWritableDatabase();

		String sql = "update  hunt set length=?,weight=?,fname=? where id=?";
		dabase.execSQL(sql, new Object[] { btnValue.getText().toString(),
				getWeightString(), fname.getText().toString(),
				map.get("id").toString() });
		Log.v("update", "ok");
		dabase.close();
	}

	/**
	 * Keeps a new catch only in preferences, for the next screen or the next opening of this one
	 * to pick up; always returns true.
	 */
	private boolean saveinfo() {
		String s = btnValue.getText().toString();
		String w = getWeightString();
		String f = fname.getText().toString();
		editor.putString("size", s);
		editor.putString("weight", w);
		editor.putString("fname", f);
		editor.commit();
		flag = true;
		return flag;
	}

	/**
	 * An empty entry reopens the dialog. Grams above 999 show a range message and reopen it. The
	 * number input type limits entry to digits; they are compared as a double, so a string of
	 * digits too long for an int also counts as above 999.
	 */
	private void inputWeight() {
		final EditText inputServer = new EditText(this);
		//限单字节数字输入
		inputServer.setInputType(InputType.TYPE_CLASS_NUMBER);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.wtitle)).setView(inputServer)
				.setPositiveButton(getString(R.string.cancle), null);
		// The positive button carries no listener and just closes; the negative one applies the
		// entry.
		builder.setNegativeButton(getString(R.string.btn_this),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String inputName = inputServer.getText().toString();
						if (TextUtils.isEmpty(inputName)) {
							inputWeight();
						} else {
							if (Double.valueOf(inputName).doubleValue()>999) {
								Toast.makeText(
										FishSizeActivity.this.getApplicationContext(),getString(R.string.scope),Toast.LENGTH_LONG).show();
								inputWeight();
							}else {
								
								// Only grams change here; scale.refresh receives the label with
								// its g suffix.
								weight.setText(inputName+ "g");
								weight.setTextSize(32);
								
								scale.refresh(weight.getText().toString());
							}
						}
					}
				});
		builder.show();
	}

	/**
	 * Asks for a length in cm and accepts it only within the current species' min..max; an
	 * out-of-range value silently reopens the dialog, while empty or unparsable text shows a
	 * message and reopens it.
	 */
	private void inputSize() {
		final EditText inputServer = new EditText(this);
		//限单字节数字输入
		inputServer.setInputType(InputType.TYPE_CLASS_NUMBER);

		inputServer.setFocusable(true);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.title)).setView(inputServer)
				.setPositiveButton(getString(R.string.cancle), null);
		builder.setNegativeButton(getString(R.string.btn_this),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String inputName = inputServer.getText().toString();
						try {
							double len = Double.parseDouble(inputName);
							if ((len < minValues[selectedIndex])
									|| (len > maxValues[selectedIndex])) {
								inputSize();
							} else {
								// refresh truncates to int and, through zoom(0), writes a rounded
								// back-computed length; setting btnValue afterwards shows exactly
								// what was typed instead.
								refresh(fishResourceIDs[selectedIndex],
										maxValues[selectedIndex], (int) len,
										minValues[selectedIndex]);
								btnValue.setText(inputName + "cm");
							}
						} catch (Exception e) {
							Toast.makeText(
									FishSizeActivity.this
											.getApplicationContext(),getString(R.string.illege),
									Toast.LENGTH_LONG).show();
							inputSize();
						}
					}
				});
		builder.show();
	}

	// super starts tracking the back key, so its key-up still closes the screen as on the others
	@SuppressWarnings("deprecation")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}else {
			return false;
		}
		
	}

	/**
	 * Out-of-range lengths are ignored. Width maps the length linearly onto half to all of
	 * screenWidth and height is 3/4 of it; e.g. with screenWidth 690, species 0 and 45 cm:
	 * 30/55*345 + 345 ≈ 533 px wide, 399 px high.
	 */
	private void refresh(int resId, int maxValue, int defValue, int minValue) {
		if (defValue > maxValue || defValue < minValue) {
			return;
		}
		imageView.setImageResource(resId);
		int interval = maxValue - minValue;
		double w = (defValue - minValue) * 1.0 / interval * screenWidth / 2
				+ screenWidth / 2;
		double h = w * 300 / 400;
		
			System.out.println("W:" + w + " H:" + h);
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
					.getLayoutParams();
			params.width = (int) w;
			params.height = (int) h;
			
			((RelativeLayout) imageView.getParent()).updateViewLayout(imageView,
					params);

		// zoom(0) leaves the size but rewrites btnValue from the new width, e.g. 533 px turns back
		// into 45cm.
		zoom(0);
	}

	/**
	 * Steps the width by i px, refusing any width outside screenWidth/2..screenWidth, then
	 * converts the width back to cm.
	 */
	private void zoom(int i) {
		int imageWidth = imageView.getLayoutParams().width;
		int imageHeight = imageView.getLayoutParams().height;
		int resizeWidth = imageWidth + i;
		if (resizeWidth > screenWidth || resizeWidth < screenWidth / 2) {
			return;
		}
		// Height moves by i*400/640 in int arithmetic, so a step of ±2 moves it by 1 px.
		int resizeHeight = imageHeight + i * 400 / 640;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
				.getLayoutParams();
		params.width = resizeWidth;
		params.height = resizeHeight;

		System.out.println(imageWidth + "  " + imageHeight);
		((RelativeLayout) imageView.getParent()).updateViewLayout(imageView,
				params);

		// p runs from 0 at half width to 1 at full width; e.g. 533 px of 690 gives p ≈ 0.545, and
		// 55*0.545 + 15 ≈ 45 for species 0.
		float p = (resizeWidth * 2 - screenWidth) * 1.0f / screenWidth;
		float value = (maxValues[selectedIndex] - minValues[selectedIndex]) * p
				+ minValues[selectedIndex];

		
		if(selectedIndex==3){
			value=value+add;
			 
		}
		
		btnValue.setText(Math.round(value) + "cm");
		System.out.println("P:" + p + " Value:" + value);
	}

	/**
	 * Pinch handling: with two pointers, a change in finger distance of more than 3 px since the
	 * previous event widens or narrows the image by one 2 px step.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		System.out.println("getPointerCount" + event.getPointerCount());

		try {

			if (event.getPointerCount() == 2) {
				 float x_1 =event.getX(0);  
                 float y_1 =event.getY(0);  
                 float x_2 =event.getX(1);  
                 float y_2 =event.getY(1);  
              
                 double distance=Math.sqrt((x_1-x_2)*(x_1-x_2) + (y_1-y_2)*(y_1-y_2));

                 if(mDistance!=0){
                     // A narrowing pinch lowers species 3's length by 0.5 cm on top of the width
                     // mapping; a widening one adds 1.5 on screens under 300 px and 1.0 otherwise.
                     if(mDistance-distance>3){
                    	 System.out.println("缩小");
                    	 add=-0.5f;
                    	 onClick(btnSub);
                     }
                     else if(mDistance-distance<-3){
                    	 System.out.println("放大");
                    	 if (screenWidth<300) {
							add=1.5f;
						}else {
							add=1.0f;
						}
                    	 onClick(btnAdd);

                     }
                 }
                 mDistance=distance;
                 
		
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A new first touch clears the baseline so the next two-finger move doesn't compare
		// against an old distance.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			 mDistance=0;
		}

		// Consuming every event keeps the later move events coming to this listener.
		return true;
	}
	
	 /**
	  * Closes this screen when a screen it opened saved an edit and set isSizeEdit, clearing the
	  * flag so it acts once.
	  */
	 @Override
	    protected void onResume() {
	        super.onResume();
	        if (sp.getBoolean("isSizeEdit", false)) {
	            editor.putBoolean("isSizeEdit", false).commit();
	            finish();
	        }
	    }

}
