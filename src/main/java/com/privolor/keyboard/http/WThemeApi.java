/*
 * Builds the Retrofit client for the catalog API once and returns it to callers. The OkHttp client
 * runs HeaderInterceptor before a logging interceptor set to NONE, so headers are added but
 * nothing is logged. Responses are parsed with Gson. The RxJava2 adapter returns Observables whose
 * calls run on the io scheduler unless the caller chooses otherwise.
 */
package com.privolor.keyboard.http;

import com.privolor.keyboard.data.CallScreen;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.data.WallpapersListRequest;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.VfxServerEffect;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public class WThemeApi {

    private static Api api;

    /**
     * Takes a raw Class, so the caller must cast the result, as getApi does for Api.
     */
    private static Object createApi(Class service) {


        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        HeaderInterceptor headerInterceptor = new HeaderInterceptor();

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(headerInterceptor)
                .addInterceptor(loggingInterceptor);

        OkHttpClient client = httpClient.build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://catalog.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .client(client)
                .build();

        return retrofit.create(service);
    }

    /**
     * Creates the proxy lazily on first call, then returns the same instance.
     */
    public static Api getApi() {
        if (api == null) {
            api = (Api) createApi(Api.class);
        }
        return api;
    }

    /**
     * Each list endpoint takes a theme shortname and a page number as query parameters. Wallpaper
     * endpoints also send a notype[] filter, and the top-recommended call posts a
     * WallpapersListRequest body.
     */
    public interface Api {
        @GET("api/keyboards")
        Observable<List<ThemeAttrib>> getKeyboards(@Query("shortname") String shortname, @Query("page") int page);

        @GET("api/premium-keyboards")
        Observable<List<ThemeAttrib>> getPremiumKeyboards(@Query("shortname") String shortname, @Query("page") int page);

        @GET("api/callscreens")
        Observable<List<CallScreen>> getCallScreens(@Query("shortname") String shortname, @Query("page") int page);

        @GET("api/wallpapers")
        Observable<List<AppAttrib>> getWallpapers(@Query("shortname") String shortname, @Query("page") int page, @Query("notype[]") String type);

        @GET("api/vfx")
        Observable<List<VfxServerEffect>> getVfxEffects();

        @POST("api/top-recc-wallpapers")
        Observable<List<AppAttrib>> getTopRecommendedWallpapers(@Query("shortname") String shortname, @Query("notype[]") String type, @Body WallpapersListRequest body);

    }
}
