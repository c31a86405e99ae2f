// Stands in for the maker's update manager reader of a patch's inf.xml. This stand-in reads the patch
// version from the root element's "version" attribute and the contexts from the "name" attribute of the
// "Context" elements.
package com.adventnet.tools.update;

import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlParser {

    private final XmlData xmlData;

    public XmlParser(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(in);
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
