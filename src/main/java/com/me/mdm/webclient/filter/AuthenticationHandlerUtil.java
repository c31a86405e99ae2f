package com.me.mdm.webclient.filter;

import com.me.mdm.agent.handlers.DeviceRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * What the device authentication handlers and the device request servlets share: the device request of an
 * HTTP request, read once and kept on the request, so that the servlet sees what the handler saw and set.
 */
public class AuthenticationHandlerUtil {

    /** The request attribute the device request is kept under. */
    public static final String DEVICE_REQUEST_ATTRIBUTE = "MDM_DEVICE_REQUEST";

    /**
     * The device request of the HTTP request: its parameters (requestMap) and its body (deviceRequestDatabytes,
     * and as UTF-8 text deviceRequestData, "" when there is none). Made on the first call, the same one after.
     */
    public static DeviceRequest prepareDeviceRequest(HttpServletRequest request, Logger logger) throws IOException {
        Object kept = request.getAttribute(DEVICE_REQUEST_ATTRIBUTE);
        if (kept instanceof DeviceRequest) {
            return (DeviceRequest) kept;
        }
        DeviceRequest deviceRequest = new DeviceRequest();
        deviceRequest.requestMap.putAll(getParameterValueMap(request));
        byte[] body = readBody(request);
        deviceRequest.deviceRequestDatabytes = body;
        deviceRequest.deviceRequestData = new String(body, StandardCharsets.UTF_8);
        request.setAttribute(DEVICE_REQUEST_ATTRIBUTE, deviceRequest);
        if (logger != null) {
            logger.log(Level.FINE, "Device request prepared for {0}: {1}", new Object[]{request.getRequestURI(), deviceRequest});
        }
        return deviceRequest;
    }

    /** The request's parameters by name, the first value of each. */
    public static HashMap getParameterValueMap(HttpServletRequest request) {
        HashMap<String, Object> parameters = new HashMap<>();
        Enumeration<String> names = request.getParameterNames();
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            parameters.put(name, request.getParameter(name));
        }
        return parameters;
    }

    /**
     * The XML text with whatever precedes its first "<" (a byte order mark, white space) and the characters
     * XML 1.0 does not allow removed.
     */
    public static String sanitizeXML(String xml) {
        if (xml == null) {
            return null;
        }
        int start = xml.indexOf('<');
        String text = start > 0 ? xml.substring(start) : xml;
        StringBuilder clean = new StringBuilder(text.length());
        text.codePoints().filter(AuthenticationHandlerUtil::isXMLChar).forEach(clean::appendCodePoint);
        return clean.toString();
    }

    private static boolean isXMLChar(int c) {
        return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF);
    }

    private static byte[] readBody(HttpServletRequest request) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = request.getInputStream()) {
            if (in != null) {
                in.transferTo(body);
            }
        } catch (IllegalStateException ex) {
            // the body was already read as characters: there is none left to read
        }
        return body.toByteArray();
    }
}
