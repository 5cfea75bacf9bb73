/*
 * Shows two attendance pages as tabs: a FragmentPagerAdapter serves the fragment and the title at
 * the same index from two parallel arrays, and the TabLayout is bound to the ViewPager so it
 * builds its tabs from those titles. The arrays must keep the same length and order, because
 * getCount uses frags.length but getPageTitle indexes title.
 */
package com.obnetor.yey.teacher;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.obnetor.yey.R;
import com.obnetor.yey.views.AppCompatActivityAutoKb;

/**
 * The teacher's class attendance: today's check-in and the monthly record, as two tabs.
 */
public class BjkqTActivity extends AppCompatActivityAutoKb {

    String[] title = {"今日考勤", "每月考勤记录"};
    /**
     * Built once with the activity; the adapter only asks getItem for a position whose fragment
     * the fragment manager does not already hold.
     */
    Fragment[] frags = {new BjkqTDayFrag(), new BjkqTMonthFrag()};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_t_bjkq);

        TabLayout tabLayout = findViewById(R.id.kq_t_tab);
        ViewPager viewPager = findViewById(R.id.kq_t_viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return frags[position];
            }

            @Override
            public int getCount() {
                return frags.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return title[position];
            }
        });
        // Creates one tab per page from getPageTitle and keeps tab selection and swiping in step
        // in both directions.
        tabLayout.setupWithViewPager(viewPager);
    }
}
