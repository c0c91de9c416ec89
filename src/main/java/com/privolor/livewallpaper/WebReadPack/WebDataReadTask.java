package com.privolor.livewallpaper.WebReadPack;

import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.privolor.livewallpaper.util.WebConstants;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 *
 * This task is for reading URL data into a Simple String, such as JSON data thru a get service for example
 *
 *
 */

public class WebDataReadTask extends AsyncTask<String, Void, String> implements WebConstants {

    /**
     * This string differs from "CacheMemDiskNet.EVENT_DELAYED_READ", which
     * ReadTopNewJson.callbackFxn checks for. ReadTopNewJson therefore ignores this event.
     */
    public static final String EVENT_DELAYED_READ = "WebDataReadTask.EVENT_DELAYED_READ";
    public String TAG = "WEB";

    protected String webURL = "";
    protected int responseCode = -1;
    protected int operationID = -1;


    /**
     * A weak reference, so the pending task does not keep the receiver alive. If the receiver has
     * been collected, the result is dropped.
     */
    protected WeakReference<Callback> callbackObject = null;
    protected Object webReturnResult = null;
    protected HttpsURLConnection webConnection = null;
    protected InputStream webInStream = null;
    protected boolean connectionCanceled = false;

    public WebDataReadTask(Callback passedInObject, int operationID) {
        super();
        callbackObject = new WeakReference<Callback>(passedInObject);
        this.operationID = operationID;
    }

    /**
     * This can be called from another thread to unblock the worker. The stream's reset() may
     * throw, and if it does, close() is skipped; the exception is only logged.
     */
    protected void cancelRead() {
        // call from MAIN or other threads to stop blocking connect or read inputstream activity

        connectionCanceled = true; //set as canceled

        //close and disable the open connection in several ways
        if (webConnection != null) {
            webConnection.disconnect();
            Log.d(TAG, "connection = canceled");
        } else {
            Log.d(TAG, "connection = null");
        }
        if (webInStream != null) {
            try {
                webInStream.reset();
                webInStream.close();
            } catch (Exception e) {
                Log.d(TAG, "CLOSE INPUTSTREAM EXCEPTION: " + e.getMessage());
                Log.d(TAG, " " + e.getCause());
                Log.d(TAG, " " + e.getStackTrace());
                Log.d(TAG, " " + e.toString());
            }
        } else
            Log.d(TAG, "stream = null");
    }

    /**
     * Throwing here moves mainTask into its catch block. That means handleInStream(null) runs and
     * the task returns "".
     */
    protected void checkCanceled() {
        // call cancelRead and throw an exception to stop background thread when canceled is seen to be true.

        if (connectionCanceled == true) {
            cancelRead();
            throw new IllegalStateException();
        }
    }

    protected String getURL() {
        return webURL;
    }

    /**
     * The base version ignores the stream. Subclasses read it, and they get null on any failure.
     */
    protected String handleInStream(InputStream passedStream) {
        // override this method to handle the read of a stream of data
        // if exception or web dead, sending a null in stream.

        return "";
    }

    /**
     * A cancel check follows every blocking step. The finally block clears the connection, the
     * stream and the cancel flag, so the task is left ready to run again.
     */
    protected String mainTask() {
        // worker method to do the  full doInBackground version of work

        try {

            URL url = new URL(webURL);
            Log.d(TAG, "DATA A");
            webConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            // The timeouts are short: 3000 ms to connect and 2000 ms per read. A slow server
            // therefore ends in the error path.
            webConnection.setReadTimeout(2000); // milliseconds
            webConnection.setConnectTimeout(3000); // milliseconds
            webConnection.setRequestMethod("GET");
            webConnection.setDoInput(true);
            checkCanceled();

            //open connnection
            webConnection.connect();
            checkCanceled();

            responseCode = webConnection.getResponseCode();
            checkCanceled();

            // now read data
            webInStream = new BufferedInputStream(webConnection.getInputStream());
            checkCanceled();

            // handleInStream might move this out to UI thread or not, processing might or might not be Ok, decoded image e.g.
            String finalResult = handleInStream(webInStream);

            checkCanceled();

            return finalResult;

        } catch (Exception e) {
            Log.d(TAG, "EXCEPTION: " + e.getMessage());
            Log.d(TAG, " " + e.getCause());
            Log.d(TAG, " " + e.getStackTrace());
            Log.d(TAG, " " + e.toString());

            if (responseCode == 404) {
                Log.d(TAG, " 404 - no page / json / image ...");
            } else if (responseCode == 500) {
                Log.d(TAG, " 500 - server error ...");
            } else {
                // Any code other than 404 and 500 is logged as a timeout, including -1 when no
                // response was read.
                Log.d(TAG, " READ TIMEOUT - MAKE SURE RECEIVER KNOWS THIS ");
            }
            handleInStream(null); // assume error
        } finally {
            // guarantee we clear for later reuse
            webConnection = null;
            webInStream = null;
            connectionCanceled = false;
        }
        return "";
    }

    @Override
    protected String doInBackground(String... urls) {
        // Only the first URL is used. Passing no arguments throws.
        webURL = urls[0];
        return mainTask();
    }

    @Override
    protected void onPostExecute(String inData) {

        // The value returned from doInBackground is ignored. The callback receives
        // webReturnResult, which subclasses must set, followed by the operation id, the URL and
        // this task.
        Log.d(TAG, " POST POST POST POST POST POST POST POST POST POST POST POST POST POST POST POST POST POST POST POST");
        if (callbackObject != null) {
            Callback obj = callbackObject.get();
            if (obj != null) {
                Object[] parameters = new Object[4];
                int i = 0;
                parameters[i++] = webReturnResult;
                parameters[i++] = operationID;
                parameters[i++] = getURL();
                parameters[i++] = WebDataReadTask.this;
                obj.callbackFxn(EVENT_DELAYED_READ, parameters); // depending on service, might go to UI thread possibly
            }
        }

        // clear in use stuff
        webReturnResult = null;
        // The result and the callback reference are dropped after a single delivery.
        callbackObject = null;
    }


}
