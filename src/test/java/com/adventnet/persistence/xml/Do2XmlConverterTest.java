/*
 * Writes a DataObject holding one AgentParams row to a temporary XML file with Do2XmlConverter,
 * then checks it in two ways. A DOM parser checks that the row became an AgentParams element with
 * param_name and param_value attributes. Xml2DoConverter then reads the file back into a
 * DataObject with the same value.
 */
package com.adventnet.persistence.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The agent-key.xml / ds-server-info.xml form: AgentParams rows whose columns the readers take as param_name, param_value. */
class Do2XmlConverterTest {
    @Test
    void writesColumnsAsTheReadersReadThemAndReadsThemBack() throws Exception {
        WritableDataObject dobj = new WritableDataObject();
        Row row = new Row("AgentParams");
        row.set("PARAM_NAME", "AUTH_TOKEN");
        // The value contains <, & and quotes, so it only survives if the writer escapes them and
        // the reader unescapes them.
        row.set("PARAM_VALUE", "a<b&\"c\"");
        dobj.addRow(row);
        Path file = Files.createTempFile("agent-key", ".xml");
        try {
            try (OutputStream os = Files.newOutputStream(file)) {
                Do2XmlConverter.transform(dobj, os, "encryptedKey", true);
            }
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile())
                    .getElementsByTagName("AgentParams");
            assertEquals(1, nodes.getLength());
            // The attributes are read by lowercase names, while the row columns were set in
            // uppercase.
            assertEquals("AUTH_TOKEN", ((Element) nodes.item(0)).getAttribute("param_name"));
            assertEquals("a<b&\"c\"", ((Element) nodes.item(0)).getAttribute("param_value"));

            // Reading the file back must turn the attribute into the PARAM_VALUE column again with
            // the characters restored.
            DataObject back = Xml2DoConverter.transform(file.toString());
            assertEquals("a<b&\"c\"", back.getRow("AgentParams").get("PARAM_VALUE"));
        } finally {
            // The finally block removes the temporary file even when an assertion fails.
            new File(file.toString()).delete();
        }
    }
}
