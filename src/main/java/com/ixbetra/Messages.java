/*
 * Hosts the two message tabs in a right-to-left activity. A ViewPager fed by SectionsPagerAdapter
 * shows MessageNew at position 0 and MessageList at position 1. The pager and TabLayout are linked
 * in both directions, each tab gets a custom view in the app font, and an optional "gototab"
 * intent extra picks the starting page. The action bar shows a custom title view and an up button
 * that acts as back.
 */
package com.ixbetra;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Messages extends AppCompatActivity {


    private SectionsPagerAdapter mSectionsPagerAdapter;


    private ViewPager mViewPager;

    /**
     * API 17 is required because setLayoutDirection below needs it.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        ActionBar bar = getSupportActionBar();
        // The same font is applied to the title view and to each tab's custom view.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");

        TextView tv = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lp);
        tv.setText("پیام ها");
        tv.setTextSize(21);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(font);
        // With DISPLAY_SHOW_CUSTOM as the only option, the default title is replaced by tv. The up
        // button is then enabled separately.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(tv);
        bar.setDisplayHomeAsUpEnabled(true);


        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // These two listeners keep pager and tabs in step: swiping moves the tab indicator, and
        // tapping a tab moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
        // Iterates over the tabs the TabLayout already holds when this runs. The inflated
        // tab_custom view is cast to TextView, so its root must be one.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_custom, null);
            tabOne.setTypeface(font);
            tabLayout.getTabAt(i).setCustomView(tabOne);
        }

        // A "gototab" value of "tab1" selects page 0 and "tab2" selects page 1. Any other value,
        // or no extras at all, leaves the pager on its starting page 0.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String value = extras.getString("gototab");

            if ("tab1".equals(value)) {
                mViewPager.setCurrentItem(0);
            }

            if ("tab2".equals(value)) {
                mViewPager.setCurrentItem(1);
            }

        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that views inflated for this activity go
        // through its font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up button behaves exactly like back instead of navigating to a declared parent.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // getCount returns 2, so the pager only asks for positions 0 and 1 and the null branch
            // is not reached.
            switch (position) {
                case 0:
                    return new MessageNew();
                case 1:
                    return new MessageList();
                default:
                    return null;
            }

        }

        @Override
        public int getCount() {

            return 2;

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles are the same strings that the "gototab" extra uses. Any position outside
            // 0 and 1 gets null.
            switch (position) {

                case 0:
                    return "tab1";
                case 1:
                    return "tab2";
            }
            return null;
        }
    }
}
