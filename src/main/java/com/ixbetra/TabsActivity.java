/*
 * Base for screens that show a fixed set of fragment pages under tabs. A subclass passes the
 * title, labels, gototab keys and page classes through the constructor. onCreate uses them to set
 * the action bar title, a FragmentPagerAdapter, the tab views and the opening page.
 */
package com.ixbetra;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Screen of fragment tabs in a ViewPager, laid out like Messages: a custom title, the app font on
 * each tab, and the "gototab" extra naming the opening page.
 */
public abstract class TabsActivity extends AppCompatActivity {

    private final String title;
    /** The tabs' labels, and the "gototab" value of each page, in page order. */
    private final String[] labels, gototabs;
    /**
     * Each must be a Fragment class the fragment factory can instantiate by name, normally through
     * a public no-argument constructor.
     */
    private final Class<?>[] pages;

    /**
     * labels, gototabs and pages are read by the same index and must be of equal length: getCount
     * uses labels.length, so a shorter pages array throws when the missing page is built.
     */
    protected TabsActivity(String title, String[] labels, String[] gototabs, Class<?>... pages) {
        this.title = title;
        this.labels = labels;
        this.gototabs = gototabs;
        this.pages = pages;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        // The theme must provide an action bar, since bar is used without a check.
        ActionBar bar = getSupportActionBar();
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");
        TextView tv = new TextView(getApplicationContext());
        tv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        tv.setText(title);
        tv.setTextSize(21);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(font);
        // Only the custom view is shown, so the default title text does not appear beside tv.
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(tv);
        bar.setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The adapter calls this only for positions it has no fragment for yet; fragments
                // it already holds are reused.
                return getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), pages[position].getName());
            }

            @Override
            public int getCount() {
                return labels.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return labels[position];
            }
        });
        // The tabs are made from the pages, replacing the layout's own.
        TabLayout tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager rebuilds the tabs from getPageTitle, so the custom views have to be
        // set afterwards, once per tab.
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TextView tab = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_custom, null);
            tab.setTypeface(font);
            tabLayout.getTabAt(i).setCustomView(tab);
        }

        // An absent or unknown gototab gives index -1 and leaves the pager on page 0; "tab2" in
        // Reports opens page 1.
        int page = Arrays.asList(gototabs).indexOf(getIntent().getStringExtra("gototab"));
        if (page >= 0) {
            viewPager.setCurrentItem(page);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
