package com.me.devicemanagement.framework.webclient.api.mapper;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Lets JAXB read the API mapping file by package name.
 */
@XmlRegistry
public class ObjectFactory {

    public RequestMapper createRequestMapper() {
        return new RequestMapper();
    }
}
