package com.privolor.keyboard.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.privolor.keyboard.data.ThemeCardData;

import java.util.List;

/**
 * Pages of theme cards; each page is built and filled by the card's own view helper. A null list
 * gives no pages.
 */
public class ThemeCardPagerAdapter extends PagerAdapter {

    private final List<ThemeCardData> themeList;

    public ThemeCardPagerAdapter(List<ThemeCardData> themeList) {
        this.themeList = themeList;
    }

    @Override
    public int getCount() {
        return themeList == null ? 0 : themeList.size();
    }

    /**
     * Each page takes 0.8 of the pager width, so the next card peeks in at the edge.
     */
    @Override
    public float getPageWidth(int position) {
        return 0.8f;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ThemeCardData data = themeList.get(position);
        GenericAdapter.GenericViewHelper viewHelper = data.getViewHelper();
        View view = viewHelper.initView(container, data);
        viewHelper.mapView(view, data);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
