package com.me.devicemanagement.framework.webclient.graphs.util;

import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Helpers of the graphs: the colours their columns take in turn, XPath over graph definitions, and a graph drawn
 * as a plain bar chart image (for reports that embed it).
 */
public class GraphUtil {

    /** The colours of a graph's columns, in the order they are given out. */
    private static final String[] COLOR_MAP = {"#4E9DE0", "#F5A623", "#7ED321", "#D0021B", "#9013FE", "#50E3C2",
            "#F8E71C", "#8B572A", "#BD10E0", "#417505", "#4A4A4A", "#B8E986"};

    private static final GraphUtil INSTANCE = new GraphUtil();
    private static final Logger LOGGER = Logger.getLogger(GraphUtil.class.getName());

    public static GraphUtil getInstance() {
        return INSTANCE;
    }

    /** The colour of the column at the index (from 0); the colours repeat after the last. */
    public String getColorFromColorMap(int index) {
        return COLOR_MAP[Math.floorMod(index, COLOR_MAP.length)];
    }

    /** The result of the XPath expression on the document, of the type asked (an XPathConstants value). */
    public Object evaluateXPath(String expression, Document document, QName returnType) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(expression, document, returnType);
    }

    /**
     * The graph drawn as a PNG bar chart: the columns that the producer class gives for the graph, with the
     * parameters ("name=value" pairs joined by ";", as the graph beans take them) and the definition file (as
     * XML_NAME); null when it cannot be drawn. The web client's chart renderer is not part of this server: this is a
     * plain stand-in for its image export.
     */
    public ByteArrayOutputStream getGraphImageStream(String graphName, String xmlFile, String producerClass, String params) {
        try {
            HashMap<String, Object> parameterMap = new HashMap<>();
            if (params != null) {
                for (String pair : params.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        parameterMap.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
            parameterMap.put("XML_NAME", xmlFile == null ? null : xmlFile.replace('\\', '/'));
            GraphDataProducer producer = (GraphDataProducer) Class.forName(producerClass).getDeclaredConstructor().newInstance();
            LinkedList<GraphEntry> entries = producer.getGraphColumnsWithValues(graphName, parameterMap);
            int width = 600;
            int height = 300;
            int labelHeight = 40;
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            long max = 1;
            for (GraphEntry entry : entries) {
                max = Math.max(max, entry.getValue());
            }
            int slot = entries.isEmpty() ? width : width / entries.size();
            int index = 0;
            for (GraphEntry entry : entries) {
                int barHeight = (int) ((height - labelHeight - 20) * entry.getValue() / max);
                int x = index * slot + slot / 4;
                g.setColor(Color.decode(entry.getColor() != null ? entry.getColor() : getColorFromColorMap(index)));
                g.fillRect(x, height - labelHeight - barHeight, slot / 2, barHeight);
                g.setColor(Color.DARK_GRAY);
                g.drawString(String.valueOf(entry.getValue()), x, height - labelHeight - barHeight - 4);
                g.drawString(String.valueOf(entry.getLabel()), index * slot + 4, height - labelHeight / 2);
                index++;
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot draw the graph " + graphName, e);
            return null;
        }
    }
}
