/*
 * Hosts a two-page ViewPager under a custom Tab strip: page 0 is NewsMsgFragment and page 1 is
 * NewsTalkFragment. onCreateView inflates the layout, sizes the status-bar spacer, then initData
 * builds the pager adapter and links pager and tab both ways, so swiping moves the tab indicator
 * and selection restyles it. The adapter's instantiateItem keeps fragmentList and the two typed
 * fields pointing at the instances the child FragmentManager really shows, which Refresh and
 * showNewsNum depend on. It also offers a login check and a phone-binding prompt for callers.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dialog.MsgDialog;
import com.my.Tab;

import java.util.ArrayList;

import tools.User;

public class NewsFragment extends Fragment{
	Context context;
	public LayoutInflater inflater;
	public View title_status_bar;
	Tab tab;
	ViewPager viewPager;
	FragmentPagerAdapter mPageAdapter;
	public ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
	final static int ITEM = 1;
	String response = "";
	User user;
	String uid;
	View view;
	NewsMsgFragment newsMsgFragment;
	NewsTalkFragment newsTalkFragment;
	MainPage parent;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host activity must be a MainPage; any other host makes this cast throw
		// ClassCastException.
		parent = (MainPage) getActivity();
		view = inflater.inflate(R.layout.news, container, false);
		
		context = parent;
		user = new User((MainPage) context);
		// uid is read once here; IFLogin reads the UID again rather than using this copy.
		uid = user.getUID2();

		tab = (Tab) view.findViewById(R.id.tab);
		title_status_bar = view.findViewById(R.id.title_status_bar);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);

		// Two comma-separated labels, in the same order as the pages added in initData, so tab
		// index and pager position match.
		tab.setNames("聊天,问答互动");
		// Pads the title area by the system status bar height so content starts below it.
		setStatusBarHeight(getStatusBarHeight(context));
		
		initData();
		return view;
	}

	public void initData() {
		newsMsgFragment = new NewsMsgFragment();
		newsTalkFragment = new NewsTalkFragment();
		// Clearing first keeps the list at exactly two entries when the view is created again.
		fragmentList.clear();
		fragmentList.add(newsMsgFragment);
		fragmentList.add(newsTalkFragment);
	
		// The child fragment manager makes the two pages nested fragments of this one.
		mPageAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

			@Override
			public int getCount() {
				return fragmentList.size();
			}
			@Override
			public Fragment getItem(int position) {
				return fragmentList.get(position);
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// Titles are empty because the Tab strip draws the labels.
				return "";
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// After recreation the manager can return a restored fragment instead of the one
				// from getItem, so the list and typed fields are replaced with the live instance.
				Fragment f = (Fragment) super.instantiateItem(container, position);
				fragmentList.set(position, f);
				if (f instanceof NewsMsgFragment) newsMsgFragment = (NewsMsgFragment) f;
				if (f instanceof NewsTalkFragment) newsTalkFragment = (NewsTalkFragment) f;
				return f;
			}
		};
		viewPager.setAdapter(mPageAdapter);
		tab.setViewPager(viewPager);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Offset is zero once the page settles; only partial drags move the indicator, and
				// settling is handled by onPageSelected.
				if (positionOffset > 0){
					tab.Move(position, positionOffset);
				}
			}

			@Override
			public void onPageSelected(int position) {
				tab.setCurStyle(position);
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
			
		});
		// With only two pages, a limit of 3 keeps both pages alive once created.
		viewPager.setOffscreenPageLimit(3);
	}


	/**
	 * Both pages must have run onCreateView first, since that is where each listview is assigned.
	 */
	public void Refresh(){
		newsTalkFragment.listview.ReLoad();
		newsMsgFragment.listview.ReLoad();
	}
	
	public void setStatusBarHeight(int height) {
        ViewGroup.LayoutParams params = title_status_bar.getLayoutParams();
        params.height = height;
        title_status_bar.setLayoutParams(params);
    }
    
	public void setStatusColor(){
    }
	
	/**
	 * Looks up the platform's status_bar_height dimension by name in the android package and
	 * returns it in pixels.
	 */
	public int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }
	
	
	/**
	 * Index 0 is the message page badge, index 1 the talk page badge.
	 */
	public void showNewsNum(String num1, String num2){
		this.tab.setNum(0, num1);
		this.tab.setNum(1, num2);
	}
	

	public void AskPhone(){
		MsgDialog dialog = new MsgDialog(context,"温馨提示","绑定手机号后才能发布",  "取消", "绑定手机号");
		dialog.listener = new MsgDialog.MsgDialogListener(){

			@Override
			public void Select(String id) {
				// Only the "ok" id opens phone binding; any other choice just closes the dialog.
				if(id.equals("ok")){
					Intent intent = new Intent(context, RegistPhoneActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("act", "phone");
					intent.putExtras(bundle);
					context.startActivity(intent);
					parent.overridePendingTransition(R.anim.activity_open_enter,R.anim.activity_open_exit);
				}
			}
			
		};
		dialog.show();
	}
	

	/**
	 * Returns true when the view was never created, so callers go ahead; a UID of "0" means not
	 * logged in, which opens LoginActivity and returns false.
	 */
	public boolean IFLogin() {
		if(context == null){
			return true;
		}
		if (user.getUID2().equals("0")) {
			parent.startActivity(new Intent(context, LoginActivity.class));
			parent.overridePendingTransition( R.anim.activity_open_enter,R.anim.activity_open_exit);
			return false;
		}
		return true;
	}

}
