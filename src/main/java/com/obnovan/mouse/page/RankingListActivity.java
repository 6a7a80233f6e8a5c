/*
 * Shows daily and weekly rankings as two tabs of a ViewPager linked to a TabLayout, plus a back
 * button and a link to the previous ranking. initTabs fills the titles and fragments in matching
 * order before the pager adapter is built from them. The past-ranking link opens a web page for
 * whichever tab is showing.
 */
package com.obnovan.mouse.page;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obnovan.mouse.R;
import com.obnovan.mouse.adapter.TitledFragmentPagerAdapter;
import com.obnovan.mouse.common.NobilityUtils;
import com.obnovan.mouse.base.BaseActivity;
import com.obnovan.mouse.fragment.RankingFragment;
import com.obnovan.mouse.fragment.RankingListFragment;
import com.obnovan.mouse.webview.WebViewActivity;
import com.obnovan.mouse.widget.statusbar.StatusBarUtil;
import com.obnovan.utils.DateUtils;

import java.util.ArrayList;

/**
 * 排行榜界面
 */
public class RankingListActivity extends BaseActivity implements View.OnClickListener {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TitledFragmentPagerAdapter pagerAdapter;
    private RankingFragment dayFragment;
    private RankingListFragment weekFragment;
    /**
     * Titles and fragments share index order: 0 is the day tab and 1 the week tab.
     */
    private ArrayList<String> tabTitles = new ArrayList<>(2);
    private ArrayList<Fragment> fragments = new ArrayList<>(2);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_ranking_list);
        initView(savedInstanceState);
        StatusBarUtil.setColor(this, getResources().getColor(R.color.color_blue_rank), 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        haveFragment = true;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        findViewById(R.id.act_ranking_list_iv_back).setOnClickListener(this);
        tabLayout = (TabLayout) findViewById(R.id.tab_ranking_list);
        viewPager = (ViewPager) findViewById(R.id.vp_ranking_list);
        findViewById(R.id.act_ranking_list_tv_past_rank).setOnClickListener(this);

        initTabs();
        pagerAdapter = new TitledFragmentPagerAdapter(getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        // With two pages, a limit of one keeps both fragments alive while switching tabs.
        viewPager.setOffscreenPageLimit(1);
        pagerAdapter.notifyDataSetChanged();
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void initTabs() {
        tabTitles.add("日榜");
        tabTitles.add("周榜");
        dayFragment = new RankingFragment();
        weekFragment = new RankingListFragment();
        fragments.add(dayFragment);
        fragments.add(weekFragment);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.act_ranking_list_iv_back:
                finish();
                break;
            case R.id.act_ranking_list_tv_past_rank:
                String url;
                // The day fragment's visible hint tells which tab is shown; the day link passes -1
                // to getDateAfterDays and the week link passes -7, both with type 0.
                if (dayFragment.getUserVisibleHint()) {
                    url = NobilityUtils.formatString("https://app.sample-host.example/rank/userDaily?type=%s&date=%s", 0, DateUtils.getDateAfterDays(-1));
                    WebViewActivity.startWithColor(this, url, null, "日榜-上期榜单", R.color.color_blue_rank);
                } else {
                    url = NobilityUtils.formatString("https://app.sample-host.example/rank/userWeekly?type=%s&date=%s", 0, DateUtils.getDateAfterDays(-7));
                    WebViewActivity.startWithColor(this, url, null, "周榜-上期榜单", R.color.color_blue_rank);
                }
                break;
        }
    }

}
