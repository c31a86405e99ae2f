/*
 * Turns reply strings into JSON objects. A reply containing the literal SOAP envelope opening tag
 * is parsed as SOAP: each Body child becomes a key holding either one object of its children's
 * text values or an array of such objects. Any other reply is parsed as JSON text. If that parse
 * fails, the error is logged and an empty object is returned. No state is shared between calls.
 */
package com.adventnet.sym.server.integration.servicenow.util;

import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.integration.servicenow.SOAPMessageParser;

import java.util.Iterator;
import java.util.logging.Logger;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPMessage;
import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceNowResponseParser {
	
    private static Logger logger = Logger.getLogger("ServiceNowIntegrationLogger");
    private String sourceClass = "ServiceNowResponseParser";

    public static ServiceNowResponseParser getInstance() {
        return new ServiceNowResponseParser();
    }


    /**
     * Detection needs the exact "SOAP-ENV" prefix and namespace. Example: Body
     * <Fault><faultstring>x</faultstring></Fault> gives {"Fault":{"faultstring":"x"}}. If two Body
     * children share a name, the later one wins.
     */
    public JSONObject processResponse(String response) throws Exception{
        JSONObject responseObject = new JSONObject();
        if(response.contains("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"")) {
        	SOAPMessageParser parser = new SOAPMessageParser();
        	// getBytes uses the platform default charset.
        	SOAPMessage soapMessage = parser.getSOAPMessage(response.getBytes());
            SOAPEnvelope soapEnvelope = soapMessage.getSOAPEnvelope();
            SOAPBody soapBody = soapEnvelope.getBody();
            Iterator bodyElements = soapBody.getChildElements();
            while (bodyElements.hasNext()) {
                OMElement bodyEle = (OMElement) bodyElements.next();
                responseObject.put(bodyEle.getLocalName(), constructChildElements(bodyEle));
            }
        }else {
            try {
                // A reply that is neither the SOAP envelope nor valid JSON leaves responseObject
                // empty.
                responseObject = new JSONObject(response);
            } catch (Exception e) {
                SyMLogger.warning(logger, sourceClass, "processResponse", "Received response is "+response);
                SyMLogger.error(logger, sourceClass, "processResponse", "Exception occurred while processing SOAPResponse", e);
            }
        }
        return responseObject;
    }

    /**
     * Body <r><row><id>a</id></row><row><id>b</id></row></r> gives {"r":[{"id":"a"},{"id":"b"}]}.
     */
    public JSONObject processMultipleResponse(String response) throws Exception{
        JSONObject responseObject = new JSONObject();
        if(response.contains("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"")) {
            SOAPMessageParser parser = new SOAPMessageParser();
            SOAPMessage soapMessage = parser.getSOAPMessage(response.getBytes());
            SOAPEnvelope soapEnvelope = soapMessage.getSOAPEnvelope();
            SOAPBody soapBody = soapEnvelope.getBody();
            Iterator bodyElements = soapBody.getChildElements();
            while (bodyElements.hasNext()) {
                OMElement bodyEle = (OMElement) bodyElements.next();
                responseObject.put(bodyEle.getLocalName(), constructMultipleChildElements(bodyEle));
            }
        }else {
            try {
                responseObject = new JSONObject(response);
            } catch (Exception e) {
                // Unlike processResponse, this path does not log the raw reply, and it logs under
                // the "processResponse" label.
                SyMLogger.error(logger, sourceClass, "processResponse", "Exception occurred while processing SOAPResponse", e);
            }
        }
        return responseObject;
    }

    /**
     * Each direct child becomes one array entry, in document order, built by
     * constructChildElements.
     */
    public JSONArray constructMultipleChildElements(OMElement bodyEle) throws Exception {
        Iterator childElements = bodyEle.getChildElements();
        JSONArray childArrayObject = new JSONArray();
        while (childElements.hasNext()) {
            OMElement omElement = (OMElement) childElements.next();
            childArrayObject.put(constructChildElements(omElement));
        }
        return childArrayObject;
    }

    /**
     * Reads only the direct children, mapping local name to getText(). A repeated child name
     * overwrites the earlier value.
     */
    public JSONObject constructChildElements(OMElement bodyEle) throws Exception {
        Iterator childElements = bodyEle.getChildElements();
        JSONObject childObject = new JSONObject();
        while(childElements.hasNext()) {
            OMElement omElement = (OMElement) childElements.next();
            childObject.put(omElement.getLocalName(), omElement.getText());
        }
        return childObject;
    }
}
