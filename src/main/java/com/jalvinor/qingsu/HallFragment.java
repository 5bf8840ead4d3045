/*
 * Hosts a three-page swipeable hall screen and a top bar whose buttons change with the selected
 * page. onCreateView finds the views, wires one shared click listener and then calls setItem,
 * which builds the page list, adapter and page-change listener. The label that onPageSelected
 * writes into btn is the same text that Click() later matches to choose which activity to open.
 * fragmentList and the three typed page fields are shared with the adapter, which replaces them
 * with the instances the child fragment manager really attaches. The host activity must be
 * MainPage, because onCreateView casts to it.
 */
package com.jalvinor.qingsu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.my.MenuView;
import com.my.Tab;

import java.util.ArrayList;

import tools.MyLog;
import tools.User;

public class HallFragment extends Fragment {
    View view;

    MainPage parent;

    Context context;

    FragmentPagerAdapter mPageAdapter;

    /**
     * Position in this list is the page index: 0, 1 and 2 match the three comma-separated names
     * given to tab in setItem.
     */
    public ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();

    public LayoutInflater inflater;

    /**
     * The adapter's instantiateItem keeps these three fields pointing at the live page instances,
     * so Refresh() reaches the page that is actually on screen.
     */
    TopFragment top_fragment;
    HallAngelFragment angel_fragment;
    FeedFragment feed_fragment;

    ViewPager viewPager;

    Tab tab;

    User user;

    public View title_status_bar;
    View search;
    View add;
    TextView btn;
    String uid;

    MenuView menuView;

    /**
     * One listener serves the search, add and btn views and picks the action by view id.
     */
    private View.OnClickListener click = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.search:
                    Intent search = new Intent(context, SearchActivity.class);
                    startActivity(search);
                    ((Activity) context).overridePendingTransition(0, R.anim.activity_open_exit2);
                    break;
                case R.id.add:
                    Intent say = new Intent(context, SayActivity.class);
                    startActivity(say);
                    ((Activity) context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
                    break;
                case R.id.btn:
                    Click();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getActivity() is cast to MainPage, so hosting this fragment in any other activity throws
        // ClassCastException here.
        parent = (MainPage) getActivity();
        this.inflater = inflater;
        view = inflater.inflate(R.layout.hall, container, false);

        context = parent;
        user = new User(context);
        uid = user.getUID2();

        tab = view.findViewById(R.id.tab);
        search = view.findViewById(R.id.search);
        add = view.findViewById(R.id.add);
        btn = view.findViewById(R.id.btn);

        tab.setFirst(0);
        search.setOnClickListener(click);
        add.setOnClickListener(click);
        btn.setOnClickListener(click);

        menuView = new MenuView(context);

        // viewPager and title_status_bar must be found before setItem and setStatusBarHeight run,
        // because both methods use them.
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        title_status_bar = view.findViewById(R.id.title_status_bar);
        setItem();
        setStatusBarHeight(getStatusBarHeight(context));

        return view;
    }

    /**
     * Places the menu at the anchor view's screen position, raised by 5dp; for example, an anchor
     * at y = 300 on a density-2 screen gives 300 - 10 = 290.
     */
    public void showMenu(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        menuView.setLocation(view.getWidth(), view.getHeight(), location[0], location[1] - dip2px(5));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each menu item is identified by its content description, so every item must have
                // one set or toString() throws NullPointerException.
                String contDesc = view.getContentDescription().toString();
                String topic = menuView.getTopicType(contDesc);
                menuView.getText(contDesc);
                // Only the "my" topic opens a screen, but the menu closes after any item is
                // tapped.
                if(topic.equals("my")){
                    showFeed();
                }
                menuView.close();
            }
        };
        menuView.showMenuLeft("我的动态(my)", listener);
    }

    /**
     * Opens FeedActivity with an empty Bundle of extras and the shared open animation.
     */
    public void showFeed(){
        Intent to = new Intent(context, FeedActivity.class);
        Bundle data = new Bundle();
        to.putExtras(data);
        startActivity(to);
        ((Activity)context).overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
    }

    /**
     * Builds the three pages in order (recommended, feed, ranking), binds them to the pager and
     * tab strip, and starts on page 0.
     */
    public void setItem() {
        angel_fragment = new HallAngelFragment();
        feed_fragment = new FeedFragment();
        top_fragment = new TopFragment();
        tab.setNames("推荐,动态,排行榜");
        // Clearing first means a second call to setItem does not append a second set of pages.
        fragmentList.clear();
        fragmentList.add(angel_fragment);
        fragmentList.add(feed_fragment);
        fragmentList.add(top_fragment);
        // The child fragment manager is used because the pages are nested inside this fragment,
        // not in the activity.
        mPageAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragmentList.get(position);
            }

            @Override
            public int getCount() {
                return fragmentList.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles are empty because the tab strip shows the names passed to setNames.
                return "";
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After recreation, FragmentPagerAdapter may reuse a fragment it finds by tag
                // instead of calling getItem. The list and the typed fields are therefore
                // overwritten with whatever instance is actually attached.
                Fragment f = (Fragment) super.instantiateItem(container, position);
                fragmentList.set(position, f);
                if (f instanceof HallAngelFragment) angel_fragment = (HallAngelFragment) f;
                if (f instanceof FeedFragment) feed_fragment = (FeedFragment) f;
                if (f instanceof TopFragment) top_fragment = (TopFragment) f;
                return f;
            }
        };

        viewPager.setAdapter(mPageAdapter);
        tab.setViewPager(viewPager);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Page 0 shows search and btn; page 1 shows add and btn; page 2 hides btn and add
                // as INVISIBLE, which keeps their space, and removes search with GONE.
                tab.setCurStyle(position);

                if(position==0){
                    add.setVisibility(View.GONE);
                    search.setVisibility(View.VISIBLE);
                    btn.setVisibility(View.VISIBLE);
                    // These label strings must match the ones Click() compares, or tapping btn
                    // does nothing.
                    btn.setText("我的提问");
                }
                if(position==1){
                    btn.setVisibility(View.VISIBLE);
                    btn.setText("我的动态");
                    add.setVisibility(View.VISIBLE);
                    search.setVisibility(View.GONE);
                }

                if(position==2){
                    add.setVisibility(View.INVISIBLE);
                    search.setVisibility(View.GONE);
                    btn.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // positionOffset is above 0 only while the pager sits between two pages, so the
                // tab indicator moves only during a drag.
                if (positionOffset > 0)
                    tab.Move(position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });

        // Keeps one page on each side of the current one alive; from the middle page, all three
        // stay loaded.
        viewPager.setOffscreenPageLimit(1);
        tab.setFirst(0);
        viewPager.setCurrentItem(0);

    }

    /**
     * Reads the platform's status_bar_height dimension. If the identifier lookup returns 0,
     * getDimensionPixelSize throws Resources.NotFoundException.
     */
    public int getStatusBarHeight(Context context) {
        Resources r = context.getResources();
        int id = r.getIdentifier("status_bar_height", "dimen", "android");
        return r.getDimensionPixelSize(id);
    }

    /**
     * Chooses the action by btn's current text, which onPageSelected set. Any other text,
     * including empty, does nothing.
     */
    public void Click() {
        String btnText = btn.getText().toString();
        if(btnText.equals("我的动态")){
            showFeed();
        }
        if(btnText.equals("我的提问")){
            Intent question = new Intent(context, UserAskActivity.class);
            Bundle data = new Bundle();
            question.putExtras(data);
            context.startActivity(question);
            ((Activity) context).overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
        }
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel; for example, 5dp at density 2.75
     * gives 13.75 + 0.5 = 14.25, which becomes 14.
     */
    public int dip2px(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Resizes the spacer view in place using its existing LayoutParams, so the view must already
     * have params from the inflated layout.
     */
    public void setStatusBarHeight(int height){
        ViewGroup.LayoutParams param = title_status_bar.getLayoutParams();
        param.height = height;
        title_status_bar.setLayoutParams(param);
    }

    public void Refresh(){
        // Only the recommended page is refreshed. The null check covers calls made before setItem
        // has created it.
        if(angel_fragment!=null) angel_fragment.Refresh();

        MyLog.show("refresh");
    }
}
