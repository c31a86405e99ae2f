/*
 * Builds a macOS configuration profile for a collection and writes it as an XML property list.
 * generateMobileConfig gets the collection's configuration DataObjects from ConfigUtil and turns
 * each one that has Webclips_OSX rows into a payload dictionary through OSXDO2WebClipsPayload. It
 * wraps these in the outer profile dictionary, serializes that tree recursively with appendValue,
 * and writes the file as UTF-8. A single shared instance comes from the synchronized getInstance.
 */
package com.adventnet.sym.server.osx.payload;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.server.osx.payload.transform.OSXDO2WebClipsPayload;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the configuration profile (&lt;collection id&gt;.mobileconfig, an XML property list) that
 * the Macs of a collection install: one payload for each of the collection's macOS configurations
 * (web clips from their Webclips_OSX rows), in their order of execution.
 */
public class OSXPayloadHandler {

    private static Logger logger = Logger.getLogger("OSXConfigLogger");

    private static OSXPayloadHandler payloadHandler = null;

    public static synchronized OSXPayloadHandler getInstance() {
        if (payloadHandler == null) {
            payloadHandler = new OSXPayloadHandler();
        }
        return payloadHandler;
    }

    /** Writes the collection's profile into the folder; gives the file. */
    public File generateMobileConfig(Long collectionID, String mobileConfigDir, Properties collectionProps) throws Exception {
        // This is a raw list of payload dictionaries; appendValue renders each Map in it as a
        // dict.
        List payloads = new ArrayList();
        for (Object configDO : ConfigUtil.getOSXConfigurationsForXML(collectionID)) {
            OSXPayload payload = createPayload((DataObject) configDO);
            // Configurations without a macOS payload are skipped, so the payload count logged
            // below can be smaller than the number of configurations.
            if (payload != null) {
                payloads.add(payload.getPayloadDict());
            }
        }
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("PayloadContent", payloads);
        // Falls back to a name built from the id: collection 42 with no collectionName becomes
        // "Collection 42".
        profile.put("PayloadDisplayName", String.valueOf(collectionProps.getOrDefault("collectionName", "Collection " + collectionID)));
        profile.put("PayloadIdentifier", "com.dc.osx.collection." + collectionID);
        profile.put("PayloadOrganization", "DESKTOPCENTRAL");
        profile.put("PayloadType", "Configuration");
        profile.put("PayloadUUID", UUID.randomUUID().toString().toUpperCase());
        profile.put("PayloadVersion", 1);
        StringBuilder plist = new StringBuilder();
        plist.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        plist.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        plist.append("<plist version=\"1.0\">\n");
        appendValue(plist, profile);
        plist.append("</plist>\n");
        File file = new File(mobileConfigDir, collectionID + ".mobileconfig");
        // Creates the target folder first. Files.write then creates the file or truncates an
        // earlier profile of the same collection.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), plist.toString().getBytes(StandardCharsets.UTF_8));
        logger.log(Level.INFO, "Profile of collection {0} written with {1} payloads: {2}", new Object[]{collectionID, payloads.size(), file});
        return file;
    }

    /** The payload of one configuration; null when it has no macOS payload. */
    private OSXPayload createPayload(DataObject configDO) throws Exception {
        // A payload comes only from configurations with Webclips_OSX rows. A null DataObject or
        // any other configuration type gives null.
        if (configDO != null && configDO.containsTable("Webclips_OSX")) {
            return new OSXDO2WebClipsPayload().createPayload(configDO);
        }
        return null;
    }

    private static void appendValue(StringBuilder plist, Object value) {
        if (value instanceof Map) {
            plist.append("<dict>\n");
            for (Object entry : ((Map) value).entrySet()) {
                Map.Entry keyValue = (Map.Entry) entry;
                // An entry with a null value is left out entirely, key included, because a plist
                // key must be followed by a value.
                if (keyValue.getValue() != null) {
                    plist.append("<key>").append(escape(String.valueOf(keyValue.getKey()))).append("</key>\n");
                    appendValue(plist, keyValue.getValue());
                }
            }
            plist.append("</dict>\n");
        } else if (value instanceof List) {
            plist.append("<array>\n");
            for (Object item : (List) value) {
                appendValue(plist, item);
            }
            plist.append("</array>\n");
        } else if (value instanceof Boolean) {
            plist.append((Boolean) value ? "<true/>\n" : "<false/>\n");
        } else if (value instanceof Integer || value instanceof Long) {
            plist.append("<integer>").append(value).append("</integer>\n");
        } else if (value instanceof byte[]) {
            // Byte arrays, such as a web clip icon, are Base64-encoded inside a data element.
            plist.append("<data>").append(Base64.getEncoder().encodeToString((byte[]) value)).append("</data>\n");
        } else {
            plist.append("<string>").append(escape(String.valueOf(value))).append("</string>\n");
        }
    }

    private static String escape(String text) {
        // The ampersand is replaced first, so the ampersands added by the later replacements are
        // not escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
