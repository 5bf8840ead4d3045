/*
 * Sets system bar colours and icon contrast for activities. Each setBar preset combines window
 * flags, bar colours and decor-view UI flags, and most then call setStatusColor or setNavColor.
 * Those two read the current flags and only add or clear one light-icon bit, so they must run
 * after the preset's setSystemUiVisibility call, which replaces every flag. getStatusBarHeight
 * looks up the platform dimension so a view can fill the space under a transparent status bar.
 */
package tools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class BarUtils {

    public static void setBarWhite(Activity it){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = it.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.WHITE);
            View decorView = window.getDecorView();
            // LAYOUT_FULLSCREEN lets content draw under the status bar, and LIGHT_NAVIGATION_BAR
            // gives dark navigation icons on the white bar. The light-status bit is absent here,
            // so it is added afterwards.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decorView.setSystemUiVisibility(option);
            window.setNavigationBarColor(Color.WHITE);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            it.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            it.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // "black" means dark icons, which sets the light-bar bit.
        setStatusColor(it, "black");
        setNavColor(it, "black");
    }

    /**
     * Matches setBarWhite's Lollipop branch but has no SDK check and a transparent status bar. The
     * light-status bit is never set, so status icons stay light.
     */
    public static void setBarUserPage(Activity it){
        Window window = it.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decorView.setSystemUiVisibility(option);
        window.setNavigationBarColor(Color.WHITE);
    }

    /**
     * Transparent status bar with dark icons, and a light grey navigation bar with dark icons.
     */
    public static void setBarMsgPage(Activity it){
        Window window = it.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decorView.setSystemUiVisibility(option);
        window.setNavigationBarColor(Color.parseColor("#f6f6f6"));

        setStatusColor(it, "black");
    }

    public static void setBarTransparent(Activity it){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = it.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            View decorView = window.getDecorView();
            // HIDE_NAVIGATION here is a layout flag only; content is laid out behind the
            // navigation bar, which stays visible.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        // "white" clears both light bits, giving light icons over dark content.
        setStatusColor(it, "white");
        setNavColor(it, "white");
    }

    /**
     * Same as setBarWhite except that the status bar is transparent rather than white.
     */
    public static void setBarMainPage(Activity it){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = it.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            View decorView = window.getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            decorView.setSystemUiVisibility(option);
            window.setNavigationBarColor(Color.WHITE);

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            it.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            it.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        setStatusColor(it, "black");
        setNavColor(it, "black");
    }

    /**
     * The view must already have layout params, whose height is replaced with the status bar
     * height in pixels.
     */
    public static void setStatusBarHeight(Activity it, View V){
        ViewGroup.LayoutParams params = V.getLayoutParams();
        params.height = getStatusBarHeight(it);
        V.setLayoutParams(params);
    }

    /**
     * Any string other than "black" clears the bit; for example, old flags of 0 with "black"
     * become just LIGHT_STATUS_BAR.
     */
    public static void setStatusColor(Activity it,String color){
        int old = it.getWindow().getDecorView().getSystemUiVisibility();
        int new_ui = old;
        if(color.equals("black")){
            new_ui = old | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }else {
            new_ui = old & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        it.getWindow().getDecorView().setSystemUiVisibility(new_ui);
    }

    public static void setNavColor(Activity it,String color){
        int old = it.getWindow().getDecorView().getSystemUiVisibility();
        int new_ui = old;
        if(color.equals("black")){
            new_ui = old | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }else {
            new_ui = old & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        it.getWindow().getDecorView().setSystemUiVisibility(new_ui);
    }

    /**
     * getIdentifier returns 0 if the dimension does not exist, and getDimensionPixelSize then
     * throws Resources.NotFoundException.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        return height;
    }
}
