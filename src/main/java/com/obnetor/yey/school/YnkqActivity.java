/*
 * Shows two tabs with swipeable pages: one fragment for the current day and one for monthly
 * records. The title array supplies the text for each tab and the page title for each adapter
 * position, so the order in which fragments are added must match the order of the titles.
 */
package com.obnetor.yey.school;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.obnetor.yey.R;
import com.obnetor.yey.views.AppCompatActivityAutoKb;

import java.util.ArrayList;
import java.util.List;

public class YnkqActivity extends AppCompatActivityAutoKb {
    TabLayout tabLayout;
    ViewPager viewPager;

    /**
     * Index 0 goes with frag_day and index 1 with frag_month, following the order of the
     * addFragment calls below.
     */
    String[] title = {"今日考勤","每月考勤记录"};
    
    YnkqSDayFrag frag_day = new YnkqSDayFrag();
    YnkqSMonthFrag frag_month = new YnkqSMonthFrag();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_t_bjkq);

        tabLayout = findViewById(R.id.kq_t_tab);
        viewPager = findViewById(R.id.kq_t_viewpager);

        for(int i = 0;i< title.length;i++){
            // getTabAt returns null for a missing index, so the layout must already declare at
            // least as many tabs as there are titles.
            tabLayout.getTabAt(i).setText(title[i]);
        }
        
        MyViewPagerAdapter adapter = new MyViewPagerAdapter(getSupportFragmentManager());

        adapter.addFragment(frag_day);
        adapter.addFragment(frag_month);

        viewPager.setAdapter(adapter);
        // setupWithViewPager rebuilds the tabs from the adapter, so the final labels come from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    class MyViewPagerAdapter extends FragmentPagerAdapter{
        List<Fragment> list = new ArrayList<>();

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes the title array by page position, so the adapter must not hold more
            // fragments than there are titles.
            return title[position];
        }

        public void addFragment(Fragment f){
            list.add(f);
        }
    }
}
