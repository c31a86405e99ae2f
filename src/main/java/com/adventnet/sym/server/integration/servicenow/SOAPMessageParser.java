/*
 * Turns a raw SOAP request byte array into an Axiom SOAPMessage. It parses through a StAX reader
 * with DTD support and external entity support turned off. Any error while building the reader or
 * the model is logged as a warning, and the method returns null.
 */
package com.adventnet.sym.server.integration.servicenow;

import java.io.ByteArrayInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPMessage;
import org.apache.axiom.soap.SOAPModelBuilder;

public class SOAPMessageParser {

    private static Logger logger = Logger.getLogger("ServiceNowIntegrationLogger");

    /**
     * The bytes are always decoded as UTF-8; a null array fails in the stream constructor and ends
     * in the same logged-null result as malformed XML.
     */
    public SOAPMessage getSOAPMessage(byte[] request) {

        SOAPMessage message = null;
        try {
            ByteArrayInputStream ins = new ByteArrayInputStream(request);
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // Both properties are set before the reader is created, since the factory applies them
            // only to readers it makes afterwards.
            factory.setProperty("javax.xml.stream.supportDTD", false);
            factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
            XMLStreamReader reader = factory.createXMLStreamReader(ins, "utf-8");
            SOAPModelBuilder builder = OMXMLBuilderFactory.createStAXSOAPModelBuilder(reader);
            message = builder.getSOAPMessage();
        } catch (Exception exp) {
            logger.log(Level.WARNING, "Exception occurred during parsing SOAP Message", exp);
        }

        return message;
    }

}
