// Stands in for the maker's protocol connector framework (a JCA resource adapter layer for device protocols):
// reads the program-wide CLI limits. This stand-in reads them from the attributes MaxConnections,
// SystemWideMaxConnections and KeepAliveTimeout of the file's root element.
package com.adventnet.protocol.cli.connector.spi.internal;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class CLIApiWideParamsParser {

    private final Element root;

    public CLIApiWideParamsParser(String fileName) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        root = factory.newDocumentBuilder().parse(new File(fileName)).getDocumentElement();
    }

    public int getMaxConnections() {
        return Integer.parseInt(root.getAttribute("MaxConnections"));
    }

    public int getSystemWideMaxConnections() {
        return Integer.parseInt(root.getAttribute("SystemWideMaxConnections"));
    }

    public int getKeepAliveTimeout() {
        return Integer.parseInt(root.getAttribute("KeepAliveTimeout"));
    }
}
