/*
 * Turns an identity provider's SAML metadata file into a flat settings map. parseFileXML parses
 * the file namespace-aware with DOCTYPE declarations rejected and takes the first
 * IDPSSODescriptor. It reads the entity ID from that element's parent, chooses the sign-on and
 * logout endpoints through pickEndpoint, and gathers signing certificates from its KeyDescriptors;
 * first supplies the first element of a lookup or null. Keys go into a LinkedHashMap in that
 * order, and any piece missing from the file is simply absent from the map.
 */
package com.me.dc.saml.core.parser;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the SAML 2.0 metadata document of an identity provider (its EntityDescriptor) into the
 * settings the product keeps of it: saml.idp.entityid, saml.idp.single_sign_on_service.url and
 * .binding (the HTTP-Redirect endpoint when there is one, else the first), saml.idp.single_logout_service.url,
 * and the signing certificate as saml.idp.x509cert, or, when the document carries several, each
 * as saml2.idp.x509certMulti.N.
 */
public class IDPMetadataParser {

    private static final String METADATA_NS = "urn:oasis:names:tc:SAML:2.0:metadata";
    private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String REDIRECT_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";

    public static Map<String, Object> parseFileXML(String xmlFilePath) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for the getElementsByTagNameNS lookups below; without it every namespace lookup
        // finds nothing and the result is empty.
        factory.setNamespaceAware(true);
        // A document carrying any DOCTYPE makes parse throw, and the empty attribute values below
        // allow no protocol for fetching external DTDs or schemas.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        Document document = factory.newDocumentBuilder().parse(new File(xmlFilePath));
        Map<String, Object> settings = new LinkedHashMap<String, Object>();
        Element idpDescriptor = first(document.getElementsByTagNameNS(METADATA_NS, "IDPSSODescriptor"));
        // A file without an IDPSSODescriptor in the metadata namespace yields an empty map rather
        // than an error.
        if (idpDescriptor == null) {
            return settings;
        }
        Node entity = idpDescriptor.getParentNode();
        if (entity instanceof Element && ((Element) entity).hasAttribute("entityID")) {
            settings.put("saml.idp.entityid", ((Element) entity).getAttribute("entityID"));
        }
        Element sso = pickEndpoint(idpDescriptor.getElementsByTagNameNS(METADATA_NS, "SingleSignOnService"));
        if (sso != null) {
            settings.put("saml.idp.single_sign_on_service.url", sso.getAttribute("Location"));
            settings.put("saml.idp.single_sign_on_service.binding", sso.getAttribute("Binding"));
        }
        Element slo = pickEndpoint(idpDescriptor.getElementsByTagNameNS(METADATA_NS, "SingleLogoutService"));
        if (slo != null) {
            settings.put("saml.idp.single_logout_service.url", slo.getAttribute("Location"));
        }
        List<String> certificates = new ArrayList<String>();
        NodeList keys = idpDescriptor.getElementsByTagNameNS(METADATA_NS, "KeyDescriptor");
        for (int i = 0; i < keys.getLength(); i++) {
            Element key = (Element) keys.item(i);
            String use = key.getAttribute("use");
            // A key with no use attribute, or with use set to signing, is taken; one marked for
            // encryption is skipped.
            if (use.isEmpty() || "signing".equals(use)) {
                Element certificate = first(key.getElementsByTagNameNS(DSIG_NS, "X509Certificate"));
                if (certificate != null) {
                    // Whitespace is removed so a certificate wrapped over several lines compares
                    // and is stored as one string; blank or repeated values are then dropped.
                    String value = certificate.getTextContent().replaceAll("\\s", "");
                    if (!value.isEmpty() && !certificates.contains(value)) {
                        certificates.add(value);
                    }
                }
            }
        }
        // One certificate goes under the single key; two give saml2.idp.x509certMulti.0 and .1;
        // with none the loop adds nothing.
        if (certificates.size() == 1) {
            settings.put("saml.idp.x509cert", certificates.get(0));
        } else {
            for (int i = 0; i < certificates.size(); i++) {
                settings.put("saml2.idp.x509certMulti." + i, certificates.get(i));
            }
        }
        return settings;
    }

    private static Element first(NodeList nodes) {
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    /**
     * The lookups it is given search all descendants of the descriptor, so a matching endpoint
     * anywhere below it counts; an empty list gives null through first.
     */
    private static Element pickEndpoint(NodeList endpoints) {
        for (int i = 0; i < endpoints.getLength(); i++) {
            Element endpoint = (Element) endpoints.item(i);
            if (REDIRECT_BINDING.equals(endpoint.getAttribute("Binding"))) {
                return endpoint;
            }
        }
        return first(endpoints);
    }
}
