/*
 * Shows three usage charts (daily, weekly, monthly) in a ViewPager, kept in step with a
 * three-button RadioGroup and a sliding indicator bar. Swiping moves the indicator and checks the
 * matching button. Checking a button bolds it and scrolls the pager to that page.
 */
package com.mellelia.eng.alwayshome.client.usage.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.view.BaseCommonHead;
import com.mellelia.eng.alwayshome.client.constant.AppConstant;
import com.mellelia.eng.alwayshome.client.main.adapter.BasePagerAdapter;
import com.mellelia.eng.alwayshome.client.usage.fragment.ChartFragment;

import java.util.ArrayList;

public class UsageActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

	private ViewPager mPager;
	private View mIndecator;
	private RadioGroup mTabBar;
	private RadioButton mDailyBtn, mWeeklyBtn, mMonthlyBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usage);

		init();
	}

	private void init() {
		BaseCommonHead head = (BaseCommonHead) findViewById(R.id.common_head);
		head.init();
		head.setTitle("Check Usage");

		mPager = (ViewPager) findViewById(R.id.pager);
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		// The order of these pages (0 daily, 1 weekly, 2 monthly) must match the index mapping in
		// onPageSelected and onCheckedChanged.
		fragments.add(ChartFragment.getInstance(0));
		fragments.add(ChartFragment.getInstance(1));
		fragments.add(ChartFragment.getInstance(2));
		mPager.setAdapter(new BasePagerAdapter(fragments,
				getSupportFragmentManager()));
		mPager.addOnPageChangeListener(this);

		mIndecator = findViewById(R.id.indecator);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIndecator.getLayoutParams();
		// The indicator spans one of the three tabs, and the zero left margin starts it under the
		// first tab.
		lp.width = AppConstant.SCREEN_WIDTH / 3;
		lp.setMargins(0, 0, 0, 0);
		mIndecator.setLayoutParams(lp);

		mTabBar = (RadioGroup) findViewById(R.id.tab_bar);
		mTabBar.setOnCheckedChangeListener(this);

		mDailyBtn = (RadioButton) findViewById(R.id.daily);
		mWeeklyBtn = (RadioButton) findViewById(R.id.weekly);
		mMonthlyBtn = (RadioButton) findViewById(R.id.monthly);
	}

	@Override
	public void onPageScrolled(int index, float postionOffset,
			int postionOffsetPixels) {
		// The left margin follows the swipe continuously. With a screen width of 1080 at page 1
		// and half way to page 2, it is 360 × 1.5 = 540.
		int marginLeft = (int) (AppConstant.SCREEN_WIDTH / 3 * (index + postionOffset));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mIndecator.getLayoutParams();
		lp.setMargins(marginLeft, 0, 0, 0);
		mIndecator.setLayoutParams(lp);
	}

	@Override
	public void onPageSelected(int index) {
		// Checking a button here also fires onCheckedChanged, which asks the pager for the page it
		// is already showing and updates the bold state.
		switch (index) {
		case 0:
			mTabBar.check(R.id.daily);
			break;
		case 1:
			mTabBar.check(R.id.weekly);
			break;
		case 2:
			mTabBar.check(R.id.monthly);
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int btnId) {
		// Selecting a tab moves the pager with smooth scrolling. The button id to page mapping
		// must match the fragment order. Only the selected tab is bold.
		mDailyBtn.setTypeface(Typeface.DEFAULT);
		// All three buttons are reset first, so only the checked one stays bold.
		mWeeklyBtn.setTypeface(Typeface.DEFAULT);
		mMonthlyBtn.setTypeface(Typeface.DEFAULT);
		switch (btnId) {
		case R.id.daily:
			mDailyBtn.setTypeface(Typeface.DEFAULT_BOLD);
			mPager.setCurrentItem(0, true);
			break;
		case R.id.weekly:
			mWeeklyBtn.setTypeface(Typeface.DEFAULT_BOLD);
			mPager.setCurrentItem(1, true);
			break;
		case R.id.monthly:
			mMonthlyBtn.setTypeface(Typeface.DEFAULT_BOLD);
			mPager.setCurrentItem(2, true);
			break;
		}
	}

}
