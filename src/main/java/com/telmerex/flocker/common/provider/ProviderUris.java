/*
 * Holds the content URI constants that callers use to reach the provider's tables.
 */
package com.telmerex.flocker.common.provider;

import android.net.Uri;

/**
 * URIs of the tables that LockscreenProvidercnhk serves.
 */
public final class ProviderUris {
	public static final Uri SETTINGS_URI = Uri.parse("content://com.qigame.lock.cnhk/settings");

	private ProviderUris() {
	}
}
