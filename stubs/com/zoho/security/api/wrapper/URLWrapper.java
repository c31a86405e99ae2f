// Stand-in for the maker's platform security library: an outgoing HTTP(S) request, handed on to the JDK's
// HttpURLConnection: settings are collected, then openURLConnection connects and sends the body.
package com.zoho.security.api.wrapper;

import com.zoho.security.agent.MultipartFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class URLWrapper {

    private final String url;
    private String requestMethod;
    private Integer connectTimeout;
    private Integer readTimeout;
    private Boolean doInput;
    private Boolean doOutput;
    private Boolean useCaches;
    private Boolean followRedirects;
    private final Map<String, String> requestProperties = new LinkedHashMap<>();
    private final Map<String, String> addedProperties = new LinkedHashMap<>();
    private byte[] postData;
    private List<MultipartFile> multipartFiles;
    private Map<String, String> multipartParams;

    public URLWrapper(String url) throws MalformedURLException {
        this(url, false);
    }

    /** The flag of the original (the URL is already encoded) changes nothing here; a malformed URL is refused unchecked. */
    public URLWrapper(String url, boolean encoded) {
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
    }

    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }

    public void setDoInput(boolean doInput) {
        this.doInput = doInput;
    }

    public void setDoOutput(boolean doOutput) {
        this.doOutput = doOutput;
    }

    public void setUseCaches(boolean useCaches) {
        this.useCaches = useCaches;
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
    }

    public void setRequestProperty(String key, String value) {
        requestProperties.put(key, value);
    }

    public void addRequestProperty(String key, String value) {
        addedProperties.put(key, value);
    }

    public void setPostData(String postData) {
        this.postData = postData.getBytes(StandardCharsets.UTF_8);
    }

    public void setPostData(byte[] postData) {
        this.postData = postData;
    }

    public void setMultipartFiles(List<MultipartFile> multipartFiles) {
        this.multipartFiles = multipartFiles;
    }

    public void setMultipartParams(Map<String, String> multipartParams) {
        this.multipartParams = multipartParams;
    }

    public HttpURLConnection openURLConnection() throws IOException {
        return openURLConnection(null);
    }

    /** Connects (through the proxy when one is given) and writes the body, if any. */
    public HttpURLConnection openURLConnection(Proxy proxy) throws IOException {
        URL target = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) (proxy == null ? target.openConnection() : target.openConnection(proxy));
        if (requestMethod != null) {
            conn.setRequestMethod(requestMethod);
        }
        if (connectTimeout != null) {
            conn.setConnectTimeout(connectTimeout);
        }
        if (readTimeout != null) {
            conn.setReadTimeout(readTimeout);
        }
        if (doInput != null) {
            conn.setDoInput(doInput);
        }
        if (useCaches != null) {
            conn.setUseCaches(useCaches);
        }
        if (followRedirects != null) {
            conn.setInstanceFollowRedirects(followRedirects);
        }
        requestProperties.forEach(conn::setRequestProperty);
        addedProperties.forEach(conn::addRequestProperty);
        byte[] body = postData;
        if (multipartFiles != null || multipartParams != null) {
            String boundary = UUID.randomUUID().toString();
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            body = multipartBody(boundary);
        }
        if (body != null) {
            conn.setDoOutput(true);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
        } else if (doOutput != null) {
            conn.setDoOutput(doOutput);
        }
        return conn;
    }

    private byte[] multipartBody(String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (multipartParams != null) {
            for (Map.Entry<String, String> param : multipartParams.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n"
                        + param.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }
        if (multipartFiles != null) {
            for (MultipartFile file : multipartFiles) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getFieldName() + "\"; filename=\""
                        + file.getFile().getName() + "\"\r\nContent-Type: " + file.getContentType() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(Files.readAllBytes(file.getFile().toPath()));
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }
}
