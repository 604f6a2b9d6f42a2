package com.norvoria.MyFishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norvoria.MyFishing.client.util.XmppTool;
import com.norvoria.MyFishing.utils.XMLParser;

import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The backend on this machine (backend/start: prosody and the HTTP stand-in, hosts from backend/hosts): an account
 * made on the web backend is a chat account.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

	/**
	 * Reset after every test so a later test never inherits this test's logged-in connection.
	 */
	@After
	public void tearDown() {
		XmppTool.setConnection(null);
	}

	@Test
	public void accountCreatedThroughXmlParserLogsInThroughXmppTool() throws Exception {
		// The non-ASCII name, with up to five digits from the clock appended, makes a fresh
		// account likely on every run and checks at the next asserts that the name comes back
		// unchanged.
		String name = "釣り人" + System.nanoTime() % 100000;
		HashMap<String, String> account = XMLParser.parseAccountWithMode(1, name, null);
		assertNotNull("backend/start not run?", account);
		assertEquals(name, account.get("username"));
		String jid = account.get("jid");
		assertTrue(jid, jid.endsWith("@chat.example"));
		assertFalse(account.get("password").isEmpty());

		XMPPConnection connection = login(jid, account.get("password"));
		// A bound user is the jid plus "/" and a resource.
		assertTrue(connection.getUser(), connection.getUser().startsWith(jid + "/"));
		assertTrue(connection.isAuthenticated());
	}

	/** Logs in on a fresh shared connection as the app does, with the jid's part before "@". */
	private static XMPPConnection login(String jid, String password) throws XMPPException {
		// Cleared first so a connection left by an earlier login is not reused.
		XmppTool.setConnection(null);
		XMPPConnection connection = XmppTool.getConnection();
		assertTrue(connection.isConnected());
		connection.login(jid.substring(0, jid.indexOf("@")), password);
		return connection;
	}
}
