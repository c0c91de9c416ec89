package com.privolor.keyboard.adapter;

import android.view.View;
import android.view.ViewGroup;

/**
 * Contract between list items and the adapters that show them: each item names the helper that
 * builds its view once and maps the item onto it on every bind.
 */
public class GenericAdapter {

    public interface GenericData {
        GenericViewHelper getViewHelper();
    }

    public interface GenericViewHelper {

        enum ViewType {
            ThemeCard, ThemeCardCarousel
        }

        ViewType getViewHolderType();

        View initView(ViewGroup parent, GenericData data);

        void mapView(View view, GenericData data);
    }
}
