/*
 * Runs GET string requests through a single Volley queue backed by a 1 MiB disk cache.
 * doStringRequest first checks the cache: a body younger than 60 minutes is handed to the listener
 * at once and no request is made. Otherwise it sends a GET with a 1.5 s socket timeout, no retries
 * and its own 8 s Timer. Whichever of Volley's answer or the timer comes first cancels the other
 * path. The first context given to getInstance supplies the cache directory.
 */
package com.privolor.keyboard.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class VolleyManager {

    private static final String TAG = "VolleyManager";
    private static VolleyManager instance;
    private RequestQueue requestQueue;
    /**
     * Static, set from the first context passed to getInstance; getRequestQueue uses it to find
     * the cache directory.
     */
    private static Context appContext;
    /**
     * Incremented on every uncached request and used as the Volley sequence number, so requests at
     * the same priority run in call order.
     */
    private static int requestCounter = 0;

    private VolleyManager(Context context) {
        appContext = context;
        requestQueue = getRequestQueue();
    }

    public static void doStringRequest(final String url,
                                       Context context,
                                       final Response.Listener<String> listener,
                                       final Response.ErrorListener errorListener,
                                       final String callerTag) {

        Log.d(TAG, "doStringRequest " + url);
        // check if there is cached response
        String cachedResponse = getCachedResponse(context, url);
        if (cachedResponse != null && !cachedResponse.isEmpty()) {
            Log.d(TAG, "doStringRequest found response in cache " + cachedResponse);
            if (listener != null) {
                // On a cache hit the listener runs synchronously on the calling thread, before
                // doStringRequest returns.
                listener.onResponse(cachedResponse);
            }
            return;
        }

        // One Timer, with its own background thread, per request. Both wrapped listeners cancel
        // it, so the 8 s timeout cannot fire after Volley has answered.
        final Timer timer = new Timer();

        Response.Listener<String> timeoutListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse  " + response);
                if (listener != null) {
                    listener.onResponse(response);
                }
                timer.cancel();
            }
        };

        Response.ErrorListener timeoutErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse " + error);
                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
                timer.cancel();
            }
        };


        TimedStringRequest strReq = new TimedStringRequest(Request.Method.GET, url, timeoutListener, timeoutErrorListener, timer);

        int socketTimeout = 1500;
        // 1500 ms socket timeout, zero retries and a backoff multiplier of 1, so Volley makes a
        // single attempt.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, 1f);
        strReq.setRetryPolicy(policy);

        strReq.setSequence(requestCounter++);
        // The caller's tag lets the caller drop all its pending requests with
        // RequestQueue.cancelAll(tag).
        strReq.setTag(callerTag);

        strReq.enqueueWithTimeout(VolleyManager.getInstance(context).getRequestQueue(), timeoutErrorListener);
    }


    /**
     * StringRequest that records the HTTP status code and carries a Timer enforcing an overall 8 s
     * limit alongside Volley's socket timeout.
     */
    public static class TimedStringRequest extends StringRequest {
        int statusCode;

        Timer timer;

        public TimedStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener
                , Timer timer) {
            super(method, url, listener, errorListener);
            this.timer = timer;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            statusCode = response.statusCode;
            return super.parseNetworkResponse(response);
        }

        /**
         * Adds the request to the queue and starts the timer. If the task runs after 8000 ms, the
         * request is treated as timed out.
         */
        public void enqueueWithTimeout(RequestQueue queue,
                                       final Response.ErrorListener errorListener) {
            queue.add(this);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    /**
                     * if this runs before onSuccess, then send timeout failure, on the main
                     * thread where Volley delivers its results
                     */
                    if (errorListener != null) {
                        // The Timer thread is not the main thread, so the timeout error is posted
                        // to the main looper, where Volley also delivers its results.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                errorListener.onErrorResponse(new VolleyError("time out"));
                            }
                        });
                    }
                    // cancel() here stops this TimerTask. cancelAll then matches only this
                    // request, so Volley will not deliver a late result after the timeout error.
                    cancel();
                    queue.cancelAll(new RequestQueue.RequestFilter() {
                        @Override
                        public boolean apply(Request<?> request) {
                            return request.equals(TimedStringRequest.this);
                        }
                    });

                }
            }, 8000);
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> map = new HashMap<>();
            map.put("api-version", String.valueOf(786));
            map.put("api-package", "com.privolor.keyboard.theme.ghostanimatedkeyboard");

            return map;
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single instance. Contexts passed after
     * the first one are ignored.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    /**
     * Whole minutes only, by integer division: 0 ms to 3,599,999 ms gives 59, and 3,600,000 ms
     * gives 60.
     */
    public static long minutesBetween(long startTime, long endTime) {
        return ((endTime - startTime) / (1000 * 60));
    }

    /**
     * Returns the cached body decoded as UTF-8, or "" when there is no entry, the entry is
     * expired, or decoding fails.
     */
    public static String getCachedResponse(Context context, String url) {
        RequestQueue requestQueue = VolleyManager.getInstance(context).getRequestQueue();
        Cache cache = requestQueue.getCache();
        String response = "";
        Cache.Entry entry = cache.get(url);
        Calendar calendar = Calendar.getInstance();

        if (entry != null) {
            // Age is counted from the entry's serverDate, the server's Date header, against the
            // device clock. A 90-minute-old entry gives 90, which is at least 60, so it expires.
            long minutes = minutesBetween(entry.serverDate, calendar.getTimeInMillis());

            if (minutes >= 60) {
                // invalidate by key
                cache.invalidate(url, true);
                Log.d(TAG, "getCachedResponse() expired " + url);
                return "";
            }
            try {
                response = new String(entry.data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    /**
     * Builds the queue on first use: a DiskBasedCache in the app cache directory limited to 1024 *
     * 1024 bytes, and a HurlStack network. start() launches the queue's dispatcher threads.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            Cache cache = new DiskBasedCache(appContext.getApplicationContext().getCacheDir(), 1024 * 1024);
            Network network = new BasicNetwork(new HurlStack());
            requestQueue = new RequestQueue(cache, network);
            requestQueue.start();
        }
        return requestQueue;
    }


    /**
     * Request for a raw byte body. The bytes are returned as-is, with cache headers parsed from
     * the response so Volley can cache them, and are then handed to the listener.
     */
    public static class GiphyObjectRequest extends Request<byte[]> {

        private Response.Listener listener;


        protected GiphyObjectRequest() {
            super(Request.Method.GET, null, null);
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(byte[] bytes) {
            listener.onResponse(bytes);
        }

    }
}
