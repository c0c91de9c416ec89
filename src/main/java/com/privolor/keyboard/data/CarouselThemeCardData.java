/*
 * Describes one carousel row in a GenericAdapter list: a category name, a list of theme cards and
 * an optional category click callback. A ViewHelper shared by every item inflates the row, sizes
 * its ViewPager from the available width, and on each bind fills the pager and header from the
 * item. initView must run on a view before mapView, because mapView finds its ViewHolder through
 * the view tag that initView sets.
 */
package com.privolor.keyboard.data;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.viewpager.widget.ViewPager;

import com.privolor.keyboard.adapter.GenericAdapter;
import com.privolor.keyboard.adapter.ThemeCardPagerAdapter;
import com.privolor.keyboard.theme.supercolor.R;

import java.util.List;

public class CarouselThemeCardData implements GenericAdapter.GenericData {

    /**
     * Static and created on first use, so every item returns the same helper; the helper reads all
     * per-item state from the data argument of initView and mapView, not from the item that
     * created it.
     */
    private static ViewHelper sViewHelper;
    protected String categoryName;
    protected List<ThemeCardData> mThemeList;
    private ThemeCardData.OnClickCategory onClickCategory;

    private ThemeCardData.OnClickCategory onClickNewCategory;

    @Override
    public GenericAdapter.GenericViewHelper getViewHelper() {

        if (sViewHelper == null) {
            sViewHelper = new ViewHelper();
        }

        return sViewHelper;
    }

    public CarouselThemeCardData init(ThemeCardData.OnClickCategory onClickCategory) {
        this.onClickCategory = onClickCategory;
        return this;
    }

    public void setCategory(String category) {
        this.categoryName = category;
    }


    public void setOnClickNewCategory(ThemeCardData.OnClickCategory onClickNewCategory) {

        this.onClickNewCategory = onClickNewCategory;
    }

    public class ViewHelper implements GenericAdapter.GenericViewHelper {

        private static final String TAG = "ViewHelperCarousel";

        @Override
        public ViewType getViewHolderType() {
            return ViewType.ThemeCardCarousel;
        }

        @Override
        public View initView(ViewGroup parent, GenericAdapter.GenericData data) {
            CarouselThemeCardData carouselThemeCardData = (CarouselThemeCardData) data;
            ViewHolder holder = new ViewHolder(parent);
            holder.rootView.setTag(holder);

            // A parent that has not been laid out yet reports width 0, and in that case the screen
            // width in pixels from DisplayMetrics is used instead.
            int pageWidth = parent.getWidth();
            Log.d(TAG, "parentWidth " + pageWidth);
            if (pageWidth == 0) {
                Resources resources = parent.getContext().getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                pageWidth = metrics.widthPixels;
            }

            Log.d(TAG, "parentWidth now " + pageWidth);

            // Pager height follows the card aspect ratio of a single page
            ThemeCardPagerAdapter adapter = new ThemeCardPagerAdapter(null);
            // An adapter with no list is built only to read the width ratio of page 0. For
            // example, with a ratio of 0.8, a plus_width of 40 px and a width of 1080 px: 1080 *
            // 0.8 = 864, minus 40 gives 824, and 824 * 175 / 240 truncates to a pager height of
            // 600 px.
            float ratio = adapter.getPageWidth(0);
            int height = (int) (pageWidth * ratio);

            Resources res = parent.getContext().getResources();
            float offset = res.getDimensionPixelSize(R.dimen.plus_width);
            height -= offset;
            height = (int) (height * 175f / 240f);
            holder.viewPager.getLayoutParams().height = height;

            return holder.rootView;
        }

        @Override
        public void mapView(View rootView, GenericAdapter.GenericData data) {
            // The holder comes from the tag set in initView, so this view must have been created
            // there.
            ViewHolder holder = (ViewHolder) rootView.getTag();
            CarouselThemeCardData carouselThemeCardData = (CarouselThemeCardData) data;
            // A new adapter is built on every bind from this item's theme list, so a recycled row
            // shows only this item's pages; one page on each side of the current page stays
            // created offscreen.
            ThemeCardPagerAdapter adapter = new ThemeCardPagerAdapter(carouselThemeCardData.mThemeList);
            holder.viewPager.setAdapter(adapter);
            holder.viewPager.setOffscreenPageLimit(1);

            // A null category name hides the whole header, including its title, More button and
            // click target; a non-null name shows the header and sets its title text.
            if (carouselThemeCardData.categoryName != null) {
                holder.header.setVisibility(View.VISIBLE);
                holder.txtCategoryName.setText(carouselThemeCardData.categoryName);


                if (carouselThemeCardData.onClickCategory != null) {

                    holder.btnMore.setVisibility(View.VISIBLE);

                    // The header and the More button share one listener, so tapping either one
                    // passes the category name to the callback.
                    View.OnClickListener onClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            carouselThemeCardData.onClickCategory.onClickCategory(carouselThemeCardData.categoryName);
                        }
                    };

                    holder.header.setOnClickListener(onClick);
                    holder.btnMore.setOnClickListener(onClick);
                } else {
                    // The listener from an earlier bind is cleared, so a recycled header does not
                    // open that item's category.
                    holder.header.setOnClickListener(null);
                    holder.btnMore.setVisibility(View.GONE);

                }


            } else {
                holder.header.setVisibility(View.GONE);
            }
        }

        public class ViewHolder {
            View rootView;
            TextView txtCategoryName;
            ViewPager viewPager;
            RelativeLayout header;
            Button btnMore;

            /**
             * Inflates with attachToRoot false, so the returned root is not added to the parent
             * here, and looks up once the child views that mapView fills.
             */
            public ViewHolder(ViewGroup parent) {
                Context context = parent.getContext();
                LayoutInflater inflater = LayoutInflater.from(context);
                rootView = inflater.inflate(getLayoutResourceId(), parent, false);
                viewPager = rootView.findViewById(R.id.viewPager);
                header = rootView.findViewById(R.id.categoryHeader);

                txtCategoryName = rootView.findViewById(R.id.txtCategoryName);

                btnMore = rootView.findViewById(R.id.btnMore);
            }
        }

        @LayoutRes
        public int getLayoutResourceId() {
            return R.layout.home_page_carousel_container;
        }
    }
}
