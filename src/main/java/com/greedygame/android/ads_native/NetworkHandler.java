package com.greedygame.android.ads_native;

import android.app.Activity;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * HTTP calls to the ad server.
 */
public class NetworkHandler {
    private static final CloseableHttpClient client = HttpClients.createDefault();

    public NetworkHandler(Activity activity) {
    }

    /**
     * The answer comes with its body read, and the connection is back in the pool, whether or
     * not the caller reads the body.
     */
    public HttpResponse get(String url) throws IOException {
        CloseableHttpResponse response = client.execute(new HttpGet(url));
        try {
            if (response.getEntity() != null) {
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
        } finally {
            response.close();
        }
        return response;
    }
}
