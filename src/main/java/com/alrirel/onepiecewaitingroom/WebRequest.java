/*
 * Checks whether a web page contains a given chapter number. The text searched for is searchBegin,
 * currentNr and searchEnd joined with no separator, so callers add any spacing themselves.
 * setCurrentNr moves the search to another chapter while the same request and client are reused.
 * perform blocks on the network.
 */
package com.alrirel.onepiecewaitingroom;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebRequest {
    private OkHttpClient client = new OkHttpClient();
    private Request request;
    private final String searchBegin;
    private final String searchEnd;
    private final String name;
    private int currentNr;

    public WebRequest(String name, String url, String searchBegin, String searchEnd, int currentNr) {
        this.name = name;
        this.searchBegin = searchBegin;
        this.searchEnd = searchEnd;
        this.currentNr = currentNr;
        this.request = new Request.Builder().url(url).build();
    }

    public boolean perform() {
        boolean contains;
        try {
            Response response = client.newCall(request).execute();
            String responseStr = response.body().string();
            // With begin "Chapter ", number 901 and end "<", this looks for "Chapter 901<".
            contains = responseStr.contains(searchBegin + currentNr + searchEnd);
        } catch (IOException | NullPointerException e) {
            contains = false;
        }

        return contains;
    }

    public String getName() {return name;}

    public void setCurrentNr(int currentNr) {
        this.currentNr = currentNr;
    }
}
