package server;

import java.util.HashMap;

/**
 * The settings of a user that file/update.one.jsp keeps as given (colum = content) beside the
 * profile's own fields: letter/new.jsp hands the chat's text size and the notification choices
 * back to the app.
 */
class Settings {
	/** The saved value, or null. */
	static String get(String uid, String colum) {
		Store s = Server.store();
		synchronized (s) {
			return s.settings.containsKey(uid) ? s.settings.get(uid).get(colum) : null;
		}
	}

	/** Keeps colum = content for the user: plain text ok, or why not. */
	static String save(Store.User u, String colum, String content) {
		if (colum.equals("")) return "缺少字段";
		Store s = Server.store();
		synchronized (s) {
			s.settings.computeIfAbsent(u.uid, k -> new HashMap<>()).put(colum, content);
		}
		return "ok";
	}
}
