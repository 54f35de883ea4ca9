/*
 * Fetches a web page off the main thread, finds the first match of a caller-supplied regex, parses
 * its group 1 as an integer and reports that number plus one to a listener on the main thread.
 * execute takes the URL as params[0] and the pattern as params[1]. Any failure or a missing match
 * yields 0, which is passed on as onError.
 */
package com.alrirel.onepiecewaitingroom.NetworkTask;

import android.os.AsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoadCurrentChapter extends AsyncTask<String, Void, Integer> {
    private Listener mListener;

    public LoadCurrentChapter(Listener listener) {
        mListener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {
        Request request = new Request.Builder().url(params[0]).build();
        Integer currentChapter;
        try {
            Response response = new OkHttpClient().newCall(request).execute();
            String responseStr = response.body().string();

            Pattern r = Pattern.compile(params[1]);
            Matcher m = r.matcher(responseStr);
            if(m.find()){
                String match = m.group(1);
                currentChapter = Integer.parseInt(match);
            } else {
                currentChapter = 0;
            }
        } catch(Exception e) {
            currentChapter = 0;
        }

        return currentChapter;
    }

    @Override
    protected void onPostExecute(Integer response) {
        // Zero is the failure value, so a matched 0 is also an error; a matched 900 arrives as
        // onLoaded(901).
        if(response != 0) {
            mListener.onLoaded(response + 1);
        } else  {
            mListener.onError();
        }
    }

    public interface Listener {
        void onLoaded(int chapter);
        void onError();
    }
}
