/*
 * Each of the four public methods names its form fields and passes them, in order, to post. post
 * builds a URL-encoded body, sends it as an HTTP POST and reads the whole reply as text. The
 * Context given to the constructor is not kept. Every call blocks on network I/O, which Android
 * refuses on the main thread.
 */
package com.bridaro.bdz;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Posts a page's HTML and the search values to the scraper and returns its reply text. The reply
 * is "ERROR" when the request fails, which the screens show as no trains.
 */
public class UtilsHandler {

    public UtilsHandler(Context context) {
    }

    public String getSiteStringFirewall(String url, String site) {
        return post(url, "site", site);
    }

    public String getSiteStringFullTableFirewall(String url, String city, String type, String site) {
        return post(url, "city", city, "type", type, "site", site);
    }

    public String getSiteStringFullNumberFirewall(String url, String number, String date, String site) {
        return post(url, "number", number, "date", date, "site", site);
    }

    public String getSiteStringFullFirewall(String url, String from, String to, String date, String site) {
        return post(url, "from", from, "to", to, "date", date, "site", site);
    }

    /**
     * Sends the name and value pairs as a form, UTF-8 encoded.
     */
    private String post(String url, String... pairs) {
        try {
            StringBuilder form = new StringBuilder();
            // pairs must alternate name and value, with an even count. Only the values are
            // encoded, so names must already be form-safe. Example: number, 2612, date, 24.12.2026
            // gives number=2612&date=24.12.2026.
            for (int i = 0; i < pairs.length; i += 2) {
                if (i > 0) form.append('&');
                form.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // body as one token. An empty body has no token, hence the empty-string fallback.
            Scanner reply = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
            String text = reply.hasNext() ? reply.next() : "";
            reply.close();
            conn.disconnect();
            return text;
        } catch (IOException e) {
            Log.d("scraper", "request failed", e);
            return "ERROR";
        }
    }
}
