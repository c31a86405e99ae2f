/*
 * Builds the JSON payloads for dashboard cards: charts, counts, feeds, multi-card data and chart
 * metadata. Each public method reads the card name from the "viewName" property and takes the card
 * id from "cardId" or looks it up by name. It then fetches the card's detail map through
 * UEMSDashboardAPIImpl. The GEN_CLASS entry of that map picks the data provider, or GraphBean for
 * charts, while XML_FILE names the graph XML that holds the metadata. The only shared state is the
 * lazily built singleton and the static logger.
 */
package com.me.uems.dashboard.core.handler;

import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.SecurityUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.graphs.GraphBean;
import com.me.devicemanagement.framework.webclient.graphs.util.GraphUtil;
import com.me.ems.framework.common.core.handler.CardCountDataProvider;
import com.me.uems.dashboard.core.util.UEMSDashboardAPIImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPathConstants;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UEMSDashboardHandler {

    /**
     * Lazily created in getInstance; the method is synchronized so concurrent first calls still
     * build a single instance.
     */
    private static UEMSDashboardHandler uemsDashboardHandler = null;

    private static String sourceClass = UEMSDashboardHandler.class.getName();

    private static Logger logger = Logger.getLogger(sourceClass);

    public static synchronized UEMSDashboardHandler getInstance() {
        if (uemsDashboardHandler == null) {
            uemsDashboardHandler = new UEMSDashboardHandler();
        }
        return uemsDashboardHandler;
    }

    /**
     * Returns {"chartData": ...} built by GraphBean from the card's GRAPH_TYPE, XML_FILE,
     * GEN_CLASS and CHART_IMPL. Unlike the count, feed and multi-card methods, any failure here is
     * logged and rethrown rather than turned into an empty result.
     */
    public JSONObject getModuleGraphJSON(Properties graphProperties) throws Exception {
        String sourceMethod = "getModuleGraphJSON";
        String graphName = (String) graphProperties.get("viewName");
        JSONObject graphJSON = new JSONObject();
        SyMLogger.info(logger, sourceClass, sourceMethod, "Fetch the zoho chart graph data for the card: " + graphName);
        SyMLogger.info(logger, sourceClass, sourceMethod, graphName + " properties::" + graphProperties.toString());
        try {
            Long cardId = -1L;
            Boolean isResourceDashboard = false;
            Boolean isCardFilterApplied = false;
            Boolean isComponentDashboard = false;
            Boolean decodeChartData = false;
            Long probeId = null;
            // probeID, isCardFilterApplied, decodeChartData and cardId are cast directly, so they
            // must be stored as Long or Boolean objects. isResourceDashboard and
            // isComponentDashboard go through toString, so a String "true" works for them too.
            if (graphProperties.get("probeID") != null) {
                probeId = (Long) graphProperties.get("probeID");
            }
            if (graphProperties.get("isCardFilterApplied") != null) {
                isCardFilterApplied = (Boolean) graphProperties.get("isCardFilterApplied");
            }
            if (graphProperties.get("isResourceDashboard") != null) {
                isResourceDashboard = Boolean.parseBoolean(graphProperties.get("isResourceDashboard").toString());
            }
            if (graphProperties.get("decodeChartData") != null) {
                decodeChartData = (Boolean) graphProperties.get("decodeChartData");
            }
            if (graphProperties.get("cardId") != null) {
                cardId = (Long) graphProperties.get("cardId");
            } else {
                // With no explicit cardId, the id is resolved from the view name.
                cardId = UEMSDashboardAPIImpl.getInstance().getCardId(graphName);
            }
            Long resourceId = -1L;
            Long componentId = 0L;
            String params = null;
            // The params string is overwritten, not appended, by each later branch, so probe beats
            // component and component beats resource. For example, resourceId=5 together with
            // probeID=9 yields just "probeID=9".
            if (isResourceDashboard) {
                // resourceId is required once isResourceDashboard is true; a missing key throws
                // from toString and the exception is rethrown by the catch below.
                resourceId = Long.parseLong(graphProperties.get("resourceId").toString());
                params = "resourceId=" + resourceId; //No I18N
            }
            if (graphProperties.get("isComponentDashboard") != null) {
                isComponentDashboard = Boolean.parseBoolean(graphProperties.get("isComponentDashboard").toString());
            }
            if (isComponentDashboard) {
                componentId = Long.parseLong(graphProperties.get("componentId").toString());
                // The component case also requires dashType, and both values go into one string
                // separated by a semicolon, e.g. "componentId=3;dashType=x".
                params = "componentId=" + componentId + ";dashType=" + graphProperties.get("dashType").toString(); //No I18N
            }
            if (probeId != null) {
                probeId = Long.parseLong(graphProperties.get("probeID").toString());
                params = "probeID=" + probeId; //No I18N
            }
            // This first lookup only supplies GEN_CLASS so the filter logic can resolve a filtered
            // card name. The card name may change there, so the details are fetched again below
            // under the resolved name.
            HashMap graphHash = UEMSDashboardAPIImpl.getInstance().getGraphDetails(cardId, graphName);
            if (isCardFilterApplied == true) {
                graphProperties.put("GEN_CLASS", (String) graphHash.get("GEN_CLASS"));
                // GEN_CLASS is written into the caller's Properties object before the filtered
                // name is resolved, so the caller sees that added key afterwards.
                graphName = UEMSDashboardAPIImpl.getInstance().getCardNameFromFilter(graphProperties);
            }
            graphHash = UEMSDashboardAPIImpl.getInstance().getGraphDetails(cardId, graphName);
            GraphBean graphBean = new GraphBean();
            String graphType = (String) graphHash.get("GRAPH_TYPE");
            graphBean.setGraphType(graphType);
            graphBean.setGraphValues(graphName, (String) graphHash.get("XML_FILE"), (String) graphHash.get("GEN_CLASS"), (String) graphHash.get("CHART_IMPL"), params);
            // GraphBean returns the chart data encoded; it is passed to Encoder.convertFromBase
            // only when the caller sets decodeChartData, otherwise the client receives the encoded
            // text.
            String chartJSONData = graphBean.getEncodedGraphData();
            if (decodeChartData) {
                chartJSONData = Encoder.convertFromBase(chartJSONData);
            }
            graphJSON.put("chartData", chartJSONData);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Card Data for card: " + graphName + " has been formed successfully");
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching the card data for the graph: " + graphName, ex);
            throw ex;
        }
        return graphJSON;
    }

    /**
     * Returns {"countData": [...]} from the CardCountDataProvider named by the card's GEN_CLASS.
     * Any failure is logged and leaves countData as an empty array, so callers cannot tell an
     * error from a card with no counts.
     */
    public JSONObject getModuleHTMLCountJSON(Properties graphProperties) throws Exception {
        String sourceMethod = "getModuleHTMLCountJSON";
        JSONObject resultObj = new JSONObject();
        JSONArray countArray = new JSONArray();
        String cardName = (String) graphProperties.get("viewName");
        Long cardId = -1L;
        try {
            if (graphProperties.get("cardId") != null) {
                cardId = (Long) graphProperties.get("cardId");
            } else {
                cardId = UEMSDashboardAPIImpl.getInstance().getCardId(cardName);
            }
            HashMap cardHash = UEMSDashboardAPIImpl.getInstance().getGraphDetails(cardId, cardName);
            String implClassName = (String) cardHash.get("GEN_CLASS");
            CardCountDataProvider cardObj = CardCountDataProvider.getInstance(implClassName);
            countArray = cardObj.getCountDataArray(cardName, graphProperties);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching the card data for the graph: " + cardName, ex);
        }
        resultObj.put("countData", countArray);
        return resultObj;
    }

    /**
     * Gets feed entries as a list of maps from the SecurityFeedDataProvider named by GEN_CLASS and
     * serialises them with JSONValue. It then parses the text back into a JSONArray stored under
     * "feedData". Errors in the lookup or the provider are logged rather than thrown.
     */
    public JSONObject getModuleHTMLFeedJSON(Properties graphProperties) throws Exception {
        String sourceMethod = "getModuleHTMLFeedJSON";
        String cardName = (String) graphProperties.get("viewName");
        SyMLogger.info(logger, sourceClass, sourceMethod, "Fetch the zoho chart graph data for the card: " + cardName);
        SyMLogger.info(logger, sourceClass, sourceMethod, cardName + " properties::" + graphProperties.toString());
        Long cardId = -1L;
        String resultStr = "{}";
        try {
            if (graphProperties.get("cardId") != null) {
                cardId = (Long) graphProperties.get("cardId");
            } else {
                cardId = UEMSDashboardAPIImpl.getInstance().getCardId(cardName);
            }
            HashMap cardHash = UEMSDashboardAPIImpl.getInstance().getGraphDetails(cardId, cardName);
            String implClassName = (String) cardHash.get("GEN_CLASS");
            SecurityFeedDataProvider feedObj = SecurityFeedDataProvider.getInstance(implClassName);
            List<HashMap> feeds = feedObj.getSecurityFeeds(graphProperties);
            resultStr = JSONValue.toJSONString(feeds);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching the card data for the graph: " + cardName, ex);
        }
        JSONObject resultObj = new JSONObject();
        JSONArray resultArr = (JSONArray) new JSONParser().parse(resultStr);
        resultObj.put("feedData", resultArr);
        return resultObj;

    }

    /**
     * Builds no table data; it logs the request and hands back the view name from the properties.
     */
    public String getModuleHTMLTableJSON(Properties graphProperties) throws Exception {
        String sourceMethod = "getModuleHTMLTableJSON";
        String viewName = (String) graphProperties.get("viewName");
        SyMLogger.info(logger, sourceClass, sourceMethod, "Fetch the zoho chart graph data for the card: " + viewName);
        SyMLogger.info(logger, sourceClass, sourceMethod, viewName + " properties::" + graphProperties.toString());
        SyMLogger.info(logger, sourceClass, sourceMethod, "Card Data for card: " + viewName + " has been formed successfully");
        return viewName;
    }

    /**
     * Delegates to the MultiCardDataProvider named by GEN_CLASS and passes additionalProps through
     * untouched. Any failure is logged and an empty array is returned.
     */
    public JSONArray getModuleMultiGraphJSON(Properties cardProperties, Properties additionalProps) throws Exception {
        String sourceMethod = "getModuleMultiGraphJSON";
        JSONArray jsonArray = new JSONArray();
        String cardName = (String) cardProperties.get("viewName");
        SyMLogger.info(logger, sourceClass, sourceMethod, "Fetch the zoho chart graph data for the multi-card: " + cardName);
        SyMLogger.info(logger, sourceClass, sourceMethod, cardName + " properties::" + cardProperties.toString());
        SyMLogger.info(logger, sourceClass, sourceMethod, "Card Data for card: " + cardName + " has been formed successfully");
        Long cardId = -1L;
        try {
            if (cardProperties.get("cardId") != null) {
                cardId = (Long) cardProperties.get("cardId");
            } else {
                cardId = UEMSDashboardAPIImpl.getInstance().getCardId(cardName);
            }
            HashMap cardHash = UEMSDashboardAPIImpl.getInstance().getGraphDetails(cardId, cardName);
            String implClassName = (String) cardHash.get("GEN_CLASS");
            MultiCardDataProvider multiCardDataProvider = MultiCardDataProvider.getInstance(implClassName);
            jsonArray = multiCardDataProvider.getMultiCardData(cardName, cardProperties, additionalProps);
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching the card data for the graph: " + cardName, ex);
        }
        return jsonArray;
    }

    /*Meta data functionality*/
    private JSONObject setDefaultMetaData(Properties cardProps) throws Exception {
        // Defaults that getChartMetaData starts from: a placeholder image, and heading and
        // sub-text that both come from the same i18n key. redirectToIndex is fixed at 2.
        JSONObject metaJSON = new JSONObject();
        String noDataImg = "/images/demo_graph.png";		//No I18N
        String noDataHeading = I18N.getMsg("dc.common.NO_DATA_AVAILABLE");		//No I18N
        String noDataSubText = I18N.getMsg("dc.common.NO_DATA_AVAILABLE");		//No I18N
        String viewName = (String) cardProps.get("viewName");
        metaJSON.put("noDataImg", noDataImg);
        metaJSON.put("noDataHeading", noDataHeading);
        metaJSON.put("noDataSubText", noDataSubText);
        // showFilter must be a Boolean if present; when it is absent or false, filterData is not
        // copied even if the key exists.
        Boolean showFilter = (Boolean) cardProps.get("showFilter");
        if (Boolean.TRUE.equals(showFilter)) {
            if (cardProps.containsKey("filterData")) {
                metaJSON.put("filterData", cardProps.get("filterData"));
            }
        }
        metaJSON.put("redirectToIndex", 2);
        return metaJSON;
    }

    /**
     * Resets the no-data keys on the given object and returns that same object. showFilter is
     * stored here as the string "false", whereas XML metadata stores it as a Boolean. If an I18N
     * lookup throws, a warning is logged and the keys not yet written keep their earlier values.
     */
    private JSONObject assignNoDataDefaultVal(JSONObject metaJSON) {
        try {
            metaJSON.put("showFilter", "false");
            metaJSON.put("noDataImg", "/images/demo_graph.png");	//No I18N
            metaJSON.put("noDataHeading", I18N.getMsg("dc.common.NO_DATA_AVAILABLE"));	//No I18N
            metaJSON.put("noDataSubText", I18N.getMsg("dc.common.NO_DATA_AVAILABLE"));	//No I18N
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Couldn't assign default values", ex);
        }
        return metaJSON;
    }

    /**
     * Starts from setDefaultMetaData and overlays the values from the card's cardmetadata element
     * in its graph XML. Failures reading or querying the XML fall back to no-data defaults instead
     * of failing. Failures in the card lookup are logged and rethrown.
     */
    public JSONObject getChartMetaData(Properties cardProps) throws Exception {
        String sourceMethod = "getChartMetaData";
        JSONObject metaJSON = setDefaultMetaData(cardProps);
        String cardName = (String) cardProps.get("viewName");
        Long cardId = -1L;
        try {
            if (cardProps.get("cardId") != null) {
                cardId = (Long) cardProps.get("cardId");
            } else {
                cardId = UEMSDashboardAPIImpl.getInstance().getCardId(cardName);
            }
            HashMap cardHash = UEMSDashboardAPIImpl.getInstance().getGraphDetails(cardId, cardName);
            String xmlFilePath = (String) cardHash.get("XML_FILE");
            NodeList columnNodes = null;
            try {
                Document doc = initialize(xmlFilePath);
                // The card name is inserted verbatim into the XPath, e.g. "abc" gives
                // //graph[@name="abc"]/cardmetadata.
                String expression = "//" + "graph" + "[@name=\"" + cardName + "\"]/cardmetadata";
                columnNodes = (NodeList) GraphUtil.getInstance().evaluateXPath(expression, doc, XPathConstants.NODESET);
            } catch (Exception ex) {
                metaJSON = assignNoDataDefaultVal(metaJSON);
            }
            // A null node list means the parse or XPath step above failed. An empty list instead
            // leaves the defaults from setDefaultMetaData as they are.
            if (columnNodes == null) {
                metaJSON = assignNoDataDefaultVal(metaJSON);
            } else {
                for (int j = 0; j < columnNodes.getLength(); j++) {
                    Node parent = columnNodes.item(j);
                    NodeList childList = parent.getChildNodes();
                    for (int i = 0; i < (childList.getLength()); i++) {
                        Node child = childList.item(i);
                        // Only element children count, so whitespace text nodes between tags are
                        // skipped. Each element name becomes a key, and its text is used as an
                        // i18n key whose message becomes the value.
                        if (child.getNodeType() == Node.ELEMENT_NODE) {
                            String key = child.getNodeName();
                            String value = child.getTextContent();
                            value = I18N.getMsg(value);
                            metaJSON.put(key, value);
                            if (key.equals("showFilter")) {
                                // showFilter is stored again as a Boolean, replacing the string
                                // just put. Boolean.valueOf yields true only for the text "true"
                                // in any letter case.
                                metaJSON.put("showFilter", Boolean.valueOf(value));
                            }
                            key = key + value;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while fetching the meta data for the chart: " + cardName, ex);
            throw ex;
        }
        return metaJSON;
    }

    /**
     * Resolves xmlName against the installation directory and parses it with SecurityUtil's
     * DocumentBuilder. The stream is closed by try-with-resources. For example, "conf/g.xml"
     * becomes installDir + separator + "conf/g.xml".
     */
    private Document initialize(String xmlName) throws Exception {
        String graphXMLFile = SyMUtil.getInstallationDir() + File.separator + xmlName;
        // The canonical path must still begin with the installation directory; a name like
        // "../x.xml" canonicalises to a path outside it and raises IOException before any file is
        // opened.
        if (!new File(graphXMLFile).getCanonicalPath().startsWith(SyMUtil.getInstallationDir())) {
            throw new IOException("Filepath is outside of the target dir: " + graphXMLFile);
        }

        if (CustomerInfoUtil.isSAS && "/".equals(File.separator) && graphXMLFile.contains("\\")) { //No I18N
            // In SAS mode on a "/"-separator system, Windows-style backslashes in the stored path
            // are converted. The regex "\\\\" matches a single backslash.
            graphXMLFile = graphXMLFile.replaceAll("\\\\", File.separator); //No I18N
        }
        // Second gate before reading: the path must contain no characters FileAccessUtil flags,
        // and its canonical form must fall under the server-home validation path. Otherwise a
        // plain Exception is thrown and nothing is parsed.
        if (!FileAccessUtil.isPathHasVulnerableChars(graphXMLFile) && new File(graphXMLFile).getCanonicalPath().startsWith(ApiFactoryProvider.getFileAccessAPI().getPathForServerHomeValidation())) {
            try (InputStream fis = new FileInputStream(graphXMLFile)) {
                DocumentBuilder builder = SecurityUtil.getDocumentBuilder();
                Document doc = builder.parse(fis);
                return doc;
            }
        } else {
            throw new Exception("Filepath is outside of the target dir: " + graphXMLFile);
        }
    }
}
