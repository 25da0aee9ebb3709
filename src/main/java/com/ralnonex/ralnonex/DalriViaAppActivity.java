/*
 * Runs one HTTP GET off the main thread and reports to the handler on the main thread:
 * doInBackground yields the body text or null, and onPostExecute turns null into taskFailed and
 * anything else into taskSuccessful.
 */
package com.ralnonex.ralnonex;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The app's HTTP task. Its parameter list names the request, then its arguments:
 * ["get_srt", url] fetches a subtitle file. The handler gets the body, or taskFailed.
 */
public class DalriViaAppActivity extends AsyncTask<ArrayList<String>, Void, String> {
    private static final String TAG = "DalriViaAppActivity";

    public interface HttpTaskHandler {
        void taskSuccessful(String result);
        void taskFailed();
    }

    Context context;
    private HttpTaskHandler taskHandler;

    public DalriViaAppActivity(Context context) {
        this.context = context;
    }

    public void setTaskHandler(HttpTaskHandler taskHandler) {
        this.taskHandler = taskHandler;
    }

    @Override
    protected String doInBackground(ArrayList<String>... params) {
        ArrayList<String> request = params[0];
        // Needs at least the request name and the URL; any other request name is logged and ends
        // as a failure.
        if (request.size() < 2 || !"get_srt".equals(request.get(0))) {
            Log.i(TAG, "unknown request " + request);
            return null;
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(request.get(1)).openConnection();
            // Both timeouts are 15 seconds, so a stalled server ends as a failure instead of
            // holding the task open.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any final status but 200 yields null and so taskFailed.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies the body in chunks of up to 4096 bytes until read returns -1 at the end of
            // the stream.
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Decoded as UTF-8; an empty body gives "" rather than null, which still counts as
            // success.
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.i(TAG, "request failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // With no handler set, the result is dropped.
        if (taskHandler == null) {
            return;
        }
        if (result == null) {
            taskHandler.taskFailed();
        } else {
            taskHandler.taskSuccessful(result);
        }
    }
}
