package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import server.Server;

/**
 * Stand-in for the phone: a finger and a screen over the app running in Robolectric. It plays the
 * system too: it starts the activities and services the app starts, delivers activity results, runs
 * the main looper as time passes and shows what a WebView has loaded as plain text (a tap on the
 * page makes the element's call to the app's page interface). It asks the
 * person for the permissions the app requests, keeps the notification shade (a tap on a
 * notification opens it), tells the app whether it is in the foreground, has a microphone and a
 * speaker, and sends URLs percent-encoded as Android's HTTP stack does.
 */
public class Phone {
	final Application app;
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	final Map<ActivityController<? extends Activity>, IntentForResult> callers = new HashMap<>();
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	int toasts;
	final List<String> said = new ArrayList<>();

	/** Starts the server (unless one answers already) and launches the app as the launcher does. */
	public Phone() {
		Server.start();
		Http.install();
		app = RuntimeEnvironment.getApplication();
		identity();
		lowercasePaths();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the framework's clock shows today, as the app's does
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		ShadowAudioRecord.setSourceProvider(r -> new Microphone(r.getSampleRate(), r.getChannelCount()));
		ShadowMediaPlayer.setMediaInfoProvider(new Speaker());
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch(launch);
		settle(2);
	}

	/**
	 * The device's identity as the system gives it: an ANDROID_ID of its own (kept for the app's
	 * life; the app also reads it through Settings.System, which Android forwards to Secure) and
	 * the runtime's http.agent.
	 */
	void identity() {
		if (Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
			String id = String.format("%016x", new java.security.SecureRandom().nextLong());
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
			Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
		}
		if (System.getProperty("http.agent") == null) {
			System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")");
		}
	}

	/**
	 * A device's paths to the app's files are lowercase, and code may lowercase one; Robolectric's
	 * have capitals (robolectric-Test_method/…-dataDir), so lowercase aliases point at them.
	 */
	void lowercasePaths() {
		File data = app.getDataDir();
		File base = data.getParentFile();
		alias(new File(base.getParentFile(), base.getName().toLowerCase()), base);
		alias(new File(base, data.getName().toLowerCase()), data);
	}

	static void alias(File alias, File target) {
		if (alias.getName().equals(target.getName()) || alias.exists()) return;
		try {
			java.nio.file.Files.createSymbolicLink(alias.toPath(), target.toPath());
			alias.deleteOnExit();
		} catch (IOException | UnsupportedOperationException e) {
			// no aliases on this file system
		}
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	// ---- the finger ----

	public void tap(String text) {
		tap(text, 1);
	}

	/** Taps, then lets the given time pass (a plain tap lets a second pass). */
	public void tap(String text, double seconds) {
		Object o = look(() -> {
			View v = find(text, null);
			Notification n = v == null ? notification(text) : null;
			return v != null ? v : n != null ? n : tapPage(text) ? text : null;
		});
		if (o == null) throw new IllegalStateException("nothing on screen shows \"" + text + "\"");
		if (o instanceof View) click((View) o);
		else if (o instanceof Notification) open((Notification) o);
		settle(seconds);
	}

	/**
	 * A tap on a web page's element that shows the text and whose onclick calls an interface the
	 * app gave the page (NAME.method("a", ...)): the web view makes that call. No other script runs.
	 */
	boolean tapPage(String text) {
		for (View root : windows()) {
			List<View> all = new ArrayList<>();
			collect(root, all);
			for (View v : all) {
				String url = v instanceof WebView && ((WebView) v).getSettings().getJavaScriptEnabled() ? shadowOf((WebView) v).getLastLoadedUrl() : null;
				if (url == null) continue;
				try {
					Matcher m = Pattern.compile("onclick=\"(\\w+)\\.(\\w+)\\(([^\"]*)\\)\"[^>]*>([^<]*)").matcher(html(url));
					while (m.find()) {
						Object js = shadowOf((WebView) v).getJavascriptInterface(m.group(1));
						if (js == null || !m.group(4).contains(text)) continue;
						JSONArray a = new JSONArray("[" + m.group(3).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") + "]");
						Object[] args = new Object[a.length()];
						for (int i = 0; i < args.length; i++) args[i] = a.getString(i);
						for (java.lang.reflect.Method method : js.getClass().getMethods())
							if (method.getName().equals(m.group(2)) && method.getParameterCount() == args.length) method.invoke(js, args);
						return true;
					}
				} catch (Exception e) {
					throw new IllegalStateException("the page's call failed: " + e, e);
				}
			}
		}
		return false;
	}

	/**
	 * What the finger looks for, once it shows: the screen may still wait for the network, so the
	 * phone lets time pass until it does, up to 10 s; null if it never does.
	 */
	<T> T look(java.util.function.Supplier<T> what) {
		long end = System.currentTimeMillis() + 10000;
		T found;
		while ((found = what.get()) == null && System.currentTimeMillis() < end) settle(0.1);
		return found;
	}

	/** The posted notification whose title or text shows the text, or null. */
	public Notification notification(String text) {
		for (Notification n : notifications()) {
			if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).contains(text)
					|| String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) return n;
		}
		return null;
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** A tap on a notification in the shade: it sends its content intent and, when it says so, goes away. */
	void open(Notification n) {
		try {
			n.contentIntent.send();
		} catch (PendingIntent.CanceledException e) {
			said.add("(system) " + e);
		}
		if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			for (android.service.notification.StatusBarNotification sb : nm.getActiveNotifications())
				if (sb.getNotification() == n) nm.cancel(sb.getTag(), sb.getId());
		}
	}

	public void tapId(String id) {
		tapId(id, 1);
	}

	/** tapId, then lets the given time pass. */
	public void tapId(String id, double seconds) {
		String[] path = id.split("/", 2);
		View v = look(() -> {
			View x = find(null, path[0]);
			return x != null && path.length > 1 ? x.findViewById(app.getResources().getIdentifier(path[1], "id", app.getPackageName())) : x;
		});
		if (v == null) throw new IllegalStateException("no view @" + id + " on screen");
		click(v);
		settle(seconds);
	}

	/** A long press: on a list row, the list's long-click. */
	public void hold(String text) {
		View v = look(() -> find(text, null));
		if (v == null) throw new IllegalStateException("nothing on screen shows \"" + text + "\"");
		for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
			if (x.getParent() instanceof AdapterView && ((AdapterView<?>) x.getParent()).getOnItemLongClickListener() != null) {
				AdapterView<?> list = (AdapterView<?>) x.getParent();
				int pos = list.getPositionForView(x);
				list.getOnItemLongClickListener().onItemLongClick(list, x, pos, list.getItemIdAtPosition(pos));
				break;
			}
			if (x.isLongClickable() && x.performLongClick()) break;
		}
		settle(1);
	}

	/** Presses on the view showing the text for the given seconds, then lifts: a long press, or holding a button down. */
	public void hold(String text, double seconds) {
		View v = look(() -> find(text, null));
		if (v == null) throw new IllegalStateException("nothing on screen shows \"" + text + "\"");
		press(v, seconds);
		settle(1);
	}

	public void holdId(String id, double seconds) {
		View v = look(() -> find(null, id));
		if (v == null) throw new IllegalStateException("no view @" + id + " on screen");
		press(v, seconds);
		settle(1);
	}

	void press(View v, double seconds) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float cx = at[0] + v.getWidth() / 2f, cy = at[1] + v.getHeight() / 2f;
		View root = v.getRootView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx, cy, 0));
		settle(seconds);
		root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, cx, cy, 0));
	}

	public void type(String id, String text) {
		View v = look(() -> {
			View f = find(null, id);
			if (f instanceof ViewGroup && !(f instanceof TextView)) {
				List<View> inside = new ArrayList<>();
				collect(f, inside);
				for (View x : inside) if (x instanceof EditText) return x;
			}
			return f instanceof TextView ? f : null;
		});
		if (v == null) throw new IllegalStateException("no text field @" + id + " on screen");
		v.requestFocus();
		((TextView) v).setText(text);
		if (v instanceof EditText) ((EditText) v).setSelection(((EditText) v).length());
		settle(0.3);
	}

	public void back() {
		View root = windows().isEmpty() ? null : windows().get(windows().size() - 1);
		if (root == null) return;
		long now = SystemClock.uptimeMillis();
		root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		root.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
		settle(1);
	}

	/** Lets the given time pass: real time for the server and network, the same on the app's clock. */
	public void waitFor(double seconds) {
		settle(seconds);
	}

	/** A finger drawn up the shown part of the topmost view that can scroll down (a list, a scroll view): it shows what lies below. */
	public void scroll() {
		List<View> roots = windows();
		View target = null;
		for (int i = roots.size() - 1; i >= 0 && target == null; i--) {
			List<View> all = new ArrayList<>();
			collect(roots.get(i), all);
			for (int j = all.size() - 1; j >= 0 && target == null; j--) if (all.get(j) instanceof ViewGroup && all.get(j).canScrollVertically(1)) target = all.get(j);
		}
		if (target == null) throw new IllegalStateException("nothing on screen scrolls further");
		android.graphics.Rect shown = new android.graphics.Rect();
		target.getGlobalVisibleRect(shown);
		float x = shown.exactCenterX(), from = shown.top + shown.height() * 0.8f, to = shown.top + shown.height() * 0.2f;
		View root = target.getRootView();
		long down = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int k = 1; k <= 10; k++) {
			root.dispatchTouchEvent(MotionEvent.obtain(down, down + k * 30, MotionEvent.ACTION_MOVE, x, from + (to - from) * k / 10, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, to, 0));
		settle(1);
	}

	void click(View v) {
		// The innermost view that takes clicks gets it; a list row that does not is the list's item click.
		for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
			if (touchable(x)) break;
			if (x.hasOnClickListeners() || x.isClickable()) {
				x.performClick();
				return;
			}
			if (x.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) x.getParent();
				int pos = list.getPositionForView(x);
				list.performItemClick(x, pos, list.getItemIdAtPosition(pos));
				return;
			}
		}
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float cx = at[0] + v.getWidth() / 2f, cy = at[1] + v.getHeight() / 2f;
		View root = v.getRootView();
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, cx, cy, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, cx, cy, 0));
	}

	/** A view with a touch listener gets the finger's touch itself (below), not just a click. */
	static boolean touchable(View x) {
		Object info = ReflectionHelpers.getField(x, "mListenerInfo");
		return info != null && ReflectionHelpers.getField(info, "mOnTouchListener") != null;
	}

	/** The topmost visible view showing the text (exactly, else containing it), or with that id name. */
	View find(String text, String id) {
		List<View> roots = windows();
		String key = id != null ? id : text;
		int nth = key.matches("(?s).+#[0-9]+") ? Integer.parseInt(key.substring(key.lastIndexOf('#') + 1)) : 0;
		if (nth > 0 && id != null) id = id.substring(0, id.lastIndexOf('#'));
		if (nth > 0 && id == null) text = text.substring(0, text.lastIndexOf('#'));
		int want = id == null ? 0 : app.getResources().getIdentifier(id, "id", app.getPackageName());
		String shown = text;
		boolean byId = id != null;
		for (int exact = 1; exact >= 0; exact--) {
			for (int i = roots.size() - 1; i >= 0; i--) {
				List<View> all = new ArrayList<>();
				collect(roots.get(i), all);
				if (nth > 0) {
					all.removeIf(v -> byId ? want == 0 || v.getId() != want : label(v) == null || !label(v).trim().equals(shown));
					if (all.size() >= nth) return all.get(nth - 1);
					continue;
				}
				for (int j = all.size() - 1; j >= 0; j--) {
					View v = all.get(j);
					if (id != null) {
						if (v.getId() == want && want != 0) return v;
					} else {
						String s = label(v);
						if (s != null && (exact == 1 ? s.trim().equals(text) : s.contains(text))) return v;
					}
				}
			}
			if (id != null) break;
		}
		return null;
	}

	static void collect(View v, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		out.add(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View c = g.getChildAt(i);
				// A pager's pages beside the current one are laid out off screen: no finger reaches them.
				if (g instanceof androidx.viewpager.widget.ViewPager && g.getWidth() > 0
						&& (c.getRight() <= g.getScrollX() || c.getLeft() >= g.getScrollX() + g.getWidth())) continue;
				collect(c, out);
			}
		}
	}

	static String label(View v) {
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) return shown(t);
			if (v instanceof EditText && ((EditText) v).getHint() != null) return ((EditText) v).getHint().toString();
		}
		if (v.getContentDescription() != null && v.getContentDescription().length() > 0) return v.getContentDescription().toString();
		return null;
	}

	/** Text as it shows: what an image span of no size covers (User.readHTML hides its tags so) is not seen. */
	static String shown(CharSequence t) {
		if (!(t instanceof Spanned)) return t.toString();
		Spanned sp = (Spanned) t;
		boolean[] hidden = new boolean[t.length()];
		for (ImageSpan span : sp.getSpans(0, t.length(), ImageSpan.class)) {
			if (span.getDrawable() == null || !span.getDrawable().getBounds().isEmpty()) continue;
			for (int i = sp.getSpanStart(span); i < sp.getSpanEnd(span); i++) hidden[i] = true;
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < t.length(); i++) if (!hidden[i]) b.append(t.charAt(i));
		return b.toString();
	}

	/**
	 * The windows on screen, bottom first: the top activity's, then its dialogs and popups (by
	 * window layer), then overlays of any kind.
	 */
	List<View> windows() {
		List<View> views = ReflectionHelpers.getField(
				ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance"), "mViews");
		Activity top = top();
		List<View> out = new ArrayList<>();
		if (top != null && top.getWindow() != null && top.getWindow().getDecorView().isAttachedToWindow())
			out.add(top.getWindow().getDecorView());
		for (boolean grew = true; grew; ) {
			grew = false;
			for (View v : new ArrayList<>(views)) {
				if (out.contains(v) || !v.isAttachedToWindow() || v.getVisibility() != View.VISIBLE) continue;
				IBinder token = ((WindowManager.LayoutParams) v.getLayoutParams()).token;
				boolean mine = ((WindowManager.LayoutParams) v.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW;
				for (View w : out)
					mine |= token != null && (token == w.getWindowToken() || token == ((WindowManager.LayoutParams) w.getLayoutParams()).token);
				if (mine) {
					out.add(v);
					grew = true;
				}
			}
		}
		out.sort((a, b) -> Integer.compare(((WindowManager.LayoutParams) a.getLayoutParams()).type,
				((WindowManager.LayoutParams) b.getLayoutParams()).type));
		return out;
	}

	// ---- the screen ----

	public String screen() {
		StringBuilder b = new StringBuilder();
		Activity top = top();
		b.append("== ").append(top == null ? "(no activity: the app has closed)" : top.getClass().getName()).append('\n');
		for (String s : said) b.append("toast: ").append(s).append('\n');
		for (Notification n : notifications())
			b.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
					.append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		said.clear();
		List<View> roots = windows();
		for (int i = 0; i < roots.size(); i++) {
			if (i > 0) b.append("-- window ").append(i).append('\n');
			List<View> all = new ArrayList<>();
			collect(roots.get(i), all);
			for (View v : all) {
				if (v instanceof WebView) {
					String url = shadowOf((WebView) v).getLastLoadedUrl();
					if (url != null) b.append("[web ").append(url).append("] ").append(page(url)).append('\n');
					continue;
				}
				String s = label(v);
				if (v instanceof EditText && s == null) s = "";
				else if (s == null || s.trim().isEmpty()) continue;
				String id = v.getId() > 0 ? name(v.getId()) : null;
				b.append(v instanceof EditText ? "[field" + (id == null ? "" : " @" + id) + "] " : "")
						.append(s.trim().replace('\n', ' '))
						.append(!(v instanceof EditText) && id != null && (v.isClickable() || v instanceof ImageView) ? "  @" + id : "")
						.append('\n');
			}
		}
		return b.toString();
	}

	String name(int id) {
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The text of a page as the phone's web view would show it. */
	static String page(String url) {
		try {
			return html(url).replaceAll("(?s)<(script|style).*?</\\1>", "").replaceAll("<[^>]+>", " ")
					.replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim();
		} catch (IOException e) {
			return "(page not loaded: " + e.getMessage() + ")";
		}
	}

	static String html(String url) throws IOException {
		if (!url.startsWith("http")) return "";
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The title a web view reports for the page (its address when it has none). */
	static String title(String url) {
		if (!url.startsWith("http")) return url;
		try (InputStream in = new URL(url).openStream()) {
			Matcher m = Pattern.compile("(?is)<title>(.*?)</title>").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			return m.find() ? m.group(1).trim() : url;
		} catch (IOException e) {
			return url;
		}
	}

	public void shot(String file) throws IOException {
		List<View> roots = windows();
		if (roots.isEmpty()) return;
		View base = roots.get(0);
		Bitmap bm = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		c.drawColor(Color.WHITE);
		for (View r : roots) {
			int[] at = new int[2];
			r.getLocationOnScreen(at);
			c.save();
			c.translate(at[0], at[1]);
			r.draw(c);
			c.restore();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// ---- the system ----

	/** Runs the main looper while the given real time passes, starting what the app starts. */
	void settle(double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			for (View r : windows()) frame(r);
			system();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		system();
	}

	/** A frame of the display: views scrolling by themselves (a pager turning a page) move on, as drawing would move them. */
	static void frame(View v) {
		v.computeScroll();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) frame(((ViewGroup) v).getChildAt(i));
		}
	}

	void system() {
		for (int round = 0; round < 20; round++) {
			boolean any = false;
			tasks();
			List<Toast> shown = shadowOf(app).getShownToasts();
			for (; toasts < shown.size(); toasts++) {
				Toast t = shown.get(toasts);
				Object given = ReflectionHelpers.getField(shadowOf(t), "text");
				String text = given == null ? null : given.toString();
				if (text == null && t.getView() != null) {
					List<View> all = new ArrayList<>();
					collect(t.getView(), all);
					StringBuilder b = new StringBuilder();
					for (View v : all) if (label(v) != null) b.append(b.length() > 0 ? " " : "").append(label(v));
					text = b.toString();
				}
				said.add(text);
			}
			IntentForResult next;
			while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
				shadowOf(app).getNextStartedActivity();
				start(next);
				any = true;
			}
			// Stops first: the app's "stop, then start again" must leave the service running.
			Intent service;
			while ((service = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> s = services.remove(service.getComponent() == null ? "" : service.getComponent().getClassName());
				if (s != null) s.destroy();
				any = true;
			}
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				startService(service);
				any = true;
			}
			for (String name : new ArrayList<>(services.keySet())) {
				if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
					services.remove(name).destroy();
					any = true;
				}
			}
			any |= sweep();
			any |= pagesLoaded();
			if (!any) return;
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Web views whose page has been told to their clients as loaded, with that page. */
	final Map<WebView, String> loaded = new WeakHashMap<>();

	/** A web view on screen that has loaded a new page tells its clients so (progress 100, page finished). */
	boolean pagesLoaded() {
		boolean any = false;
		for (View root : windows()) {
			List<View> all = new ArrayList<>();
			collect(root, all);
			for (View v : all) {
				if (!(v instanceof WebView)) continue;
				String url = shadowOf((WebView) v).getLastLoadedUrl();
				if (url == null || url.equals(loaded.get(v))) continue;
				loaded.put((WebView) v, url);
				WebChromeClient chrome = shadowOf((WebView) v).getWebChromeClient();
				WebViewClient client = shadowOf((WebView) v).getWebViewClient();
				if (chrome != null) chrome.onReceivedTitle((WebView) v, title(url));
				if (chrome != null) chrome.onProgressChanged((WebView) v, 100);
				if (client != null) client.onPageFinished((WebView) v, url);
				any = true;
			}
		}
		return any;
	}

	/** The person's answer to the system's permission question reaches the activity (and its fragments). */
	void answer(Activity activity, int requestCode, String[] asked, boolean allow) {
		int[] results = new int[asked.length];
		java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow) shadowOf(app).grantPermissions(asked);
		Intent answer = new Intent("android.content.pm.action.REQUEST_PERMISSIONS")
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
				ReflectionHelpers.ClassParameter.from(int.class, requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
	}

	/** What the activity manager tells the app of itself: its top activity, and whether it is in the foreground. */
	void tasks() {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
		process.importance = top() == null ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		if (top() != null) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = top().getComponentName();
			tasks.add(task);
		}
		shadowOf(am).setTasks(tasks);
		shadowOf(am).setProcesses(java.util.Collections.singletonList(process));
	}

	void start(IntentForResult next) {
		Intent intent = next.intent;
		ComponentName c = intent.getComponent();
		if (c == null && (host(next) || settings(next))) return;
		if (c == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			if (ri == null || ri.activityInfo == null || !ri.activityInfo.packageName.equals(app.getPackageName())) {
				said.add("(system) no app here opens " + intent);
				return;
			}
			c = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
			intent = new Intent(intent).setComponent(c);
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException | ClassCastException e) {
			said.add("(system) not an activity of this app: " + c.getClassName());
			return;
		}
		ActivityController<? extends Activity> caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (caller != null && !caller.get().isFinishing()) caller.pause();
		ActivityController<? extends Activity> ac = Robolectric.buildActivity(cls, intent);
		stack.add(ac);
		if (next.requestCode >= 0 && caller != null) callers.put(ac, next);
		ac.setup();
		if (caller != null && !caller.get().isFinishing()) caller.stop();
	}

	/**
	 * The host's permission dialog (allowed), camera and cropper: the camera takes a plain picture,
	 * the cropper hands the picture back as it is; each writes to EXTRA_OUTPUT when given and
	 * answers RESULT_OK.
	 */
	boolean host(IntentForResult next) {
		String action = next.intent.getAction();
		if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(action)) {
			// The person allows what the app asks for.
			String[] asked = next.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
			answer(top(), next.requestCode, asked, true);
			return true;
		}
		boolean camera = MediaStore.ACTION_IMAGE_CAPTURE.equals(action);
		if (!camera && !"com.android.camera.action.CROP".equals(action)) return false;
		Activity caller = top();
		Uri out = next.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File picture = camera ? Gallery.add("camera" + System.currentTimeMillis() + ".jpg", 640, 480, java.awt.Color.PINK) : null;
		Intent data = new Intent();
		try {
			InputStream in = camera ? new FileInputStream(picture) : app.getContentResolver().openInputStream(next.intent.getData());
			if (out != null) {
				try (OutputStream o = app.getContentResolver().openOutputStream(out)) {
					in.transferTo(o);
				}
				data.setData(out);
			} else {
				data.setData(camera ? Uri.fromFile(picture) : next.intent.getData());
			}
			in.close();
		} catch (IOException e) {
			said.add("(system) " + action + ": " + e);
			shadowOf(caller).callOnActivityResult(next.requestCode, Activity.RESULT_CANCELED, null);
			return true;
		}
		shadowOf(caller).callOnActivityResult(next.requestCode, Activity.RESULT_OK, data);
		return true;
	}

	/**
	 * The host's settings screens (android.settings.*): the phone shows which one opened and the
	 * person comes back; asked to let the app ignore battery optimisation, the person allows it.
	 */
	boolean settings(IntentForResult next) {
		String action = next.intent.getAction();
		if (action == null || !action.startsWith("android.settings.")) return false;
		Uri data = next.intent.getData();
		said.add("(system) settings: " + action + (data == null ? "" : " " + data.getSchemeSpecificPart()));
		if (android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(action) && data != null) {
			shadowOf((android.os.PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE))
					.setIgnoringBatteryOptimizations(data.getSchemeSpecificPart(), true);
		}
		return true;
	}

	void launch(Intent intent) {
		start(new IntentForResult(intent, -1));
	}

	void startService(Intent intent) {
		String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		if (name == null) return;
		ServiceController<? extends Service> s = services.get(name);
		try {
			if (s == null) {
				s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, s);
			}
			s.withIntent(intent).startCommand(0, services.size());
		} catch (ClassNotFoundException e) {
			said.add("(system) no service " + name);
		}
	}

	/** Closes finished activities and brings back the one below, with its result. */
	boolean sweep() {
		boolean any = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> ac = stack.get(i);
			if (!ac.get().isFinishing() && !ac.get().isDestroyed()) continue;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			any = true;
			IntentForResult req = callers.remove(ac);
			if (!ac.get().isDestroyed()) ac.pause().stop().destroy();
			if (wasTop && !stack.isEmpty()) {
				ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
				if (req != null) shadowOf(below.get()).callOnActivityResult(req.requestCode,
						shadowOf(ac.get()).getResultCode(), shadowOf(ac.get()).getResultIntent());
				below.restart().start().resume().topActivityResumed(true);
			}
		}
		return any;
	}
}
