/*
 * Shows help content in a WebView with JavaScript enabled, loading the stored config's helpUrl, or
 * a fixed help address when that URL is empty.
 */
package com.privolor.keyboard.theme.supercolor.help;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.BaseFragment;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.StringUtils;

public class HelpFragment extends BaseFragment {
    @Override
    public int getLayoutResId() {
        return R.layout.fragment_help;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        WebView wv = root.findViewById(R.id.wv_help);
        String url = ConfigResponse.load(getContext()).helpUrl;
        if (StringUtils.isEmpty(url)) {
            url = "https://www.help-site.example/help-themes";
        }
        Log.d("HelpFragment", "url to be loaded: " + url);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        wv.setWebViewClient(new WebViewClient());
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(url);
    }
}
