package com.me.mdm.server.integration.request;

import com.adventnet.sym.server.mdm.MDMProxy;
import com.adventnet.sym.server.mdm.util.MDMStringUtils;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

/**
 * Established to invoke the Integration servlet code given the various parameter's of the Http Request which it needs.
 *
 */
public class MDMMTDHttpRequester {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private MDMMTDHttpRequester(){}

    private static final Logger LOGGER = Logger.getLogger("MTDLogger");

    /**
     * Method used to make actual call to the MTD Integration Servlet
     * @param redirectPath Path to redirect
     * @param queryParams Params required for redirection
     * @param httpMethod Http Method (GET/ POST) etc
     * @param messageBody content which forms the body of http request
     * @param headerMap Headers to be added for httpRequest
     * @return Input stream object if there is a valid response from the servlet
     */
    public static InputStream makeHttpRequest(final String redirectPath, final String queryParams, final String httpMethod, final byte[] messageBody, final Map headerMap){
        // Only paths under /api/mdm/mtd/ are forwarded. Any other path throws before a client is
        // built. A null path throws outside the try and reaches the caller.
        if(!redirectPath.startsWith("/api/mdm/mtd/")){
            throw new IllegalArgumentException();
        }

        try(CloseableHttpClient httpClient = constructHttpClient()){
            // queryParams is appended verbatim after "?". A null value becomes the text "null",
            // and an empty value leaves a trailing "?".
            String redirectUrl = MDMApiFactoryProvider.getIosScepEnrollmentAPI().getServerURL() + redirectPath + "?" + queryParams;
            HttpRequestBase httpRequest = constructHttpRequest(redirectUrl, httpMethod, messageBody, headerMap);

            byte[] responseObject = makeHttpRequestToServlet(httpClient, httpRequest);
            // Callers get null for a non-200 status, an empty body or any exception, and must
            // handle it.
            if(responseObject != null && responseObject.length > 0){
                return new ByteArrayInputStream(responseObject);
            }
        }catch (Exception e){
            // Failures are logged and swallowed, so the caller only sees the null return.
            LOGGER.log(Level.INFO, "MDMMTDHttpRequester: Exception thrown in Http request handling: ", e);
        }

        return null;
    }

    /**
     * Server method to make actual request to the Servlet
     * @param httpClient CloseableHttpClient built to make the request
     * @param httpRequest Request object with header's and request body
     * @return Response of request
     * @throws IOException
     */
    private static byte[] makeHttpRequestToServlet(final CloseableHttpClient httpClient, final HttpRequestBase httpRequest) throws IOException{
        // The response is closed by try-with-resources. The body is read even for non-200 statuses
        // so it can be logged.
        try(CloseableHttpResponse response = httpClient.execute(httpRequest)){
            final int responseStatusCode = response.getStatusLine().getStatusCode();
            // Response body from the Servlet
            final byte[] responseData = IOUtils.toByteArray(response.getEntity().getContent());
            // The body is decoded with the platform default charset for logging only. The returned
            // bytes are untouched.
            LOGGER.log(Level.INFO, "MDMMTDHttpRequester: Response returned from actual Integration Servlet code : {0} and response Object :{1}", new Object[]{responseStatusCode, new String(responseData)});

            if (responseStatusCode == HttpStatus.SC_OK) {
                return responseData;
            }
        }
        // A non-200 status yields an empty array, which makeHttpRequest turns into null.
        return new byte[0];
    }

    /**
     * Builds Http Requester to consume Integration Servlet functionality.
     * SSL, Proxy if enabled and basic-auth if required are embedded as part of building the actual client.
     * @return HttpClient Built
     * @throws Exception
     */
    private static CloseableHttpClient constructHttpClient() throws Exception {
        // Connect and socket timeouts are 5000 ms each, so a stalled server fails that phase after
        // about five seconds.
        final RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(5000).build();
        final HttpClientBuilder httpClientBuilder = HttpClients.custom().setDefaultRequestConfig(requestConfig);
        embedSslContextToHttpClient(httpClientBuilder);
        embedProxyToHttpClient(httpClientBuilder);

        return httpClientBuilder.build();
    }

    /**
     * Creates a new request objects and adds headers and constructed content body to that request.
     *
     * @param redirectUrl Url to be called
     * @param httpMethod Http Method (GET/POST)
     * @param messageBody Http content body
     * @param headerMap Headers to be added
     * @return Actual http request request constructed from params
     */
    private static HttpRequestBase constructHttpRequest(final String redirectUrl, final String httpMethod, final byte[] messageBody, final Map<String, String> headerMap){
        // Any method other than exactly "GET" becomes a POST. A body is attached only for "POST",
        // so a value like "PUT" is sent as a POST with no body.
        HttpRequestBase request =  httpMethod.equals("GET") ? new HttpGet(redirectUrl) : new HttpPost(redirectUrl);

        // A null header map is allowed. setHeader replaces any earlier header of the same name.
        if(headerMap != null) {
            for (Map.Entry<String, String> header : headerMap.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }

        if(httpMethod.equals("POST") && messageBody != null){
            final HttpEntity entity = new ByteArrayEntity(messageBody);
            ((HttpPost) request).setEntity(entity);
        }
        return request;
    }

    /**
     * The proxy is looked up for the server URL itself. When a proxy exists, a credentials
     * provider is installed even if it stays empty.
     */
    private static void embedProxyToHttpClient(final HttpClientBuilder httpClientBuilder) throws Exception {
        final String redirectUrl = MDMApiFactoryProvider.getIosScepEnrollmentAPI().getServerURL();
        final MDMProxy mdmProxy = MDMApiFactoryProvider.getIosScepEnrollmentAPI().getProxy(redirectUrl);
        if(mdmProxy != null) {
            LOGGER.log(Level.INFO, "MDMMTDHttpRequester: Proxy configured for the setup: {0} | {1} | Username Present: {2}", new Object[]{mdmProxy.getProxyServerHost(), mdmProxy.getProxyServerPort(), !MDMStringUtils.isEmpty(mdmProxy.getProxyUsername())});
            HttpHost proxyHost = new HttpHost(mdmProxy.getProxyServerHost(), mdmProxy.getProxyServerPort());
            httpClientBuilder.setProxy(proxyHost);
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            addProxyCredentialsForRequest(credentialsProvider, mdmProxy);
            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }
    }

    private static void addProxyCredentialsForRequest(final CredentialsProvider credentialsProvider, final MDMProxy mdmProxy){
        // Only the username is checked. The password is passed as returned and may be null.
        if (mdmProxy.getProxyUsername() != null) {
            final AuthScope proxyScope = new AuthScope(mdmProxy.getProxyServerHost(), mdmProxy.getProxyServerPort());
            final Credentials proxyUsernamePasswordCredentials = new UsernamePasswordCredentials(mdmProxy.getProxyUsername(), mdmProxy.getProxyPassword());
            credentialsProvider.setCredentials(proxyScope, proxyUsernamePasswordCredentials);
        }
    }

    private static void embedSslContextToHttpClient(final HttpClientBuilder httpClientBuilder){
        final SSLContext sslContext = MDMApiFactoryProvider.getIosScepEnrollmentAPI().getSSLContext();
        // With no context, the builder keeps its default SSL setup.
        if(sslContext != null){
            httpClientBuilder.setSSLContext(sslContext);
        }
    }
}
