// Stand-in for the Facebook SDK for Android (com.facebook.SessionState).
package com.facebook;

public enum SessionState {
	CREATED, OPENING, OPENED, CLOSED
}
