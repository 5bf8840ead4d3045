package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.Server;

/**
 * Stand-in for the phone: a finger and a screen over the app running in Robolectric. It plays the
 * system too: it starts the activities and services the app starts, delivers activity results, runs
 * the main looper as time passes and shows what a WebView has loaded as plain text.
 */
public class Phone {
	final Application app;
	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	final Map<ActivityController<? extends Activity>, IntentForResult> callers = new HashMap<>();
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	Toast lastToast;
	final List<String> said = new ArrayList<>();

	/** Starts the server (unless one answers already) and launches the app as the launcher does. */
	public Phone() {
		Server.start();
		freshProcess();
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		ShadowMediaPlayer.setMediaInfoProvider(Phone::media);
		ShadowAudioRecord.setSourceProvider(r -> new Microphone(r.getSampleRate(), r.getChannelCount()));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch(launch);
		settle(2);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	// ---- the finger ----

	public void tap(String text) {
		View v = find(text, null);
		if (v == null) throw new IllegalStateException("nothing on screen shows \"" + text + "\"");
		click(v);
		settle(1);
	}

	public void tapId(String id) {
		View v = find(null, id);
		if (v == null) throw new IllegalStateException("no view @" + id + " on screen");
		click(v);
		settle(1);
	}

	/** A long press on the view showing the text; in a list, on its row. */
	public void longTap(String text) {
		View v = find(text, null);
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

	public void type(String id, String text) {
		View v = find(null, id);
		if (v instanceof ViewGroup && !(v instanceof TextView)) {
			List<View> inside = new ArrayList<>();
			collect(v, inside);
			for (View x : inside) if (x instanceof EditText) { v = x; break; }
		}
		if (!(v instanceof TextView)) throw new IllegalStateException("no text field @" + id + " on screen");
		v.requestFocus();
		((TextView) v).setText(text);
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

	void click(View v) {
		// The innermost view that takes clicks gets it; a list row that does not is the list's item click.
		for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
			Object li = ReflectionHelpers.getField(x, "mListenerInfo");
			if (li != null && ReflectionHelpers.getField(li, "mOnTouchListener") != null) break; // it takes the touch itself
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

	/** The topmost visible view showing the text (exactly, else containing it), or with that id name. */
	View find(String text, String id) {
		List<View> roots = windows();
		int want = id == null ? 0 : app.getResources().getIdentifier(id, "id", app.getPackageName());
		for (int exact = 1; exact >= 0; exact--) {
			for (int i = roots.size() - 1; i >= 0; i--) {
				List<View> all = new ArrayList<>();
				collect(roots.get(i), all);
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
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	static String label(View v) {
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) return t.toString();
			if (v instanceof EditText && ((EditText) v).getHint() != null) return ((EditText) v).getHint().toString();
		}
		if (v.getContentDescription() != null && v.getContentDescription().length() > 0) return v.getContentDescription().toString();
		return null;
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
		if (!url.startsWith("http")) return "";
		try (InputStream in = new URL(url).openStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return html.replaceAll("(?s)<(script|style).*?</\\1>", "").replaceAll("<[^>]+>", " ")
					.replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim();
		} catch (IOException e) {
			return "(page not loaded: " + e.getMessage() + ")";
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
			system();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		system();
		frame();
	}

	/**
	 * Draws each window once, as the screen's frames would: views that move as they are drawn
	 * (computeScroll: a drawer opening, a pager settling) reach where their time puts them.
	 */
	void frame() {
		for (View r : windows()) {
			if (r.getWidth() <= 0 || r.getHeight() <= 0) continue;
			r.draw(new Canvas(Bitmap.createBitmap(r.getWidth(), r.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		shadowOf(Looper.getMainLooper()).idle();
		system();
	}

	void system() {
		for (int round = 0; round < 20; round++) {
			boolean any = false;
			any |= permissions();
			Toast t = ShadowToast.getLatestToast();
			if (t != null && t != lastToast) {
				lastToast = t;
				String text = ShadowToast.getTextOfLatestToast();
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
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				startService(service);
				any = true;
			}
			while ((service = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> s = services.remove(service.getComponent() == null ? "" : service.getComponent().getClassName());
				if (s != null) s.destroy();
				any = true;
			}
			any |= sweep();
			if (!any) return;
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * The system's permission prompt: when the top activity asks for permissions, a dialog asks
	 * the person; 允许 grants them, 拒绝 denies them, and the activity gets the answer.
	 */
	boolean permissions() {
		Activity top = top();
		ShadowActivity.PermissionsRequest r = top == null ? null : shadowOf(top).getLastRequestedPermission();
		if (r == null || asked.contains(r)) return false;
		asked.add(r);
		StringBuilder what = new StringBuilder();
		for (String p : r.requestedPermissions) what.append(what.length() > 0 ? "、" : "").append(p.substring(p.lastIndexOf('.') + 1));
		new android.app.AlertDialog.Builder(top).setCancelable(false)
				.setMessage("要允许" + app.getApplicationInfo().loadLabel(app.getPackageManager()) + "使用 " + what + " 吗？")
				.setPositiveButton("允许", (d, w) -> answer(top, r, true))
				.setNegativeButton("拒绝", (d, w) -> answer(top, r, false)).show();
		return true;
	}

	final List<ShadowActivity.PermissionsRequest> asked = new ArrayList<>();

	void answer(Activity activity, ShadowActivity.PermissionsRequest r, boolean allow) {
		int[] results = new int[r.requestedPermissions.length];
		java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow) shadowOf(app).grantPermissions(r.requestedPermissions);
		activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
	}

	void start(IntentForResult next) {
		Intent intent = next.intent;
		ComponentName c = intent.getComponent();
		if (c == null && host(next)) return;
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
	 * The host's camera and cropper: the camera takes a plain picture, the cropper hands the
	 * picture back as it is; each writes to EXTRA_OUTPUT when given and answers RESULT_OK.
	 */
	boolean host(IntentForResult next) {
		String action = next.intent.getAction();
		if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(action)) return true; // the prompt permissions() shows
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

	/**
	 * The phone's audio player: it reads the file a MediaPlayer is given (a URL or a local path) and
	 * plays it for as long as a WAV's header says (other formats: 5 s); a file it cannot read fails
	 * as playback starts. Sources of other kinds keep Robolectric's rule.
	 */
	static ShadowMediaPlayer.MediaInfo media(DataSource source) {
		Object s = ReflectionHelpers.getField(source, "dataSource");
		String path = s instanceof String ? (String) s : "";
		if (!path.startsWith("http") && !path.startsWith("/")) return null;
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 0);
		try (InputStream in = path.startsWith("http") ? new URL(path).openStream() : new FileInputStream(path)) {
			byte[] b = in.readNBytes(44);
			if (b.length == 44 && new String(b, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) {
				java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
				info.duration = (int) (h.getInt(40) * 1000L / Math.max(1, h.getInt(28)));
			}
		} catch (IOException e) {
			info.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
		return info;
	}

	/**
	 * A new Phone is the app's process starting anew. Robolectric keeps the app's classes from an
	 * earlier test of this JVM, so the singletons they hold (a static field of the class's own type,
	 * holding that test's context, looper and sign-in; not the Application, which is this one) and the default EventBus (with that test's
	 * activities subscribed) are dropped, as a new process would not have them.
	 */
	static void freshProcess() {
		ClassLoader loader = Phone.class.getClassLoader();
		if (!(loader instanceof org.robolectric.internal.ClassTracker)) return;
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File root = new File(entry);
			if (!new File(root, "com/jalvinor/qingsu/R.class").exists()) continue;
			List<File> dirs = new ArrayList<>(List.of(root));
			while (!dirs.isEmpty()) {
				File[] files = dirs.remove(dirs.size() - 1).listFiles();
				if (files == null) continue;
				for (File f : files) {
					if (f.isDirectory()) dirs.add(f);
					String path = f.getPath().substring(root.getPath().length() + 1);
					if (!path.endsWith(".class")) continue;
					String name = path.substring(0, path.length() - 6).replace(File.separatorChar, '.');
					if (!((org.robolectric.internal.ClassTracker) loader).isClassLoaded(name)) continue;
					try {
						for (java.lang.reflect.Field field : Class.forName(name, false, loader).getDeclaredFields()) {
							int m = field.getModifiers();
							if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m)
									&& field.getType() == field.getDeclaringClass()) {
								field.setAccessible(true);
								if (field.get(null) != RuntimeEnvironment.getApplication()) field.set(null, null);
							}
						}
					} catch (ReflectiveOperationException | LinkageError e) {
						// a class that can't be looked at keeps its state
					}
				}
			}
		}
		ReflectionHelpers.setStaticField(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
	}
}
