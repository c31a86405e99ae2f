package com.me.mdm.server.ios.apns.service;

import com.me.mdm.api.error.APIHTTPException;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A file of the APNs setup the administrator downloads, answered Base64 encoded: by file type 1 the
 * vendor-signed CSR, 2 the CSR to have signed manually, 3 the APNs certificate, 4 its private key.
 */
public abstract class APNsDownloadImpl {

    protected Logger logger = Logger.getLogger("MDMEnrollment");

    protected Long customerId;

    protected APNsDownloadImpl(Long customerId) throws Exception {
        this.customerId = customerId;
    }

    /** The download of the file type; COM0005 for another type. */
    public static APNsDownloadImpl getInstance(Integer fileType, Long customerId) throws Exception {
        if (fileType == null) {
            throw new APIHTTPException("COM0005", new Object[]{"fileType"});
        }
        switch (fileType) {
            case 1:
                return new VendorSignedCSRDownloadHandler(customerId);
            case 2:
                return new ManualCSRDownloadHandler(customerId);
            case 3:
                return new APNsCertDownloadHandler(customerId);
            case 4:
                return new APNsPrivateKeyDownloadHandler(customerId);
            default:
                throw new APIHTTPException("COM0005", new Object[]{"fileType"});
        }
    }

    /** The path of the file to download. */
    protected abstract String getFilePath(Long customerId) throws Exception;

    /** Counts the download; the file types without usage tracking count nothing. */
    protected void addTrackingData() {
    }

    /** The file's content, Base64 encoded; SCN0002 when the file is not there. */
    public String getFileContent() throws Exception {
        String filePath = getFilePath(customerId);
        File file = filePath == null ? null : new File(filePath);
        if (file == null || !file.isFile()) {
            logger.log(Level.WARNING, "APNs download: file {0} not found", filePath);
            throw new APIHTTPException("SCN0002");
        }
        String content = Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
        addTrackingData();
        return content;
    }
}
