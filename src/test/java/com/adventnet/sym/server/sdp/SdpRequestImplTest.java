/*
 * Checks that requestSDP sends the XML document as a URL-encoded INPUT_DATA form field. It stubs
 * the connection so the posted body is captured in memory, with no network involved. The note text
 * contains "&" and "+", which would be cut off or turned into a space if either were left
 * unencoded in the form body.
 */
package com.adventnet.sym.server.sdp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.devicemanagement.framework.utils.XMLUtils;
import com.me.server.start.ServerStart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The requests posted to the help desk carry their XML as a form field. */
class SdpRequestImplTest {

    @Test
    void noteWithAnAmpersandAndAPlusReachesTheHelpDeskWhole() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The anonymous connection does nothing on connect. It collects the request body in body
        // and answers with a minimal XML document.
        URLConnection connection = new URLConnection(new URL("http://127.0.0.1/sdpapi/request")) {
            public void connect() {
            }

            public OutputStream getOutputStream() {
                return body;
            }

            public InputStream getInputStream() {
                return new ByteArrayInputStream("<operation/>".getBytes(StandardCharsets.UTF_8));
            }
        };
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element notes = doc.createElement("Notes");
        notes.setTextContent("R&D asked for C++ tools");
        doc.appendChild(notes);
        Properties operation = new Properties();
        operation.setProperty("AUTHENTICATION_KEY", Encoder.convertToNewBase("tech-key"));
        operation.setProperty("OPERATION_NAME", "ADD_NOTE");
        new SdpRequestImpl().requestSDP(connection, doc, operation);

        String inputData = null;
        // Splitting on a raw "&" separates the fields correctly only if the "&" inside the note
        // was percent-encoded.
        for (String field : body.toString(StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("INPUT_DATA=")) {
                // URLDecoder turns "+" into a space, so the note's "+" survives only if it was
                // sent as %2B.
                inputData = URLDecoder.decode(field.substring("INPUT_DATA=".length()), "UTF-8");
            }
        }
        // The decoded field is parsed as XML, so the note must come back as the same text after
        // both URL decoding and XML parsing.
        assertEquals("R&D asked for C++ tools", XMLUtils.getDocumentBuilderInstance().parse(new java.io.ByteArrayInputStream(inputData.getBytes(StandardCharsets.UTF_8))).getDocumentElement().getTextContent());
    }
}
