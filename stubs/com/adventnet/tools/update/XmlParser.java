// Stands in for the maker's update manager reader of a patch's inf.xml. This stand-in reads the patch
// version from the root element's "version" attribute and the contexts from the "name" attribute of the
// "Context" elements.
package com.adventnet.tools.update;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XmlParser {

    private final XmlData xmlData;

    /** A file that is not well-formed XML is refused as an IOException. */
    public XmlParser(InputStream in) throws IOException {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = factory.newDocumentBuilder().parse(in);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IOException("Cannot parse the patch's inf.xml", e);
        }
        Element root = doc.getDocumentElement();
        Hashtable<String, String> contexts = new Hashtable<>();
        NodeList nodes = doc.getElementsByTagName("Context");
        for (int i = 0; i < nodes.getLength(); i++) {
            String name = ((Element) nodes.item(i)).getAttribute("name");
            contexts.put(name, name);
        }
        xmlData = new XmlData(root.getAttribute("version"), contexts);
    }

    public XmlData getXmlData() {
        return xmlData;
    }
}
