package com.jalrolia.web;

import java.security.Provider;

/**
 * Security provider added by SenderMail before mail sessions are created. It registers no
 * algorithms of its own, so the platform's JSSE implementation serves every TLS connection.
 */
public final class JSSEProvider extends Provider {

	public JSSEProvider() {
		super("HarmonyJSSE", 1.0, "Harmony JSSE Provider");
	}
}
