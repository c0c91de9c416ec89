package com.privolor.keyboard.http;

import com.privolor.keyboard.data.GeoLocationResponse;

import io.reactivex.Observable;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Retrofit client of the IP geolocation service, which tells the country and continent of the caller. Unlike
 * WThemeApi it sends no app headers; the caller picks the thread.
 */
public class GeolocationApi {

    public static <T> T create(Class<T> service) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://geo.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(new OkHttpClient())
                .build();
        return retrofit.create(service);
    }

    public interface ProIpApi {
        /**
         * Looks up the address the request comes from.
         */
        @GET("api/lookup")
        Observable<GeoLocationResponse> lookup(@Query("key") String apiKey, @Query("app_id") String appId);
    }
}
