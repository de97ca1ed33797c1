package com.quararex.woa;

/**
 * 行为数据收集用到的常量：状态键、消息键、消息类型。
 */
class Keys {
	// SharedPreferences keys of the agent state
	static final String KEY_APP_KEY = "app_key";
	static final String KEY_SESSION_ID = "session_id";
	static final String KEY_SESSION_START = "session_start";
	static final String KEY_SESSION_END = "session_end";
	static final String KEY_SESSION_DURATION = "session_duration";

	// message keys
	static final String KEY_TYPE = "type";
	static final String KEY_TIMESTAMP = "time";
	static final String KEY_EVENT_TAG = "tag";
	static final String KEY_EVENT_LABEL = "label";
	static final String KEY_EVENT_VALUE = "acc";
	static final String KEY_HEADER = "header";
	static final String KEY_BODY = "body";

	// message types; a cached body groups its messages under these names
	static final String TYPE_START = "start";
	static final String TYPE_EVENT = "event";
	static final String TYPE_FLUSH = "flush";
	static final String TYPE_DATA = "data";
	static final String TYPE_PAGE = "page";
	static final String TYPE_VIEW = "view";
	static final String TYPE_ERROR = "error";

	// AnalyzeDispatchTask reads the type and compares it by reference with these constants.
	// The agent posts start, event and flush, which all go to flushCachedMessages.
	static final String CMD = KEY_TYPE;
	static final String CMD_AUTH = TYPE_DATA;
	static final String CMD_ONLINE_TIME = TYPE_PAGE;

	// 无法取得网络状态（空白即没有联网）
	static final String NETWORK_UNAVAILABLE = "";
}
