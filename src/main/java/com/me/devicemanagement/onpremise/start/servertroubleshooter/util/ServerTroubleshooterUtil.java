package com.me.devicemanagement.onpremise.start.servertroubleshooter.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks the server runs under, at start and when the disk space monitor stops it. The free space the
 * server needs on the disk of its home is set in conf/troubleshooter.conf (free.space.required.mb).
 */
public class ServerTroubleshooterUtil {

    private static final Logger LOGGER = Logger.getLogger("ServerTroubleshooter");

    /** The server home (System property server.home). */
    public static String serverHome = System.getProperty("server.home", "home");

    private static final long DEFAULT_FREE_SPACE_REQUIRED_MB = 5120;

    private static ServerTroubleshooterUtil instance;

    public static synchronized ServerTroubleshooterUtil getInstance() {
        if (instance == null) {
            instance = new ServerTroubleshooterUtil();
        }
        return instance;
    }

    /** The free disk space the server needs for its safe operations (backups, updates, logs), in bytes. */
    public static long getFreeSpaceRequiredInBytes() {
        Properties props = new Properties();
        File file = new File(serverHome, "conf" + File.separator + "troubleshooter.conf");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Unable to read " + file, ex);
            }
        }
        String megabytes = props.getProperty("free.space.required.mb", String.valueOf(DEFAULT_FREE_SPACE_REQUIRED_MB));
        return Long.parseLong(megabytes.trim()) * 1024 * 1024;
    }

    /**
     * Reports that the disk of the server home has less free space than the server needs; the server is
     * stopped (exit status 1) when a shutdown is needed.
     */
    public void diskSpaceTooLow(boolean isShutdownNeeded) {
        long freeMB = new File(serverHome).getFreeSpace() / (1024 * 1024);
        long requiredMB = getFreeSpaceRequiredInBytes() / (1024 * 1024);
        LOGGER.log(Level.SEVERE, "Disk space too low: {0} MB free on the disk of {1}, {2} MB needed", new Object[]{freeMB, serverHome, requiredMB});
        if (isShutdownNeeded) {
            LOGGER.log(Level.SEVERE, "Stopping the server for low disk space");
            Runtime.getRuntime().exit(1);
        }
    }

    /** The details of a troubleshooting mail: its text ("content") and the server it is about ("server"). */
    public java.util.HashMap getHashMapToGenerateEmailContent(String content) {
        java.util.LinkedHashMap<String, String> details = new java.util.LinkedHashMap<>();
        details.put("content", content == null ? "" : content);
        String serverName;
        try {
            serverName = java.net.InetAddress.getLocalHost().getHostName();
        } catch (IOException ex) {
            serverName = "localhost";
        }
        details.put("server", serverName);
        return new java.util.HashMap<>(details);
    }

    /**
     * The details as XML: the root element holding one element of the item name, which holds an element for each
     * detail (its key as the name, its value as the text), such as
     * &lt;root&gt;&lt;troubleshoot&gt;&lt;content&gt;...&lt;/content&gt;&lt;/troubleshoot&gt;&lt;/root&gt;.
     */
    public String generateXMLFromHashMap(java.util.HashMap details, String rootName, String itemName) throws Exception {
        org.w3c.dom.Document document = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        org.w3c.dom.Element root = document.createElement(rootName);
        document.appendChild(root);
        org.w3c.dom.Element item = document.createElement(itemName);
        root.appendChild(item);
        for (Object key : new java.util.TreeSet<Object>(details.keySet())) {
            org.w3c.dom.Element detail = document.createElement(String.valueOf(key));
            Object value = details.get(key);
            detail.setTextContent(value == null ? "" : String.valueOf(value));
            item.appendChild(detail);
        }
        java.io.StringWriter out = new java.io.StringWriter();
        javax.xml.transform.TransformerFactory.newInstance().newTransformer()
                .transform(new javax.xml.transform.dom.DOMSource(document), new javax.xml.transform.stream.StreamResult(out));
        return out.toString();
    }

    /**
     * The mail body (HTML) of the troubleshooting XML: its content as paragraphs (lines kept), then the server it
     * is about; the text is HTML-escaped.
     */
    public static String getHTMLContentFromXML(String xml) throws Exception {
        org.w3c.dom.Document document = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
        StringBuilder html = new StringBuilder("<html><body>");
        String content = textOf(document, "content");
        if (content != null) {
            html.append("<p>").append(escapeHTML(content).replace("\n", "<br>")).append("</p>");
        }
        String server = textOf(document, "server");
        if (server != null) {
            html.append("<p>").append(escapeHTML(server)).append("</p>");
        }
        return html.append("</body></html>").toString();
    }

    private static String textOf(org.w3c.dom.Document document, String name) {
        org.w3c.dom.NodeList nodes = document.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String escapeHTML(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
