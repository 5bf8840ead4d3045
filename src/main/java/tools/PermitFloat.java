/*
 * Shows a full-window overlay with a title and an emoji-formatted message near the top of the
 * current Activity, and hides it when a finger lifts from the box, on click, or after a delay. A
 * shared instance is kept through getInstance. Each show hides the current overlay, detaches its
 * view, rebinds to the given Activity and calls init, which inflates and attaches a fresh view.
 * init computes the box's top margin from a 4dp base plus, depending on the Activity class name
 * and SDK level, the status bar height, and stores it in top so show can reapply it.
 */
package tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvatia.SpanStringUtils;
import com.jalvinor.qingsu.R;

public class PermitFloat {
    /**
     * view is the inflated overlay and box the card holding the text; init replaces both.
     */
    View view, box;
    RelativeLayout root;
    TextView c_title, c_content;

    Context context;
    Activity activity;

    public static PermitFloat instance;

    /**
     * Builds the shared instance from the first Context passed; later calls ignore their argument,
     * so callers hand their own Activity to show.
     */
    public static PermitFloat getInstance(Context context) {
        if (instance == null) {
            instance = new PermitFloat(context);
        }
        return instance;
    }

    public PermitFloat(Context context) {
        this.context = context;
        // The Context must be an Activity, or this cast throws ClassCastException; init needs its
        // Window.
        this.activity = (Activity) context;
        init();
    }

    public void show(Context context, String title, String content) {
        // The old view is hidden and then detached, so repeated calls do not stack overlays in the
        // content view.
        close();
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }

        this.context = context;
        this.activity = (Activity) context;

        // init attaches a new overlay to the new Activity's window and leaves it INVISIBLE; the
        // next line makes it visible.
        init();

        root.setVisibility(View.VISIBLE);

        c_title.setText(title);
        c_content.setText(SpanStringUtils.getEmotionContent(context, content));

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) box.getLayoutParams();
        params2.topMargin = top;
        box.setLayoutParams(params2);
    }

    public void close() {
        if (view != null) {
            // Hides with GONE rather than removing; the view stays attached until the next show
            // detaches it.
            root.setVisibility(View.GONE);
        }
    }

    public void close(long timeout) {
        // Schedules close() after timeout milliseconds, replacing any delayed close still pending.
        Run(runnable_close, timeout);
    }

    Runnable runnable_close = new Runnable() {
        public void run() {
            close();
        }
    };

    public Handler handler2;

    public float lastTop;

    public void Run(Runnable runnable, long timeout) {
        // Removing first keeps only the latest request for this Runnable pending; on the first
        // call handler2 is still null, so nothing is removed.
        if (handler2 != null) handler2.removeCallbacks(runnable);

        getHandler().postDelayed(runnable, timeout);
    }

    public Handler getHandler() {
        if (handler2 == null) {
            synchronized (Handler.class) {
                // new Handler() binds to the calling thread's Looper, so the first call must come
                // from a thread that has one, normally the main thread.
                handler2 = new Handler();
            }
        }
        return handler2;
    }

    public void init() {
        Window window = activity.getWindow();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the full-window size comes from the addContentView params
        // below.
        view = inflater.inflate(R.layout.permit_float, null, false);

        int w = ViewGroup.LayoutParams.MATCH_PARENT;
        int h = ViewGroup.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams layoutParam = new ViewGroup.LayoutParams(w, h);
        window.addContentView(view, layoutParam);

        root = view.findViewById(R.id.root);
        box = view.findViewById(R.id.box);

        c_title = view.findViewById(R.id.title);
        c_content = view.findViewById(R.id.content);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) box.getLayoutParams();

        // Example: at density 2.0, dip2px(4) gives 8px; with a 48px status bar the margin is 56px
        // for class names containing MainPage or UserActivity, or on SDK below 30, otherwise 8px.
        int pad = 0;
        String cla = context.getClass().toString();
        pad += dip2px(4);
        if (cla.indexOf("MainPage") != -1 || cla.indexOf("UserActivity") != -1) {
            pad += getStatusBarHeight();
        } else if (Build.VERSION.SDK_INT < 30) {
            pad += getStatusBarHeight();
        }
        top = pad;

        params2.topMargin = pad;
        box.setLayoutParams(params2);

        root.setVisibility(View.INVISIBLE);

        box.setOnTouchListener(touchListener);
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the box's other handlers still receive the events.
            if (event.getAction() == MotionEvent.ACTION_UP)
                close();

            return false;
        }
    };

    /**
     * Callers can attach this to a view to close the overlay on click.
     */
    public View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            close();
        }
    };

    String act = "";


    // 浮窗顶部边距 = 4dp + 状态栏高度（视情况）
    int top = 0;

    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest: 4dp at density 2.625 gives 10.5 + 0.5 = 11.0, cast to 11.
        return (int) (dpValue * scale + 0.5f);
    }

    // 获取手机状态栏高度
    public int getStatusBarHeight() {
        Resources resources = context.getResources();
        // Looks up the platform dimension by name; getDimensionPixelSize returns it in pixels.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        return height;
    }
}
