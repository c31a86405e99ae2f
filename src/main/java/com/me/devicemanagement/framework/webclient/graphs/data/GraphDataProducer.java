package com.me.devicemanagement.framework.webclient.graphs.data;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.util.GraphUtil;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The data of a module's graphs. A module's producer gives the values of its graphs by name (getGraphValues); the
 * columns of a graph are then those values in order, each in the next colour. The chart's properties come from the
 * graph's definition: the graph element of that name in the definition file (XML_NAME, under the server home).
 */
public class GraphDataProducer {

    protected static Logger logger = Logger.getLogger(GraphDataProducer.class.getName());

    /** The values of the graph by column name, in column order; none here. */
    public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception {
        return new LinkedHashMap<>();
    }

    /** The columns of the graph: one a value of getGraphValues, labelled by its name, coloured in turn. */
    public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
        LinkedList<GraphEntry> entries = new LinkedList<>();
        HashMap<String, Long> values = getGraphValues(graphName, parameterMap);
        if (values == null) {
            return entries;
        }
        int index = 0;
        for (Map.Entry<String, Long> value : values.entrySet()) {
            GraphEntry entry = new GraphEntry();
            entry.setName(value.getKey());
            entry.setLabel(value.getKey());
            entry.setValue(value.getValue() == null ? 0L : value.getValue());
            entry.setColor(GraphUtil.getInstance().getColorFromColorMap(index++));
            entries.add(entry);
        }
        return entries;
    }

    /**
     * The chart's properties from its definition: the attributes of the graph element of that name and the text of
     * each of its child elements that holds no elements; empty without a definition file.
     */
    public HashMap<String, String> getChartProps(String chartName, HashMap parameterMap) throws Exception {
        HashMap<String, String> props = new HashMap<>();
        Object xmlName = parameterMap == null ? null : parameterMap.get("XML_NAME");
        if (xmlName == null) {
            return props;
        }
        File home = new File(SyMUtil.getInstallationDir()).getCanonicalFile();
        File file = new File(home, xmlName.toString().replace('\\', '/')).getCanonicalFile();
        if (!file.toPath().startsWith(home.toPath()) || !file.isFile()) {
            return props;
        }
        Document document = XMLUtils.getDocumentBuilderInstance().parse(file);
        NodeList graphs = (NodeList) GraphUtil.getInstance().evaluateXPath("//graph", document, XPathConstants.NODESET);
        for (int i = 0; i < graphs.getLength(); i++) {
            Element graph = (Element) graphs.item(i);
            if (!graph.getAttribute("name").equals(chartName)) {
                continue;
            }
            NamedNodeMap attributes = graph.getAttributes();
            for (int a = 0; a < attributes.getLength(); a++) {
                props.put(attributes.item(a).getNodeName(), attributes.item(a).getNodeValue());
            }
            for (Node child = graph.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE && ((Element) child).getElementsByTagName("*").getLength() == 0) {
                    props.put(child.getNodeName(), child.getTextContent().trim());
                }
            }
        }
        return props;
    }

    /** The name the dashboard card of a filter takes; null keeps the view's name. */
    public String getCardNameFromFilter(Properties graphProperties) throws Exception {
        return null;
    }
}
