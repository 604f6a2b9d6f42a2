package com.norvoria.MyFishing.utils;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Xml;

import com.norvoria.MyFishing.FishingApplication;
import com.norvoria.MyFishing.PConstant;
import com.norvoria.MyFishing.infor.ContentInfor;
import com.norvoria.MyFishing.infor.DateInfor;
import com.norvoria.MyFishing.infor.SponsorInfor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Requests to the app's web backend and the reading of its XML answers. All requests and answers
 * are UTF-8; an answer counts only with HTTP status 200.
 *
 * Lists. {url} is the "url" preference, "http://" + domain + xml_path + "/" from config.xml
 * (FishingApplication.parseXmlConfig stores it; when it is missing the config is loaded first).
 * - Catalog (parseCatalog): GET {url}catalog/list.xml
 * - Information (parseInformation): GET {url}info/fishing/list.xml, {url}info/caa_ocean/list.xml,
 *   {url}info/caa_river/list.xml, {url}info/market/list.xml
 * All five answer the same form, groups and items in the order they are shown:
 * <pre>
 * &lt;list&gt;
 *   &lt;group date="2013-06-01" title="heading, may be left out"&gt;
 *     &lt;item url="..."&gt;text of the entry&lt;/item&gt;
 *     ...
 *   &lt;/group&gt;
 *   ...
 * &lt;/list&gt;
 * </pre>
 * In the catalog an item is a sponsor and its url is absolute ("http://sponsor.example/"); an item
 * with an empty or absent url opens nothing. In the information lists an item's url is a path
 * relative to {url} (e.g. "info/fishing/1.html"), which ContentInfor puts behind {url}.
 *
 * Account. Both forms are POST multipart/form-data (boundary in the Content-Type):
 * - create, parseAccountWithMode(1, name, avatarPath): POST http://app-server.example/created_account
 *   with the field "username" and, when avatarPath is given, the file part "avatar".
 * - edit, parseAccountWithMode(2, name, avatarPath): POST http://app-server.example/users/ID, ID being
 *   the stored account's jid ("jid" preference) before "@", with "username" when a name is given
 *   and the file part "avatar" when a path is given (one of them or both).
 * A file part is sent as: Content-Disposition: form-data; name="avatar"; filename="NAME.png",
 * Content-Type: application/octet-stream, then the file's bytes.
 * Both answer the account as it now stands:
 * <pre>
 * &lt;user&gt;&lt;jid&gt;ID@chat.example&lt;/jid&gt;&lt;password&gt;secret&lt;/password&gt;&lt;username&gt;name&lt;/username&gt;&lt;/user&gt;
 * </pre>
 * A create with an empty username answers 400, an edit of an ID that has no account 404. Another
 * status than 200, an empty body or an answer without any of these elements gives null.
 *
 * Photo. parseUpload(path): POST http://app-server.example/photos/upload, multipart/form-data with the
 * file part "photo"; the answer names where the photo is now served (GET):
 * <pre>
 * &lt;photo&gt;&lt;url&gt;http://photos.example/system/images/photo/NAME.jpg&lt;/url&gt;&lt;/photo&gt;
 * </pre>
 * Another status or an answer without url gives null.
 */
public class XMLParser {

	/** Sent to the handler given by setHandler when the catalog could not be loaded. */
	public static final int CATALOG_FAILED = 1;

	/**
	 * Each part opens with "--" + BOUNDARY and the body ends with "--" + BOUNDARY + "--". The same
	 * string goes into the Content-Type header.
	 */
	private static final String BOUNDARY = "----MyFishingFormBoundary";

	/**
	 * This is static, so one handler serves the whole process. setHandler(null) stops the
	 * messages.
	 */
	private static Handler mHandler;

	public static void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * The catalog's date groups of sponsors, or null when it could not be loaded.
	 */
	public static ArrayList<DateInfor> parseCatalog() {
		ArrayList<DateInfor> list = parseList(PConstant.URL_CATALOG, true);
		// Only catalog failures reach the handler. parseInformation just returns null.
		if (list == null && mHandler != null) {
			mHandler.sendEmptyMessage(CATALOG_FAILED);
		}
		return list;
	}

	/**
	 * One information list (PConstant.URL_FISHING, URL_SEA, URL_RIVER or URL_MARKET) as date groups
	 * of ContentInfor, or null when it could not be loaded.
	 */
	public static ArrayList<DateInfor> parseInformation(String path) {
		return parseList(path, false);
	}

	/**
	 * mode 1 creates the account, mode 2 edits the stored one; the map holds "jid", "password" and
	 * "username" as the backend answered them, or is null when it gave nothing.
	 */
	public static HashMap<String, String> parseAccountWithMode(int mode, String userName, String filePath) {
		String url;
		// A mode other than 1 or 2 gives null without any request.
		if (mode == 1) {
			url = PConstant.URL_ACCOUNT_CREATE;
		} else if (mode == 2) {
			String jid = PreferenceManager.getDefaultSharedPreferences(FishingApplication.getInstance())
					.getString("jid", "");
			// An edit needs a stored jid. Without one nothing is sent.
			if (TextUtils.isEmpty(jid)) {
				return null;
			}
			// Example: "abc@host" becomes "abc". A jid without "@" is used whole.
			int at = jid.indexOf("@");
			url = String.format(PConstant.URL_ACCOUNT_EDIT, at == -1 ? jid : jid.substring(0, at));
		} else {
			return null;
		}
		HashMap<String, String> fields = new HashMap<String, String>();
		// A null name sends no username part. An empty string is still sent as a part.
		if (userName != null) {
			fields.put("username", userName);
		}
		// A null or empty filePath sends no avatar part. post checks for this.
		String answer = post(url, fields, "avatar", filePath);
		if (TextUtils.isEmpty(answer)) {
			return null;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(answer));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if ("jid".equals(name) || "password".equals(name) || "username".equals(name)) {
						// nextText moves the parser to the end tag. A repeated element overwrites
						// the earlier value.
						map.put(name, parser.nextText());
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// A non-null map holds at least one of the three keys, but not necessarily all of them.
		return map.isEmpty() ? null : map;
	}

	/**
	 * Uploads the photo at path; returns the URL it is served at, or null.
	 */
	public static String parseUpload(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		String answer = post(PConstant.URL_UPLOAD_IMAGE, new HashMap<String, String>(), "photo", path);
		if (TextUtils.isEmpty(answer)) {
			return null;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(answer));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && "url".equals(parser.getName())) {
					// The first url element wins. Surrounding whitespace is trimmed, and blank
					// text gives null.
					String url = parser.nextText().trim();
					return url.length() > 0 ? url : null;
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads one list; sponsor chooses SponsorInfor children (catalog) over ContentInfor.
	 */
	private static ArrayList<DateInfor> parseList(String path, boolean sponsor) {
		FishingApplication app = FishingApplication.getInstance();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		String base = sp.getString("url", "");
		// When no base is stored, the config is loaded once and read again. If it is still empty,
		// null comes back without a request.
		if (TextUtils.isEmpty(base)) {
			app.parseXmlConfig();
			base = sp.getString("url", "");
			if (TextUtils.isEmpty(base)) {
				return null;
			}
		}
		// The path is appended as it is, so base must end with "/" and path must not start with
		// one.
		String answer = get(base + path);
		if (answer == null) {
			return null;
		}
		ArrayList<DateInfor> list = new ArrayList<DateInfor>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(answer));
			DateInfor group = null;
			ArrayList<SponsorInfor> sponsors = null;
			ArrayList<ContentInfor> contents = null;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					if ("group".equals(parser.getName())) {
						group = new DateInfor();
						group.setDate(parser.getAttributeValue(null, "date"));
						String title = parser.getAttributeValue(null, "title");
						// The title is set only when the attribute is present, so an absent title
						// keeps DateInfor's own default.
						if (title != null) {
							group.setTitle(title);
						}
						if (sponsor) {
							sponsors = new ArrayList<SponsorInfor>();
							group.setSponsorList(sponsors);
						} else {
							contents = new ArrayList<ContentInfor>();
							group.setContentList(contents);
						}
						list.add(group);
					} else if ("item".equals(parser.getName()) && group != null) {
						String url = parser.getAttributeValue(null, "url");
						if (sponsor) {
							SponsorInfor item = new SponsorInfor();
							item.setURL(url);
							// The attribute is read before nextText, because the parser advances
							// past the start tag and its attributes are then gone.
							item.setText(parser.nextText());
							sponsors.add(item);
						} else {
							ContentInfor item = new ContentInfor();
							// An absent or empty url leaves ContentInfor's own default. Sponsors
							// get the url as it is, even null.
							if (!TextUtils.isEmpty(url)) {
								item.setURL(url);
							}
							item.setText(parser.nextText());
							contents.add(item);
						}
					}
				}
				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A parse error anywhere discards the whole list, including groups already read.
			return null;
		}
		return list;
	}

	/**
	 * The body of a GET, or null on failure.
	 */
	private static String get(String urlString) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.setRequestMethod("GET");
			// The connect timeout is 6 s and the read timeout 10 s. post allows 20 s to read, for
			// uploads.
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			// The body is fully read before finally runs disconnect.
			return read(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * POSTs the fields and, when filePath is given, the file as part fileField in one
	 * multipart/form-data body; the answer's body, or null on failure.
	 */
	private static String post(String urlString, HashMap<String, String> fields, String fileField, String filePath) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(urlString).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(20000);
			// This must be set before getOutputStream, which opens the connection; headers cannot
			// be added after that.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			// Fields go out in HashMap iteration order, not insertion order.
			for (String key : fields.keySet()) {
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n")
						.getBytes("UTF-8"));
				out.write(fields.get(key).getBytes("UTF-8"));
				out.write("\r\n".getBytes("UTF-8"));
			}
			if (!TextUtils.isEmpty(filePath)) {
				File file = new File(filePath);
				in = new FileInputStream(file);
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField
						+ "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
						.getBytes("UTF-8"));
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.write("\r\n".getBytes("UTF-8"));
			}
			// The closing delimiter is written even when there are no parts.
			out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
			// The body is finished before getResponseCode waits for the answer.
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return read(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The file stream is closed whether or not the upload succeeded.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * The whole body is decoded at once, so a UTF-8 character split across two buffer reads still
	 * decodes. The stream is closed even on a failure.
	 */
	private static String read(InputStream is) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
		} finally {
			is.close();
		}
		return baos.toString("UTF-8");
	}
}
