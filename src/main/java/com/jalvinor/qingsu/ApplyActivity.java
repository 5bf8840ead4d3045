/*
 * Four-step application screen. A ViewPager holds one fragment per step, and a Tab indicator
 * follows the pager's scrolling. Each step fragment gets a static reference to this activity
 * before the pages are created. When a page is selected, the step labels up to it are enabled and
 * the rest disabled, so the labels show progress.
 */
package com.jalvinor.qingsu;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.my.Tab;

import java.util.ArrayList;

import tools.BarUtils;

public class ApplyActivity extends AppCompatActivity {

	/**
	 * Index of the first page to show; 0 opens the note step.
	 */
	public int select = 0;
	FragmentPagerAdapter mPageAdapter;
	ViewPager viewPager;
	Context context;
	TextView step1;
	TextView step2;
	TextView step3;
	TextView step4;
	public ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();
	ApplyNoteFragment applyNoteFragment;
	ApplyFileFragment applyFileFragment;
	ApplyAnswerFragment applyAnswerFragment;
	ApplySetFragment applySetFragment;

	Tab tab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply);
		context = this;
		BarUtils.setBarMainPage(this);
		tab = (Tab) findViewById(R.id.tab);
		tab.setFirst(select);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		step1 = (TextView) findViewById(R.id.step_1);
		step2 = (TextView) findViewById(R.id.step_2);
		step3 = (TextView) findViewById(R.id.step_3);
		step4 = (TextView) findViewById(R.id.step_4);
		initFragment();
		
	}


	/**
	 * Maps the four step labels to pages 0–3 through setSelect.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			
			case R.id.step_1:
				setSelect(0);
				break;
			case R.id.step_2:
				setSelect(1);
				break;
			case R.id.step_3:
				setSelect(2);
				break;
			case R.id.step_4:
				setSelect(3);
				break;		


			default:
				break;
		}
	}

	public void initFragment() {

		applyNoteFragment = new ApplyNoteFragment();
		applyFileFragment = new ApplyFileFragment();
		applyAnswerFragment = new ApplyAnswerFragment();
		applySetFragment = new ApplySetFragment();

		// Set before the adapter is attached, so each fragment can reach this activity once its
		// page is created.
		ApplyNoteFragment.applyActivity = this;
		ApplyFileFragment.applyActivity = this;
		ApplyAnswerFragment.applyActivity = this;
		ApplySetFragment.applyActivity = this;
		
		// Clearing first keeps the list at exactly four entries if initFragment runs again.
		fragmentList.clear();
		fragmentList.add(applyNoteFragment);
		fragmentList.add(applyFileFragment);
		fragmentList.add(applyAnswerFragment);
		fragmentList.add(applySetFragment);


		mPageAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			
			@Override
			public Fragment getItem(int position) {
				return fragmentList.get(position);
			}

			@Override
			public int getCount() {
				return fragmentList.size();
			}

			public CharSequence getPageTitle(int position) {
				return "";
			}
		};


		viewPager.setAdapter(mPageAdapter);
		 
		tab.setViewPager(viewPager);


		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageScrolled(int i, float v, int i1) {
				// Moves the tab only while a swipe is partly done; at rest the offset is 0 and
				// onPageSelected sets the style.
				if (v > 0.0)
					tab.Move(i, v);

			}

			public void onPageSelected(int i) {
				step1.setEnabled(false);
				step2.setEnabled(false);
				step3.setEnabled(false);
				step4.setEnabled(false);
				// Enables labels 1..i+1: page 2 enables steps 1–3 and leaves step 4 disabled.
				if(i==0)
					step1.setEnabled(true);
				if(i==1) {
					step1.setEnabled(true);
					step2.setEnabled(true);
				}
				if(i==2) {
					step1.setEnabled(true);
					step2.setEnabled(true);
					step3.setEnabled(true);
				}
				if(i==3) {
					step1.setEnabled(true);
					step2.setEnabled(true);
					step3.setEnabled(true);
					step4.setEnabled(true);
				}
				tab.setCurStyle(i);



			}

			public void onPageScrollStateChanged(int i) {

			}
		});
		
		// Allows four pages on each side of the current one, so none of the four step fragments is
		// destroyed while the user moves between steps.
		viewPager.setOffscreenPageLimit(4);
		viewPager.setCurrentItem(select);
	}

	/**
	 * Styles the tab at once instead of waiting for onPageSelected after the pager moves.
	 */
	public void setSelect(int i) {
		tab.setCurStyle(i);
		viewPager.setCurrentItem(i);
	}
}
