/*
 * Builds and sends one HTTP request through URLWrapper and keeps its status code and body for
 * later reads. Callers set the URL, path and query params, headers, method, timeouts, post data
 * and multipart parts through setters. executeRequest then expands placeholders and appends query
 * params into apiURL, builds the wrapper, copies each setting into it, opens the connection
 * through a proxy chosen via DownloadManager and IntegrationDBUtil, and reads the body. Results
 * stay in httpStatusCode and responseText and are read through getResponseText, getResponseObject
 * or getResponseMap. clear() resets the request state and the results so the instance can be
 * reused.
 */
package com.me.dc.integration.core.rest;

import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.zoho.security.agent.MultipartFile;
import com.zoho.security.api.wrapper.URLWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestAPI {
    protected Logger restLogger = Logger.getLogger("RestAPILogger");
    private String apiURL = "";
    private boolean allowLanAccess = false;
    private HTTPMethod httpMethod = HTTPMethod.GET;
    /**
     * -1 means not set: setTimeoutInURLWrapper then leaves the wrapper's own timeout in place,
     * while any other value, including 0, is passed on.
     */
    private int connectTimeout = -1;
    private int readTimeout = -1;
    private Properties headers = new Properties();
    /**
     * Each key names a {key} placeholder in apiURL and its value replaces that placeholder when
     * the wrapper is built.
     */
    private Properties pathParams = new Properties();
    private Properties queryParams = new Properties();
    private String postData;
    /**
     * Maps a form field name to every file sent under that name, so one field can carry several
     * files.
     */
    private Map<String, List<File>> multipartFiles = new HashMap<String, List<File>>();
    private Map<String, String> multipartParams = new HashMap<String, String>();
    private URLWrapper urlWrapper;
    /**
     * Holds the last response code, or 0 after a failed request or clear().
     */
    private int httpStatusCode;
    private String responseText;

    /**
     * Stores the method, where null keeps the current one, then runs the request with all other
     * settings as they stand.
     */
    public int executeRequest(HTTPMethod httpMethod) {
        this.setRequestMethod(httpMethod);
        return this.executeRequest();
    }

    /**
     * The wrapper must be built first, because every following step writes into this.urlWrapper.
     * Any exception is logged with its cause. The method then returns 0, as after clear(), and the
     * response text is null.
     */
    public int executeRequest() {
        try {
            this.constructUrlWrapper(this.apiURL);
            this.setRequestMethodInWrapper(this.httpMethod);
            this.setTimeoutInURLWrapper(this.connectTimeout, this.readTimeout);
            this.setURLWrapperProps(this.urlWrapper);
            this.setHeadersInURLWrapper(this.headers);
            this.setPostDataInURLWrapper(this.postData);
            this.setMultipartParamsInURLWrapper(this.multipartParams);
            this.setMultipartFilesInURLWrapper(this.multipartFiles);
			DownloadManager.getInstance();
			// When DownloadManager.proxyType is 4 the proxy is looked up for this URL through
			// getScriptProxy; for any other value the general getProxy setting is used, and a null
			// result opens a direct connection.
			Proxy proxy = DownloadManager.proxyType == 4 ? IntegrationDBUtil.getScriptProxy(this.apiURL) : IntegrationDBUtil.getProxy();
            HttpURLConnection httpURLConnection;
            if (proxy != null) {
                httpURLConnection = this.urlWrapper.openURLConnection(proxy);
            } else {
                httpURLConnection = this.urlWrapper.openURLConnection();
            }
            // An error status such as 404 is returned here rather than thrown, so the body is
            // still read below.
            this.httpStatusCode = httpURLConnection.getResponseCode();
            this.responseText = this.getString(httpURLConnection);
        } catch (Exception ex) {
            this.restLogger.log(Level.SEVERE, "Exception occurred when executing API request", ex);
            this.httpStatusCode = 0;
            this.responseText = null;
        }
        return this.httpStatusCode;
    }

    protected void setPathParamsInApiUrl(Properties pathParams) {
        if ((pathParams != null) && (!pathParams.isEmpty())) {
            for (final Map.Entry pathParam : pathParams.entrySet()) {
                // Builds a regex that matches the literal text {key}; for example key id gives
                // \{id\}, so /users/{id} with id=42 becomes /users/42, and every occurrence is
                // replaced.
                String pathToken = String.format("\\{%s\\}", pathParam.getKey().toString());
                // The field itself is rewritten, so afterwards apiURL holds the expanded URL
                // without its placeholders.
                this.apiURL = this.apiURL.replaceAll(pathToken, pathParam.getValue().toString());
            }
        }
    }

    protected void setQueryParamsInApiUrl(Properties queryParams) {
        try {
            StringBuilder urlParamStr = new StringBuilder();

            if ((queryParams != null) && (!queryParams.isEmpty())) {
                for (final Map.Entry param : queryParams.entrySet()) {
                    // Only the value is URL-encoded as UTF-8, with spaces turned into +; the key
                    // is written as given, and pairs follow the Properties hash order, not
                    // insertion order.
                    urlParamStr.append(param.getKey()).append("=").append(URLEncoder.encode(param.getValue().toString(), "UTF-8")).append("&");
                }
                // Reached only when at least one pair was appended, so the builder is never empty
                // here.
                urlParamStr.deleteCharAt(urlParamStr.length() - 1); // pop the last &
                // Example: /items?a=1 with q set to x y becomes /items?a=1&q=x+y; without an
                // existing ? it becomes /items?q=x+y.
                this.apiURL += this.apiURL.contains("?") ? ("&" + urlParamStr) : ("?" + urlParamStr);
            }
        } catch (Exception ex) {
            this.restLogger.log(Level.SEVERE, "Error appending params to URL", ex);
        }
    }

    protected void setRequestMethodInWrapper(HTTPMethod httpMethod) {
        if (httpMethod != null) {
            this.urlWrapper.setRequestMethod(httpMethod.name());
        }
    }

    protected void setURLWrapperProps(URLWrapper urlWrapper) {
        // Redirects are not followed, so a 3xx status reaches executeRequest unchanged.
        urlWrapper.setInstanceFollowRedirects(false);
        urlWrapper.setUseCaches(false);
        // Sends a request header named charset; it does not change the Content-Type header.
        urlWrapper.setRequestProperty("charset", "UTF-8");
    }

    protected void setTimeoutInURLWrapper(int connectTimeout, int readTimeout) {
        if (connectTimeout != -1) {
            this.urlWrapper.setConnectTimeout(connectTimeout);
        }
        if (readTimeout != -1) {
            this.urlWrapper.setReadTimeout(readTimeout);
        }
    }

    protected void setMultipartFilesInURLWrapper(Map<String, List<File>> multipartFiles) {
        if ((multipartFiles != null) && (!multipartFiles.isEmpty())) {
            List<MultipartFile> multipartFileList = new ArrayList<MultipartFile>();
            for (final Map.Entry<String, List<File>> fileEntry : this.multipartFiles.entrySet()) {
                String fileKeyName = fileEntry.getKey();
                for (File file : fileEntry.getValue()) {
                    // Guessed from the file name extension and null when the extension is unknown.
                    String contentType = URLConnection.guessContentTypeFromName(file.getName());
                    multipartFileList.add(new MultipartFile(fileKeyName, file, contentType));
                }
            }
            this.urlWrapper.setMultipartFiles(multipartFileList);
        }
    }

    protected void setMultipartParamsInURLWrapper(Map<String, String> multipartParams) {
        if ((multipartParams != null) && (!multipartParams.isEmpty())) {
            this.urlWrapper.setMultipartParams(multipartParams);
        }
    }

    public void setApiURL(String apiURL) {
        this.apiURL = apiURL;
    }

    public void setAllowLanAccess(boolean allowLanAccess) {
        this.allowLanAccess = allowLanAccess;
    }
    
    /**
     * Null is ignored so the field never becomes null; the object given is stored itself, so
     * clear() later empties the caller's Properties too.
     */
    public void setPathParams(Properties pathParams) {
        if (pathParams != null) {
            this.pathParams = pathParams;
        }
    }

    public void setQueryParams(Properties queryParams) {
        if (queryParams != null) {
            this.queryParams = queryParams;
        }
    }

    protected void setHeadersInURLWrapper(Properties headers) {
        if ((headers != null) && (!headers.isEmpty())) {
            for (final Map.Entry header : headers.entrySet()) {
                String headerName = (String) header.getKey();
                this.urlWrapper.setRequestProperty(headerName, headers.getProperty(headerName));
            }
        }
    }

    protected void setPostDataInURLWrapper(String postData) {
        // Null or empty post data leaves the wrapper without a body.
        if ((postData != null) && (!postData.isEmpty())) {
            this.urlWrapper.setPostData(postData);
        }
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public void setHeaders(Properties headers) {
        if (headers != null) {
            this.headers = headers;
        }
    }

    @Deprecated
    public void setRequestMethod(HTTPMethod httpMethod) {
        if (httpMethod != null) {
            this.httpMethod = httpMethod;
        }
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setMultipartParams(Map<String, String> multipartParams) {
        if (multipartParams != null) {
            this.multipartParams = multipartParams;
        }
    }

    public void setMultipartFilesList(Map<String, List<File>> multipartFiles) {
        if (multipartFiles != null) {
            this.multipartFiles = multipartFiles;
        }
    }

    public void setMultipartFiles(Map<String, File> multipartFiles) {
        Map<String, List<File>> multipartFilesMap = new HashMap<String, List<File>>();
        // Wraps each single file in a one-element list so both setters fill the same per-field
        // map, replacing any earlier files map as a whole.
        for (final Map.Entry<String, File> multipartFile : multipartFiles.entrySet()) {
            List list = new ArrayList();
            list.add(multipartFile.getValue());
            multipartFilesMap.put(multipartFile.getKey(), list);
        }
        this.multipartFiles = multipartFilesMap;
    }

    private String getString(HttpURLConnection httpURLConnection) {
        InputStream responseStream = null;
        StringBuilder response = new StringBuilder();
        try {
            // The error stream is tried first, so when the server answered with an error status
            // and a body, that body becomes responseText; otherwise the normal input stream is
            // read.
            responseStream = httpURLConnection.getErrorStream();
            if (responseStream == null) {
                responseStream = httpURLConnection.getInputStream();
            }
            // No charset is given, so bytes are decoded with the platform default charset.
            BufferedReader br = new BufferedReader(new InputStreamReader(responseStream));
            String line;
            while ((line = br.readLine()) != null) {
                // Every line, the last one included, ends with a single newline, so CRLF endings
                // come back as plain newlines.
                response.append(line + "\n");
            }
        } catch (Exception ex) {
            this.restLogger.log(Level.SEVERE, "Exception when reading input stream", ex);
        } finally {
            try {
                responseStream.close();
            } catch (Exception ex) {
                this.restLogger.log(Level.WARNING, "Exception when closing input stream", ex);
            }
        }
        return response.toString();
    }

    public Object getResponseObject() {
        try {
            // Only the first character is checked, so leading whitespace or any other start
            // returns the raw text, and a null text returns null.
            if (this.responseText != null) {
                if (this.responseText.startsWith("[")) {
                    return new JSONArray(this.responseText);
                } else if (this.responseText.startsWith("{")) {
                    return new JSONObject(this.responseText);
                }
            }
        } catch (Exception e) {
            this.restLogger.log(Level.SEVERE, "Error in getting response object", e);
            return null;
        }
        return this.responseText;
    }

    public JSONObject getResponseMap() {
        JSONObject responseMap = new JSONObject();
        responseMap.put("statusCode", this.getHttpStatusCode());
        // With org.json a null value removes the key, so after a failed request only statusCode is
        // present.
        responseMap.put("responseObject", this.getResponseObject());
        return responseMap;
    }

    /**
     * Use this if the apiURL is needed to access the url wrapper methods like method chaining.
     * To use the method chaining, clear() needs to be called manually
     * All the necessary properties should be already set
     */
    public URLWrapper getUrlWrapper(String apiURL) {
        this.constructUrlWrapper(apiURL);
        return urlWrapper;
    }

    private void constructUrlWrapper(String apiURL) {
        // The argument is used only when no URL was set; otherwise the stored apiURL wins.
        if (this.apiURL == null || this.apiURL.isEmpty()) {
            setApiURL(apiURL);
        }
        // Both steps rewrite this.apiURL in place, so the wrapper is built from the fully expanded
        // URL.
        this.setPathParamsInApiUrl(this.pathParams);
        this.setQueryParamsInApiUrl(this.queryParams);
        this.urlWrapper = new URLWrapper(this.apiURL, this.allowLanAccess);
    }

    public String getResponseText() {
        return this.responseText;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * Timeouts, post data and allowLanAccess are kept while everything else resets; collections
     * handed in through setters are emptied in place, except the map built by setMultipartFiles.
     */
    public void clear() {
        this.headers.clear();
        this.queryParams.clear();
        this.pathParams.clear();
        this.multipartFiles.clear();
        this.multipartParams.clear();
        this.apiURL = "";
        this.httpMethod = HTTPMethod.GET;
        this.httpStatusCode = 0;
        this.responseText = null;
    }
}
