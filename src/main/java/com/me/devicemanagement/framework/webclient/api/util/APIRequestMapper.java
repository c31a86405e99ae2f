package com.me.devicemanagement.framework.webclient.api.util;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;
import com.me.devicemanagement.framework.webclient.api.mapper.RequestMapper;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The legacy REST API's request mapping, read once from the API mapping file (conf/api-request-mapper.xml under the
 * server home) and kept for the server's life.
 */
public class APIRequestMapper {

    private static final Logger LOGGER = Logger.getLogger("DCAPILogger");
    private static RequestMapper requestMapper;

    /** The path of the API mapping file. */
    public static String getAPIFileName() {
        return SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "api-request-mapper.xml";
    }

    /** Reads the API mapping file, unless it is read already; a missing or unreadable file leaves no mapping. */
    public static synchronized void createRequestMapper() {
        if (requestMapper != null) {
            return;
        }
        String fileName = getAPIFileName();
        try {
            if (new File(fileName).exists()) {
                requestMapper = (RequestMapper) XMLUtils.getJAXBUnmarshalledObjectFromFile(fileName, RequestMapper.class.getPackage().getName());
            } else {
                LOGGER.log(Level.WARNING, "API mapping file {0} not found", fileName);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the API mapping file " + fileName, e);
        }
    }

    /**
     * The request of the entity with the URI (case ignored) and operation name; a request without an operation name
     * answers to its URI. Null when the mapping holds none.
     */
    public static synchronized RequestMapper.Entity.Request getRequestForUri(String entityName, String uri, String operationName) {
        if (requestMapper == null) {
            return null;
        }
        for (RequestMapper.Entity entity : requestMapper.getEntity()) {
            if (entity.getName() == null || !entity.getName().equalsIgnoreCase(entityName)) {
                continue;
            }
            for (RequestMapper.Entity.Request request : entity.getRequest()) {
                String name = request.getOperationName() == null ? request.getUri() : request.getOperationName();
                if (request.getUri() != null && request.getUri().equalsIgnoreCase(uri) && name.equalsIgnoreCase(operationName)) {
                    return request;
                }
            }
        }
        return null;
    }
}
