package server;

/** call_voice/*: the call bill logs the app uploads after a call. */
class Call {
	static void register() {
		Server.route("call_voice/bill.jsp", Call::bill);
	}

	/** Plain text ok: the client then deletes its copy. */
	static String bill(Req q) {
		Store s = Server.store();
		synchronized (s) {
			s.bills.put(q.get("name"), q.get("content"));
		}
		return "ok";
	}
}
