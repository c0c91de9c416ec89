package com.privolor.keyboard.theme.supercolor.introviewpager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * Pages of the first-run onboarding pager: one picture per page. The titles and the next button
 * live in the host screen, which treats page 2 as the last one.
 */
public class IntroViewPagerAdapter extends RecyclerView.Adapter<IntroViewPagerAdapter.ViewHolder> {

    private static final int[] PAGE_IMAGES = {
            R.drawable.intro_page_1,
            R.drawable.intro_page_2,
            R.drawable.intro_page_3
    };

    private final FragmentActivity activity;

    public IntroViewPagerAdapter(FragmentActivity activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // ViewPager2 needs its pages to fill the pager.
        View view = LayoutInflater.from(activity).inflate(R.layout.item_intro_page, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.image.setImageResource(PAGE_IMAGES[position]);
    }

    @Override
    public int getItemCount() {
        return PAGE_IMAGES.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.intro_page_image);
        }
    }
}
