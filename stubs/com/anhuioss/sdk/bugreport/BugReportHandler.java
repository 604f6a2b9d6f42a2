// Stand-in for the anhuioss bug report SDK (com.anhuioss.sdk.bugreport.BugReportHandler): installs an
// uncaught-exception handler that writes the crash's stack trace to a file in the app's files dir
// (then lets the previous handler go on); on the next start showBugReportDialogIfExist shows that
// report once in a dialog and deletes the file.
package com.anhuioss.sdk.bugreport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.app.AlertDialog;
import android.content.Context;

public class BugReportHandler implements Thread.UncaughtExceptionHandler {

	static final String REPORT_FILE = "bugreport.txt";

	private final Context context;
	private final Thread.UncaughtExceptionHandler previous;
	private String appName = "";

	public BugReportHandler(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// a handler from an earlier start is replaced, not chained again
		while (current instanceof BugReportHandler) {
			current = ((BugReportHandler) current).previous;
		}
		previous = current;
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		String report = appName + "\n"
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
				+ "\nThread: " + thread.getName() + "\n\n" + trace;
		try {
			FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), REPORT_FILE));
			try {
				out.write(report.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}

	public void showBugReportDialogIfExist(Context activityContext) {
		File file = new File(context.getFilesDir(), REPORT_FILE);
		if (!file.exists()) {
			return;
		}
		String report;
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] data = new byte[(int) file.length()];
				int n = 0;
				while (n < data.length) {
					int r = in.read(data, n, data.length - n);
					if (r < 0) {
						break;
					}
					n += r;
				}
				report = new String(data, 0, n, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			file.delete();
		}
		new AlertDialog.Builder(activityContext).setTitle(appName + " crash report")
				.setMessage(report).setPositiveButton(android.R.string.ok, null).show();
	}
}
