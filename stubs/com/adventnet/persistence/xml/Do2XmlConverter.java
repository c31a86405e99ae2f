// Stand-in for the maker's persistence framework (data object to XML data file); no registry serves it.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes a data object as XML: under a root element, one element per row named after its table,
 * each set column as an attribute named in lower case, as the callers read it (&lt;Table column="value"/&gt;).
 * Xml2DoConverter reads it back.
 */
public class Do2XmlConverter {
    private Do2XmlConverter() {
    }

    public static void transform(DataObject dataObject, String fileName) throws Exception {
        transform(dataObject, fileName, true);
    }

    public static void transform(DataObject dataObject, String fileName, boolean withHeader) throws Exception {
        transform(dataObject, fileName, withHeader, null, false);
    }

    /** Values that are keys of the map are written as the map's value for them (e.g. a generated id as its pattern). */
    public static void transform(DataObject dataObject, String fileName, boolean withHeader, Map valueMap, boolean unused)
            throws Exception {
        try (OutputStream os = new FileOutputStream(fileName)) {
            write(dataObject, os, "data", withHeader, valueMap);
        }
    }

    public static void transform(DataObject dataObject, OutputStream os, String rootTagName) throws Exception {
        transform(dataObject, os, rootTagName, true);
    }

    public static void transform(DataObject dataObject, OutputStream os, String rootTagName, boolean withHeader) throws Exception {
        write(dataObject, os, rootTagName, withHeader, null);
    }

    private static void write(DataObject dataObject, OutputStream os, String rootTagName, boolean withHeader, Map valueMap)
            throws Do2XmlConverterException {
        try {
            Writer w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
            if (withHeader) {
                w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            }
            String root = rootTagName == null ? "data" : rootTagName;
            w.write("<" + root + ">\n");
            for (Object t : dataObject.getTableNames()) {
                Iterator<Row> it = dataObject.getRows((String) t);
                while (it.hasNext()) {
                    Row r = it.next();
                    w.write("  <" + t);
                    List cols = r.getColumns();
                    for (Object c : cols) {
                        if (!r.hasColumn((String) c)) {
                            continue;
                        }
                        Object v = r.get((String) c);
                        if (valueMap != null && v != null && valueMap.containsKey(v)) {
                            v = valueMap.get(v);
                        }
                        if (v != null) {
                            w.write(" " + ((String) c).toLowerCase(Locale.ROOT) + "=\"" + escape(String.valueOf(v)) + "\"");
                        }
                    }
                    w.write("/>\n");
                }
            }
            w.write("</" + root + ">\n");
            w.flush();
        } catch (IOException | com.adventnet.persistence.DataAccessException e) {
            throw new Do2XmlConverterException("Cannot write the data object as XML", e);
        }
    }

    static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
