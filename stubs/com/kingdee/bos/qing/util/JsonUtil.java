/*
 * Stand-in for the outside framework's JSON helper, handing on to Gson.
 */
package com.kingdee.bos.qing.util;

import com.google.gson.Gson;

public class JsonUtil {

	private static final Gson GSON = new Gson();

	/**
	 * The text null decodes to null.
	 */
	public static <T> T decodeFromString(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}

	public static String encodeToString(Object value) {
		return GSON.toJson(value);
	}
}
