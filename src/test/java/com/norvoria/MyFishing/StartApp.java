package com.norvoria.MyFishing;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norvoria.MyFishingFree.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start: launches the app (MainActivity) in Robolectric, as the host, against the running backend. On a
 * first start it answers the name prompt with -Dname (default "Angler"), then prints what the home screen shows and
 * draws it to target/home.png. Run by `mvn -o test -Dtest=StartApp`; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs posted main-thread work so a first-start prompt is showing before it is looked up.
		ShadowLooper.idleMainLooper();
		// Null when no dialog has been shown, i.e. not a first start.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		if (prompt != null && prompt.isShowing()) {
			System.out.println("First start: the name prompt shows");
			EditText input = (EditText) findFirst(prompt.getWindow().getDecorView(), EditText.class);
			input.setText(System.getProperty("name", "Angler"));
			prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Waits up to 100 x 100 ms, about 10 s, for the name; it goes on even if the name is
			// still empty.
			for (int i = 0; i < 100 && "".equals(screenName(home)); i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
		}
		View root = home.getWindow().getDecorView();
		System.out.println("Home screen shows the name: \"" + screenName(home) + "\"");
		// At least 1x1, because Bitmap.createBitmap throws for a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory; FileOutputStream throws if target/ does not exist.
		File png = new File("target/home.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static String screenName(MainActivity home) {
		return ((TextView) home.findViewById(R.id.screen_name)).getText().toString();
	}

	/**
	 * Depth-first, parents before children; returns null when no view of the type is found.
	 */
	private static View findFirst(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findFirst(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
