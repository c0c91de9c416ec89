/*
 * Adds app identification headers to every request that passes through an OkHttp client using this
 * interceptor. A country header is added only when a country code is known.
 */
package com.privolor.keyboard.http;

import com.privolor.keyboard.theme.supercolor.WaveApp;
import com.privolor.keyboard.theme.utils.GDPRHelper;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();
        // The same two header values are sent by VolleyManager.TimedStringRequest for requests
        // made through Volley.
        requestBuilder.addHeader("api-version", String.valueOf(786));
        requestBuilder.addHeader("api-package", "com.privolor.keyboard.theme.ghostanimatedkeyboard");
        // An empty country code means none is known, so the header is left out rather than sent
        // blank.
        if (!GDPRHelper.getCountryCode(WaveApp.getAppContext()).isEmpty()) {
            requestBuilder.addHeader("api-country", GDPRHelper.getCountryCode(WaveApp.getAppContext()));
        }

        return chain.proceed(requestBuilder.build());

    }


}
