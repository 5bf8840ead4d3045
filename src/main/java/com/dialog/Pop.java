package com.dialog;

import android.content.Context;

/**
 * Instance-style access to com.my.Pop, the status overlay ("loading", "ok", "ok2", "info"). The
 * overlay itself is held by com.my.Pop, so each instance only carries the context.
 */
public class Pop {

	Context context;

	public Pop(Context context) {
		this.context = context;
	}

	public static Pop getInstance(Context context) {
		return new Pop(context);
	}

	public void show(String type, String text) {
		com.my.Pop.show(context, type, text);
	}

	public void dismiss() {
		com.my.Pop.close();
	}

	public void cancel() {
		com.my.Pop.close();
	}
}
