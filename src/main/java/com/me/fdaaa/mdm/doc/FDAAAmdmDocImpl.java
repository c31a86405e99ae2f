package com.me.fdaaa.mdm.doc;

import com.adventnet.persistence.DataObject;
import com.me.mdm.server.factory.MDMApiFactoryProvider;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The addresses the devices download the documents' server copies from. A server copy lies below the customer data
 * folder (MDMUtilAPI.getCustomerDataParentPath, where the document API stores it); its address is the server's base
 * address followed by the copy's path below that folder, each part URL-encoded. A path outside that folder gets no
 * address.
 */
public class FDAAAmdmDocImpl {

    private static final Logger LOGGER = Logger.getLogger("MDMDocsLogger");

    /**
     * The download address of each of the file paths, by path; the paths outside the customer data folder are left
     * out. The server copies' rows (dataObject) are not needed for it.
     */
    public HashMap<String, String> getAgentDownloadUrl(String serverBaseUrl, Collection<String> filePaths, DataObject dataObject) throws IOException {
        HashMap<String, String> downloadUrls = new HashMap<>();
        String dataFolder = new File(MDMApiFactoryProvider.getMDMUtilAPI().getCustomerDataParentPath()).getCanonicalPath() + File.separator;
        String baseUrl = serverBaseUrl.endsWith("/") ? serverBaseUrl.substring(0, serverBaseUrl.length() - 1) : serverBaseUrl;
        for (String filePath : filePaths) {
            if (filePath == null || downloadUrls.containsKey(filePath)) {
                continue;
            }
            String canonicalPath = new File(filePath).getCanonicalPath();
            if (!canonicalPath.startsWith(dataFolder)) {
                LOGGER.log(Level.WARNING, "The document file {0} is outside the customer data folder: no download address", filePath);
                continue;
            }
            StringBuilder url = new StringBuilder(baseUrl);
            for (String part : canonicalPath.substring(dataFolder.length()).replace(File.separatorChar, '/').split("/")) {
                url.append('/').append(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
            }
            downloadUrls.put(filePath, url.toString());
        }
        return downloadUrls;
    }
}
