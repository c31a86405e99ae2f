// Stand-in for the maker's persistence framework (XML data file to data object); no registry serves it.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an XML data file (as Do2XmlConverter writes it: each element under the root is a row of the
 * table it is named after, its attributes the columns) into a data object of added rows. Values are
 * converted to the column's type (Long for BIGINT, Integer for INTEGER, Boolean ...).
 */
public class Xml2DoConverter {
    private Xml2DoConverter() {
    }

    public static DataObject transform(String fileName) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setExpandEntityReferences(false);
        Document doc = f.newDocumentBuilder().parse(new File(fileName));
        DataObject d = DataAccess.constructDataObject();
        NodeList nodes = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element e = (Element) n;
            Row r = new Row(e.getTagName());
            NamedNodeMap attrs = e.getAttributes();
            for (int k = 0; k < attrs.getLength(); k++) {
                Node a = attrs.item(k);
                r.set(a.getNodeName(), convert(r, a.getNodeName(), a.getNodeValue()));
            }
            d.addRow(r);
        }
        return d;
    }

    static Object convert(Row r, String column, String text) {
        String type = r.getColumnType(column);
        if (type == null || text == null) {
            return text;
        }
        try {
            switch (type) {
                case "BIGINT": return Long.valueOf(text.trim());
                case "INTEGER": case "TINYINT": return Integer.valueOf(text.trim());
                case "BOOLEAN": return Boolean.valueOf(text.trim());
                case "DOUBLE": return Double.valueOf(text.trim());
                case "FLOAT": return Float.valueOf(text.trim());
                case "DECIMAL": return new java.math.BigDecimal(text.trim());
                default: return text;
            }
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
