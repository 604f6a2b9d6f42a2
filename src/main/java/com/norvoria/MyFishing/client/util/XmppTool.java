package com.norvoria.MyFishing.client.util;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * Holds the one chat connection the whole app shares. It is opened on the first call; when the
 * server could not be reached the caller gets it unconnected and may drop it with
 * setConnection(null) so that the next call tries afresh.
 */
public class XmppTool {
	private static final String SERVICE_NAME = "chat.example";
	private static XMPPConnection con = null;

	private static void openConnection() {
		ConnectionConfiguration config = new ConnectionConfiguration(
				URLCollection.SERVER, URLCollection.PORT, SERVICE_NAME);
		config.setSecurityMode(SecurityMode.disabled);
		con = new XMPPConnection(config);
		// A failed connect is only logged. con stays set, so later calls get the same unconnected
		// object until setConnection(null).
		try {
			con.connect();
		} catch (XMPPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * synchronized, so two threads cannot both open a connection.
	 */
	public static synchronized XMPPConnection getConnection() {
		if (con == null) {
			openConnection();
		}
		return con;
	}

	public static synchronized void setConnection(XMPPConnection connection) {
		// Only a connected connection is closed when dropped. Passing a new connection replaces
		// the old one without disconnecting it.
		if (connection == null && con != null && con.isConnected()) {
			con.disconnect();
		}
		con = connection;
	}
}
