// Stand-in for the Facebook SDK for Android (com.facebook.Session): no Facebook client or login
// here, so there is never an active or opened session.
package com.facebook;

public class Session {

	private static Session activeSession;

	private SessionState state = SessionState.CLOSED;

	public static Session getActiveSession() {
		return activeSession;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
