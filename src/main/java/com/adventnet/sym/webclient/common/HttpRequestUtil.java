package com.adventnet.sym.webclient.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads what agents post to the server's servlets.
 */
public class HttpRequestUtil {

    /** The body of the request as text, in the request's character encoding (UTF-8 when it names none); "" when it has none. */
    public String getPostContentData(HttpServletRequest request) throws IOException {
        Charset charset = request.getCharacterEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(request.getCharacterEncoding());
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (InputStream in = request.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                content.write(buffer, 0, read);
            }
        }
        return new String(content.toByteArray(), charset);
    }
}
