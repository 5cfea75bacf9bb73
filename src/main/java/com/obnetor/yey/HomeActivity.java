/*
 * Hosts the app's main screen: a tab bar bound to a ViewPager with four fragments, the last one
 * chosen by the user's role. The tab bar is kept in a static field so that chooseFrag can switch
 * tabs from elsewhere. Both a click on the action-bar title and an intent "state" of 1 jump to the
 * fourth tab. onResume checks the shared App.sessionError flag, which other screens set, and
 * restarts this activity after a quiet login.
 */
package com.obnetor.yey;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.obnetor.yey.model.Const;
import com.obnetor.yey.parent.pWodeFragment;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity {
    /**
     * Static so that the static chooseFrag can reach it; it holds the tab bar of the most recently
     * created HomeActivity.
     */
    public static TabLayout tabLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Funcs.setMyActionBar(this, "示例乐园EXAMPLE").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Index 3 is the fourth tab, the "我的" page.
                tabLayout.getTabAt(3).select();
            }
        });
        int[] tabIconsId = new int[]{R.drawable.tab_home, R.drawable.tab_zixun, R.drawable.tab_huodong, R.drawable.tab_wode};
        tabLayout = findViewById(R.id.tab_layout);

        ViewPager viewPager = findViewById(R.id.main_tab_content);
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        String[] tabTitles = new String[]{"首页", "资讯", "活动", "我的"};

        // Relies on setupViewPager adding exactly four fragments, one per icon and title.
        for (int i = 0; i < tabIconsId.length; i++) {
            tabLayout.getTabAt(i).setIcon(tabIconsId[i]);
            tabLayout.getTabAt(i).setText(tabTitles[i]);
        }
        // Keeps pages up to two positions away from the current one alive instead of recreating
        // them.
        viewPager.setOffscreenPageLimit(2);
        Intent i = getIntent();
        if (i != null) {
            if (i.getIntExtra("state", 0) == 1) {//switch to WodeFragment
                tabLayout.getTabAt(3).select();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (App.sessionError) {
            App.quietLogin(new Funcs.DelayCallbackInterface() {
                @Override
                public void onDelayFinished() {
                    // Finishing and restarting with the same intent rebuilds the screen after
                    // login, including the role-dependent fourth tab.
                    finish();
                    startActivity(getIntent());
                }
            });
        }
    }

    /**
     * Insertion order sets tab order. The fourth page is the parent version for Const.Parent and
     * the other version for every other role.
     */
    private void setupViewPager(ViewPager viewpager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.insertNewFragment(new HomeFragment());
        adapter.insertNewFragment(new ZixunListFragment());
        adapter.insertNewFragment(new HuodListFragment());
        if (App.user.role == Const.Parent) {
            adapter.insertNewFragment(new pWodeFragment());
        }else {
            adapter.insertNewFragment(new tsWodeFragment());
        }
        viewpager.setAdapter(adapter);
    }

    public void switchToTab(int i) {
        tabLayout.getTabAt(i).select();
    }

    public static void chooseFrag(int fragPos) {
        tabLayout.getTabAt(fragPos).select();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed here, so it never closes the home screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fragments are created once in setupViewPager and returned by position.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void insertNewFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }
    }
}
