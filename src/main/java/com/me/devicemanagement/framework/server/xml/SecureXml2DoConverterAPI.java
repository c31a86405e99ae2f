/*
 * Converts XML supplied as a byte array, a URL or a string into a DataObject.
 */
package com.me.devicemanagement.framework.server.xml;

import com.adventnet.persistence.DataObject;

import java.net.URL;

public interface SecureXml2DoConverterAPI {

    DataObject convertXMLToDO(final byte[] input);

    DataObject convertXMLToDO(final URL input);

    DataObject convertXMLToDO(final String input);



}
