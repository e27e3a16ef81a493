// Stand-in for TabIndicatorHelper (package com.tabs.indicator.helper), a tab indicator library that
// is not served here: only the members the app calls. While enabled it keeps the selected tab, and
// so its indicator, on the pager's current page and scrolls that tab into view.
package com.tabs.indicator.helper;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

public class TabIndicatorHelper extends ViewPager.SimpleOnPageChangeListener {

    private final TabLayout tabLayout;

    private final ViewPager viewPager;

    private boolean enabled;

    public TabIndicatorHelper(TabLayout tabLayout, ViewPager viewPager) {
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
    }

    public void setEnabled(boolean enabled) {
        if (enabled == this.enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            viewPager.addOnPageChangeListener(this);
            onPageSelected(viewPager.getCurrentItem());
        } else {
            viewPager.removeOnPageChangeListener(this);
        }
    }

    @Override
    public void onPageSelected(int position) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null && !tab.isSelected()) {
            tab.select();
        }
        tabLayout.setScrollPosition(position, 0f, true);
    }
}
