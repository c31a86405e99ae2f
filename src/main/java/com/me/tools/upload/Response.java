package com.me.tools.upload;

/**
 * The tracking service's answer to one upload of usage data: the HTTP status and the answer's text.
 */
public class Response {

    private final int statusCode;
    private final String responseBody;

    public Response(int statusCode, String responseBody) {
        this.statusCode = statusCode;
        this.responseBody = responseBody;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    /** Whether the service took the data (a 2xx status). */
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }
}
