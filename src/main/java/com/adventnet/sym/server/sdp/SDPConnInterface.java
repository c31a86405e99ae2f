/*
 * Declares two ways to open SDP connections: from a URI and method, or from a URL with caching,
 * input, output and request-method flags.
 */
package com.adventnet.sym.server.sdp;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public interface SDPConnInterface {

    String createSDPUrlConnection(String uriS, String methodS);

    public URLConnection createSDPURLConnection(URL url, String method, boolean setDoCache, boolean setDoOutput, boolean setDoInput, boolean addRequestMethodProp) throws IOException;
}
