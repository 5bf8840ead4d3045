package server;

/** call_voice/*: the call bill logs the app uploads after a call; call/conf.jsp: where uploads go. */
class Call {
	static void register() {
		Server.route("call_voice/bill.jsp", Call::bill);
		Server.route("call/conf.jsp", Call::conf);
	}

	/**
	 * The OSS stand-in's endpoint (it PUTs <endpoint>/<bucket>/<key>) and the bucket of each kind
	 * of voice; domain_msg is where chat voices are fetched back.
	 */
	static String conf(Req q) throws Exception {
		return Server.json("endpoint", Server.HOST + "oss", "bucket_msg", "msg", "domain_msg", Server.HOST + "oss/msg/",
				"bucket_answer", "answer", "bucket_voice", "voice", "bucket_dub", "dub", "bucket_record", "record",
				"comment_second", Server.store().conf.optInt("comment_second", 60)).toString();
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
