/*
 * Checks the request's URL scheme, then builds a new java.net.http client and request from the
 * DMHttpRequest fields, sends it synchronously and copies the status, body and headers into a
 * DMHttpResponse. No state is kept between calls, and every failure, from a refused scheme to a
 * network error, reaches the caller as an exception.
 */
package com.me.devicemanagement.framework.server.httpclient;

import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/**
 * Sends DMHttpRequests. Redirects are not followed. A URL that is not https is refused unless the
 * request is marked internalTrueUrl (then http is allowed too); other schemes are always refused.
 */
public class DMHttpClient {

    public DMHttpResponse execute(DMHttpRequest request) throws Exception {
        if (request == null || request.url == null) {
            throw new IllegalArgumentException("No URL to request");
        }
        URI uri = URI.create(request.url.trim());
        // A URL without a scheme, such as a relative path, gives an empty scheme and is refused;
        // lower-casing lets HTTPS pass as https.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (!scheme.equals("https") && !(request.internalTrueUrl && scheme.equals("http"))) {
            // Only the scheme and host go into the message, not the path or query.
            throw new IllegalArgumentException("Refusing to request " + scheme + " URL " + uri.getHost());
        }
        // The one timeoutMillis bounds both connecting and the whole exchange; zero or a negative
        // value makes these builders throw IllegalArgumentException.
        HttpClient.Builder clientBuilder = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(request.timeoutMillis))
                .followRedirects(HttpClient.Redirect.NEVER);
        clientBuilder.proxy(request.useProxy ? ProxySelector.getDefault() : HttpClient.Builder.NO_PROXY);
        HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(Duration.ofMillis(request.timeoutMillis));
        if (request.headers != null) {
            Iterator<String> names = request.headers.keys();
            while (names.hasNext()) {
                String name = names.next();
                builder.header(name, String.valueOf(request.headers.get(name)));
            }
        }
        // The method is trimmed and upper-cased, so " post " is sent as POST.
        String method = request.method == null ? "GET" : request.method.trim().toUpperCase();
        HttpRequest.BodyPublisher body = request.data == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(request.data);
        builder.method(method, body);
        // A 3xx status comes back as it is, since redirects are off, and no status code throws;
        // only a failed send does.
        HttpResponse<byte[]> response = clientBuilder.build().send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
        DMHttpResponse result = new DMHttpResponse();
        result.status = response.statusCode();
        result.responseBody = response.body();
        // The body is decoded as UTF-8 whatever charset the response names.
        result.responseBodyAsString = response.body() == null ? null : new String(response.body(), StandardCharsets.UTF_8);
        JSONObject headers = new JSONObject();
        for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
            headers.put(header.getKey(), String.join(", ", header.getValue()));
        }
        result.responseHeaders = headers;
        return result;
    }
}
