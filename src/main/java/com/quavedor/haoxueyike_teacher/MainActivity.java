/*
 * Hosts the three main pages in a swipeable ViewPager with a row of three text tabs, and starts an
 * update check on launch. The tabs array and the pager share one numbering: tabs 0, 1 and 2 match
 * the pages built by MainPagerAdapter.getItem. A tab click moves the pager, and the pager's
 * page-change callback restyles the tabs, so the two stay in step whichever one the user touches.
 */
package com.quavedor.haoxueyike_teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.quavedor.haoxueyike_teacher.fragment.HomeFragment;
import com.quavedor.haoxueyike_teacher.fragment.MeFragment;
import com.quavedor.haoxueyike_teacher.fragment.MessageFragment;
import com.quavedor.haoxueyike_teacher.jpush.JumpToAction;
import com.quavedor.haoxueyike_teacher.jpush.MyPushReceiver;
import com.quavedor.haoxueyike_teacher.update.ApkUpdater;

/**
 * 主页面：首页、消息、我的 三个页面，底部一排标签切换。
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

    private ViewPager pager;
    /**
     * Filled in onCreate in the same order as the pager pages; getCount must stay equal to its
     * length.
     */
    private TextView[] tabs = new TextView[3];

    /**
     * Clears the task first, so the sign-in screens leave the back stack.
     */
    public static void show(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabs[0] = (TextView) findViewById(R.id.tab_home);
        tabs[1] = (TextView) findViewById(R.id.tab_message);
        tabs[2] = (TextView) findViewById(R.id.tab_me);
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }

        pager = (ViewPager) findViewById(R.id.main_pager);
        // FragmentPagerAdapter calls setUserVisibleHint, which HomeFragment uses to load the balance
        pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The page-change listener does not fire for the page shown first, so the first tab is
        // styled here.
        selectTab(0);

        // 推送的升级消息强制检查，否则每天检查一次
        int jumpType = getIntent().getIntExtra(MyPushReceiver.JUMP_TYPE, -1);
        // The default of -1 never equals an enum ordinal, so a launch without the push extra takes
        // the daily-check branch.
        if (jumpType == JumpToAction.APP_UPDATE.ordinal()) {
            new ApkUpdater().checkToUpdate(this, true);
        } else {
            new ApkUpdater().checkToUpdate(this, false);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == v) {
                // Only moves the pager; tab styling follows through onPageSelected.
                pager.setCurrentItem(i);
            }
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == position);
            // Example: position 1 gives the message tab the theme color and the other two tabs
            // gray.
            tabs[i].setTextColor(getResources().getColor(i == position ? R.color.theme_color : R.color.font_color_gray));
        }
    }

    class MainPagerAdapter extends FragmentPagerAdapter {

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter asks for a page only when the fragment manager holds no fragment
         * for that position yet, so each page is usually created once.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new HomeFragment();
                case 1:
                    return new MessageFragment();
                default:
                    return new MeFragment();
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
