/*
 * A ViewPager that keeps its adapter as a TopPageAdapter and opens on the second page each time an
 * adapter is set.
 */
package jp.co.drasato.mbcappli.util;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.co.drasato.mbcappli.adapter.TopPageAdapter;

/**
 * ViewPagerを継承したトップページビューページャー
 */
public class TopViewPager extends ViewPager {

	// Field
    TopPageAdapter mTopPageAdapter;

    // Constructor
    public TopViewPager(Context context) {
        super(context);
    }

    public TopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Method
    @Override
    public void setAdapter(PagerAdapter adapter) {
    	mTopPageAdapter = (TopPageAdapter)adapter;
    	super.setAdapter(adapter);
    	// This runs after super.setAdapter, so index 1 is checked against the new adapter's page
    	// count.
    	this.setCurrentItem(1);
    }
}
