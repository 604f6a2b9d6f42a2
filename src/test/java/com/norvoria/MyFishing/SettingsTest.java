/*
 * Drives the settings screen in Robolectric against a live backend. Each test builds the activity,
 * clicks its views, answers its dialogs, then checks the shown text, the default shared
 * preferences and the user record the backend returns. setUp waits for start-up to store a url,
 * creates a fresh backend account named "Before", stores it as the app would, and keeps the jid's
 * node in id for backend lookups. tearDown drops XmppTool's connection between tests. Gallery is a
 * content provider registered under home.gallery that answers any query with the path of a file
 * the test wrote.
 */
package com.norvoria.MyFishing;

import static com.norvoria.MyFishing.HomeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Images.ImageColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvoria.MyFishing.activity.PhotoActivity;
import com.norvoria.MyFishing.activity.SettingsActivity;
import com.norvoria.MyFishing.client.FriendListTest;
import com.norvoria.MyFishing.client.util.URLCollection;
import com.norvoria.MyFishing.client.util.XMPPParser;
import com.norvoria.MyFishing.client.util.XMPPService;
import com.norvoria.MyFishing.client.util.XmppTool;
import com.norvoria.MyFishing.utils.XMLParser;
import com.norvoria.MyFishingFree.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Settings screen against the running backend (backend/start): name, avatar from the gallery,
 * links.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	private SharedPreferences sp;
	/**
	 * Node of the account's jid, the part before the @; backendUser looks the account up by it.
	 */
	private String id;

	@Before
	public void setUp() throws Exception {
		sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The account is created only once the default preferences hold a non-empty url.
		waitFor(() -> !sp.getString("url", "").isEmpty());
		// an account as the first start stores it
		HashMap<String, String> account = XMLParser.parseAccountWithMode(1, "Before", null);
		// commit writes synchronously, so the values are in place before any activity reads them.
		sp.edit().putString("jid", account.get("jid")).putString("name", account.get("username"))
				.putString("password", account.get("password")).commit();
		id = account.get("jid").substring(0, account.get("jid").indexOf("@"));
	}

	@After
	public void tearDown() {
		// Clears the chat connection XmppTool holds, so one this test opened does not reach the
		// next test.
		XmppTool.setConnection(null);
	}

	@Test
	public void newNameIsSavedOnBackendAndShown() throws Exception {
		// Settings is reached through the home button, so the intent used is the one MainActivity
		// starts.
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		home.get().findViewById(R.id.settings_button).performClick();
		Intent intent = shadowOf(home.get()).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		final TextView nick = (TextView) settings.findViewById(R.id.nick_name);
		assertEquals("Before", nick.getText().toString());
		assertEquals("ID:" + id, ((TextView) settings.findViewById(R.id.settings_id)).getText().toString());

		settings.findViewById(R.id.settings_edit_name).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("");
		// An empty name is sent first. A new dialog must then appear (assertNotSame), so an empty
		// entry is asked for again rather than saved. The negative button is the one that
		// confirms.
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(ask, again);
		((EditText) shadowOf(again).getView()).setText("After");
		click(again, DialogInterface.BUTTON_NEGATIVE);
		// The rename finishes off the main looper, so the nick view is polled before preferences
		// and backend are checked.
		waitFor(() -> "After".equals(nick.getText().toString()));
		assertEquals("After", sp.getString("name", ""));
		assertEquals("After", backendUser().get("username"));

		// back stores the name and home shows it
		settings.findViewById(R.id.settings_main).performClick();
		assertTrue(settings.isFinishing());
		// Pause and resume let home show the changed name without being rebuilt.
		home.pause().resume();
		assertEquals("After", ((TextView) home.get().findViewById(R.id.screen_name)).getText().toString());
	}

	@Test
	public void galleryImageIsCroppedUploadedAndShown() throws Exception {
		File picked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gallery.png");
		Bitmap photo = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(picked);
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The path must be set before the provider is registered, since query reads it on every
		// call.
		Gallery.path = picked.getPath();
		Robolectric.setupContentProvider(Gallery.class, "home.gallery");

		SettingsActivity settings = start();
		settings.findViewById(R.id.settings_edit_img).performClick();
		// Item 1 of the image dialog is the gallery; item 0, used in the last test, is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		// Any uri on the home.gallery authority resolves through Gallery to the one written file.
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://home.gallery/images/1")));
		waitFor(() -> sp.getString("avatar", null) != null);

		// the saved avatar is the centred square of the picked image, and so is the one shown
		Bitmap saved = BitmapFactory.decodeFile(sp.getString("avatar", null));
		// An 800x480 source has a 480x480 centred square; the saved avatar is 60x60, so the square
		// is also scaled down.
		assertEquals(60, saved.getWidth());
		assertEquals(60, saved.getHeight());
		Bitmap shown = ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.img)).getDrawable()).getBitmap();
		assertEquals(saved.getWidth(), shown.getWidth());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.settings_progress_bar).getVisibility());
		// The image_url in the backend record is downloaded and decoded, so the upload itself is
		// checked, not only the local file.
		String url = backendUser().get("image_url");
		assertNotNull(url);
		InputStream in = new URL(url).openStream();
		Bitmap uploaded = BitmapFactory.decodeStream(in);
		in.close();
		assertEquals(60, uploaded.getWidth());
		// (30,30) is the centre pixel of the 60-pixel upload.
		assertEquals(Color.BLUE, uploaded.getPixel(30, 30));
	}

	@Test
	public void linksCameraAndRefusedEdit() throws Exception {
		// no links kept yet: config.xml is fetched on a thread
		waitFor(() -> sp.contains("company_url"));
		// With the three link keys gone, the screen must fetch config again when it opens.
		sp.edit().remove("terms_url").remove("about_url").remove("company_url").commit();
		SettingsActivity[] opened = new SettingsActivity[1];
		// mainThreadRequests records http urls asked for on the main thread while start runs. "[]"
		// means the config fetch ran on another thread.
		assertEquals("[]", FriendListTest.mainThreadRequests(() -> opened[0] = start()).toString());
		waitFor(() -> sp.contains("company_url"));
		SettingsActivity settings = opened[0];
		// rows and keys pair by index: tapping the parent of net1, net2 or net3 must open
		// ACTION_VIEW on the terms, about or company url.
		int[] rows = { R.id.net1, R.id.net2, R.id.net3 };
		String[] keys = { "terms_url", "about_url", "company_url" };
		for (int i = 0; i < rows.length; i++) {
			((View) settings.findViewById(rows[i]).getParent()).performClick();
			Intent view = shadowOf(settings).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertFalse(sp.getString(keys[i], "").isEmpty());
			assertEquals(sp.getString(keys[i], ""), view.getDataString());
		}
		EditText addr = (EditText) settings.findViewById(R.id.net_addr);
		addr.performClick();
		assertEquals("http://" + addr.getText(), shadowOf(settings).getNextStartedActivity().getDataString());

		// an account the backend does not know: the name stays
		sp.edit().putString("jid", "nosuchaccount2@chat.example").commit();
		settings = start();
		final ProgressBar progress = (ProgressBar) settings.findViewById(R.id.settings_progress_bar);
		settings.findViewById(R.id.settings_edit_name).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("Other");
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		// The progress bar turning invisible marks the rename attempt as done. The name shown and
		// stored still read Before.
		waitFor(() -> progress.getVisibility() == View.INVISIBLE);
		assertEquals("Before", ((TextView) settings.findViewById(R.id.nick_name)).getText().toString());
		assertEquals("Before", sp.getString("name", ""));

		// camera: the photo screen takes over for the settings
		settings.findViewById(R.id.settings_edit_img).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(settings).getNextStartedActivity();
		// The intent carries which=settings, and the settings screen finishes.
		assertEquals(PhotoActivity.class.getName(), camera.getComponent().getClassName());
		assertEquals("settings", camera.getStringExtra("which"));
		assertTrue(settings.isFinishing());
	}

	/**
	 * Each call builds a new SettingsActivity with name=Before in its intent, so it reads the
	 * current preferences.
	 */
	private SettingsActivity start() {
		return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("name", "Before")).setup()
				.get();
	}

	private HashMap<String, String> backendUser() {
		// Gets the backend's record for id over http and parses it into a map whose keys include
		// username and image_url.
		return XMPPParser.parseUser(XMPPService.httpGet(URLCollection.FIND_USER_BY_ID + id));
	}

	/**
	 * Clicks a dialog button, then drains the main looper, so work the click posted, such as
	 * showing the next dialog, runs before the caller looks for it.
	 */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The gallery: any image uri gives the path of the one picked file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance; the test sets the value before
		 * setupContentProvider.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A one-row cursor whose only column is ImageColumns.DATA. The uri, projection,
			// selection and order are ignored.
			MatrixCursor cursor = new MatrixCursor(new String[] { ImageColumns.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Always image/png, matching the file the gallery test writes.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: insert returns null, and delete and update report zero
			// rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
