package com.welriren.imagenesconfrasestiernas.views.wallpapers.list.featured;

import android.support.v4.app.Fragment;

/**
 * Featured wallpapers tab. WallpaperPagerAdapter titles it; WallpapersTabsActivity builds no such tab.
 */
public class FeaturedFragment extends Fragment {
}
