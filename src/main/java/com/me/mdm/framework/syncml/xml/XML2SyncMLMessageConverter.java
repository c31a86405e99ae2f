/*
 * Parses the SyncML XML text a device posts into a SyncMLMessage. transform builds a DOM, checks
 * the root, fills the header through toHeader, and sorts each body element into a response
 * command, a request command or the Final flag. All lookups go through name, child and children,
 * which match direct element children by local name, so prefixed and unprefixed tags read alike.
 * Header and command values come from text, which trims, while item Data comes from content, which
 * does not.
 */
package com.me.mdm.framework.syncml.xml;

import com.me.mdm.framework.syncml.core.SyncMLHeader;
import com.me.mdm.framework.syncml.core.SyncMLMessage;
import com.me.mdm.framework.syncml.core.SyncMLRequestCommand;
import com.me.mdm.framework.syncml.core.SyncMLResponseCommand;
import com.me.mdm.framework.syncml.core.data.Item;
import com.me.mdm.framework.syncml.core.data.Location;
import com.me.mdm.framework.syncml.core.data.Meta;
import com.me.mdm.framework.syncml.requestcmds.AlertRequestCommand;
import com.me.mdm.framework.syncml.requestcmds.DeleteRequestCommand;
import com.me.mdm.framework.syncml.requestcmds.GetRequestCommand;
import com.me.mdm.framework.syncml.requestcmds.ReplaceRequestCommand;
import com.me.mdm.framework.syncml.responsecmds.ResultsResponseCommand;
import com.me.mdm.framework.syncml.responsecmds.StatusResponseCommand;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the SyncML XML a Windows device posts into a SyncMLMessage. Elements are matched by local
 * name, so the SyncML and metinf namespaces may or may not be given. Commands the model does not
 * hold are skipped.
 */
public class XML2SyncMLMessageConverter {

    /**
     * Throws on XML that does not parse, on a DOCTYPE, and on a root not named SyncML; an absent
     * SyncHdr or SyncBody leaves the message's defaults, an empty header and an empty body with
     * finalMessage false.
     */
    public SyncMLMessage transform(String syncMLXML) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed so getLocalName gives the tag without its prefix; without it name falls back to
        // the qualified name, such as p:Status, and no match succeeds.
        factory.setNamespaceAware(true);
        // Any message with a DOCTYPE declaration is rejected at parse, so no DTD or external
        // entity is read.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Element root = builder.parse(new InputSource(new StringReader(syncMLXML))).getDocumentElement();
        if (!"SyncML".equals(name(root))) {
            throw new IllegalArgumentException("Not a SyncML message: " + name(root));
        }
        SyncMLMessage message = new SyncMLMessage();
        Element header = child(root, "SyncHdr");
        if (header != null) {
            message.setSyncHeader(toHeader(header));
        }
        Element body = child(root, "SyncBody");
        if (body != null) {
            // Body elements are taken in document order, so the request and response lists keep
            // the message's order. Only direct children are read: an element wrapping other
            // commands is not a known request and is dropped with all it holds.
            for (Element command : children(body)) {
                String commandName = name(command);
                // Final only sets the flag; its position in the body does not matter.
                if (commandName.equals("Final")) {
                    message.getSyncBody().setFinalMessage(Boolean.TRUE);
                } else if (commandName.equals("Status") || commandName.equals("Results")) {
                    message.getSyncBody().addResponseCmd(toResponseCommand(command));
                } else {
                    // Null for any tag other than Alert, Get, Replace or Delete, and those
                    // elements are skipped.
                    SyncMLRequestCommand requestCommand = toRequestCommand(command);
                    if (requestCommand != null) {
                        message.getSyncBody().addRequestCmd(requestCommand);
                    }
                }
            }
        }
        return message;
    }

    private SyncMLHeader toHeader(Element element) throws Exception {
        SyncMLHeader header = new SyncMLHeader();
        header.setVerDTD(text(element, "VerDTD"));
        header.setVerProto(text(element, "VerProto"));
        header.setSessionID(text(element, "SessionID"));
        header.setMsgID(text(element, "MsgID"));
        header.setTarget(toLocation(child(element, "Target")));
        header.setSource(toLocation(child(element, "Source")));
        header.setMeta(toMeta(child(element, "Meta")));
        return header;
    }

    private SyncMLResponseCommand toResponseCommand(Element element) throws Exception {
        SyncMLResponseCommand command;
        // Only Status reads Data; a Results element takes the else branch and keeps only the
        // shared fields.
        if (name(element).equals("Status")) {
            StatusResponseCommand status = new StatusResponseCommand();
            status.setData(text(element, "Data"));
            command = status;
        } else {
            command = new ResultsResponseCommand();
        }
        command.setCmdId(text(element, "CmdID"));
        command.setMsgRef(text(element, "MsgRef"));
        command.setCmdRef(text(element, "CmdRef"));
        command.setCmd(text(element, "Cmd"));
        List<Item> items = toItems(element);
        // An element with no Item gets null items, not an empty list, matching what
        // getResponseItems documents.
        command.setResponseItems(items.isEmpty() ? null : new ArrayList<>(items));
        return command;
    }

    private SyncMLRequestCommand toRequestCommand(Element element) throws Exception {
        SyncMLRequestCommand command;
        switch (name(element)) {
            case "Alert":
                AlertRequestCommand alert = new AlertRequestCommand();
                alert.setAlertData(text(element, "Data"));
                command = alert;
                break;
            case "Get":
                command = new GetRequestCommand();
                break;
            case "Replace":
                command = new ReplaceRequestCommand();
                break;
            case "Delete":
                command = new DeleteRequestCommand();
                break;
            default:
                return null;
        }
        command.setRequestCmdId(text(element, "CmdID"));
        command.setMeta(toMeta(child(element, "Meta")));
        // Unlike the response side, request items stay an empty list when the command has no Item.
        command.setRequestItems(toItems(element));
        return command;
    }

    private List<Item> toItems(Element command) throws Exception {
        List<Item> items = new ArrayList<>();
        for (Element element : children(command)) {
            // Only direct Item children count, in order; an Item without Data gets null data, and
            // one with an empty Data gets an empty string.
            if (name(element).equals("Item")) {
                Item item = new Item();
                item.setTarget(toLocation(child(element, "Target")));
                item.setSource(toLocation(child(element, "Source")));
                item.setMeta(toMeta(child(element, "Meta")));
                Element data = child(element, "Data");
                item.setData(data == null ? null : content(data));
                items.add(item);
            }
        }
        return items;
    }

    private Location toLocation(Element element) throws Exception {
        // An absent Target, Source or Meta becomes null rather than an empty object; a present
        // Target with no LocURI has a null URI.
        if (element == null) {
            return null;
        }
        Location location = new Location(text(element, "LocURI"));
        location.setLocName(text(element, "LocName"));
        return location;
    }

    private Meta toMeta(Element element) throws Exception {
        if (element == null) {
            return null;
        }
        Meta meta = new Meta();
        meta.setFormat(text(element, "Format"));
        meta.setType(text(element, "Type"));
        return meta;
    }

    /**
     * The text of a Data element; a Data holding XML gives that XML as text.
     */
    private String content(Element data) throws Exception {
        // Example: a Data of " 42 " is returned as " 42 " here, and text trims it to "42"; a Data
        // holding <a>1</a> gives "<a>1</a>".
        if (children(data).isEmpty()) {
            return data.getTextContent();
        }
        // Every child node, including text and comments between elements, is written one after
        // another into the same writer, with no XML declaration before any of them.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        NodeList nodes = data.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            transformer.transform(new DOMSource(nodes.item(i)), new StreamResult(writer));
        }
        return writer.toString();
    }

    private String text(Element parent, String childName) throws Exception {
        Element element = child(parent, childName);
        // Null when the child is missing; otherwise its content trimmed, so whitespace and line
        // breaks around the value are dropped.
        return element == null ? null : content(element).trim();
    }

    private static String name(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    /**
     * The first matching child wins, so a repeated tag gives its first occurrence; grandchildren
     * are never searched.
     */
    private static Element child(Element parent, String childName) {
        for (Element element : children(parent)) {
            if (name(element).equals(childName)) {
                return element;
            }
        }
        return null;
    }

    private static List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Text, comment and other non-element nodes are left out, so whitespace between tags
            // never counts as a child.
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }
}
