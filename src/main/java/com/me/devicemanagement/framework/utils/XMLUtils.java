package com.me.devicemanagement.framework.utils;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * XML parsers and transformers that read no outside resources: no external DTDs, entities or stylesheets, so XML
 * given by clients cannot make the server read files or call out.
 */
public class XMLUtils {

    public static DocumentBuilder getDocumentBuilderInstance() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }

    private static TransformerFactory transformerFactory() {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return factory;
    }

    public static Transformer getTransformerInstance() throws TransformerConfigurationException {
        return transformerFactory().newTransformer();
    }

    /** A transformer that applies the stylesheet the stream gives. */
    public static Transformer getTransformerInstance(InputStream xsl) throws Exception {
        return transformerFactory().newTransformer(new StreamSource(xsl));
    }

    /**
     * Checks that the text is well-formed XML; throws when it is not.
     */
    public static void validateXML(String xml) throws Exception {
        getDocumentBuilderInstance().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * The object that the XML file holds, read by JAXB with the classes of the context path (package names parted by
     * colons), through the same parser that reads no outside resources.
     */
    public static Object getJAXBUnmarshalledObjectFromFile(String fileName, String contextPath) throws Exception {
        org.w3c.dom.Document document = getDocumentBuilderInstance().parse(new java.io.File(fileName));
        return javax.xml.bind.JAXBContext.newInstance(contextPath).createUnmarshaller().unmarshal(document);
    }
}
