package com.dortatec.httpdns;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Resolves host names through an HTTPDNS service ({@code GET <service>/resolve?host=NAME}, answered with
 * {@code {"ips": [...], "ttl": seconds}}) and keeps each answer for its TTL.
 * An IP marked failed is left out of its host's answers for a while.
 */
public class HttpDnsResolver {

    private static final String TAG = "HttpDnsResolver";

    // How long an IP marked failed is left out of its host's answers
    private static final long FAILED_IP_MILLIS = 60000;
    private static final int TIMEOUT = 5000;

    /** Base URL of the HTTPDNS service, set from the app's settings when it starts */
    static volatile String serviceUrl;

    private static final Map<String, Answer> answers = new HashMap<>();
    private static final Map<String, Long> failedUntil = new HashMap<>();

    private static class Answer {
        final List<String> ips;
        final long expiresAt;

        Answer(List<String> ips, long expiresAt) {
            this.ips = ips;
            this.expiresAt = expiresAt;
        }
    }

    public static boolean isIpAddress(String host) {
        return host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.contains(":");
    }

    /**
     * The host's IPv4 addresses, from the kept answer or else from the service, less those marked failed;
     * empty when there are none.
     */
    public static synchronized List<String> resolveAll(String host) {
        long now = System.currentTimeMillis();
        Answer answer = answers.get(host);
        if (answer == null || answer.expiresAt <= now) {
            answer = query(host, now);
            if (answer == null) {
                return new ArrayList<>();
            }
            answers.put(host, answer);
        }
        List<String> ips = new ArrayList<>();
        for (String ip : answer.ips) {
            Long until = failedUntil.get(host + "/" + ip);
            if (until == null || until <= now) {
                ips.add(ip);
            }
        }
        return ips;
    }

    /** The first usable IP of the host, or null */
    public static String resolve(String host) {
        List<String> ips = resolveAll(host);
        return ips.isEmpty() ? null : ips.get(0);
    }

    public static synchronized void markFailed(String host, String ip, String reason) {
        Log.w(TAG, "IP " + ip + " of " + host + " failed: " + reason);
        failedUntil.put(host + "/" + ip, System.currentTimeMillis() + FAILED_IP_MILLIS);
    }

    private static Answer query(String host, long now) {
        try {
            URL url = new URL(serviceUrl + "/resolve?host=" + URLEncoder.encode(host, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            }
            JSONObject json = new JSONObject(body);
            JSONArray array = json.getJSONArray("ips");
            List<String> ips = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                ips.add(array.getString(i));
            }
            return new Answer(ips, now + json.getLong("ttl") * 1000);
        } catch (Exception e) {
            Log.w(TAG, "HTTPDNS query failed for " + host + ": " + e.getMessage());
            return null;
        }
    }
}
