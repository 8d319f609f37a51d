/*
 * Logging facade whose methods all have empty bodies, so every call discards its message, though
 * callers still evaluate their arguments, such as string concatenations, before calling.
 */
package com.elnovik.utilities;

public class LogUtils {

	public static String TAG_MONETIZATION = "MONETIZATION";
	public static final String TAG_ADAPTER = "Adapter";

	public static void LOG_MONETIZATION(String subTag, String content, Object... args) {
	}

	public static void LOGD(String msg, Object... args) {
	}

	public static void LOGD (String tag, String message) {
	}

	public static void LOGV(String tag, String message) {
	}

	public static void LOGI(String tag, String message) {
	}

	public static void LOGW(String tag, String message) {
	}

	public static void LOGE(String tag, String message) {
	}

	public static void LOGE(String tag, String msg, Exception exception) {
	}
}
