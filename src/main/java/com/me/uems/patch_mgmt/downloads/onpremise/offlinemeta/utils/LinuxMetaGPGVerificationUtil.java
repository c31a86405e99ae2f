/*
 * Downloads each repository's Release and Release.gpg files for one Linux flavor and checks the
 * GPG signature. Only when the signature verifies does it store the Release file's last-modified
 * time and the SHA256 checksums of the meta files the caller asked about.
 * updateOfflineMetaReleaseDetails drives the flow and must run first, because it loads the proxy
 * settings into the proxyDetails field that downloadFile reads on every request. Release rows sit
 * in LinuxMetaReleaseDetails, keyed by RELEASE_FILE_ID, and checksum rows in
 * OfflineMetaChecksumDetails point to them; reads join the two tables by flavor. Downloaded files
 * must resolve under the Linux resource directory, and the flavor's release folder is deleted at
 * the end of every run.
 */
package com.me.uems.patch_mgmt.downloads.onpremise.offlinemeta.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.github.markusbernhardt.proxy.selector.pac.PacProxySelector;
import com.github.markusbernhardt.proxy.selector.pac.UrlPacScriptSource;
import com.me.devicemanagement.framework.server.cache.CacheAccess;
import com.me.devicemanagement.framework.server.cache.CacheDataType;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.patch.EPMPatchUtilImpl;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bouncycastle.openpgp.jcajce.JcaPGPPublicKeyRingCollection;

public class LinuxMetaGPGVerificationUtil {

    /**
     * Shares the offline meta download log, so messages from this class appear next to the rest of
     * that download flow.
     */
    private static final Logger LOGGER = Logger.getLogger("OfflineMetaDownloadLogger");
    private static final String SOURCE_CLASS = LinuxMetaGPGVerificationUtil.class.getName();
    /**
     * Both names are appended to the repository URL for the download and to the per-repository
     * folder for the local copy, so local and remote names always match.
     */
    private static final String releaseFileName = "Release";
    private static final String signatureFileName = "Release.gpg";
    /**
     * Labels returned by getChecksumType from the length of the hex digest; only entries labelled
     * SHA256 are persisted by the update flow.
     */
    private static final String MD5 = "MD5";
    private static final String SHA1 = "SHA1";
    private static final String SHA256 = "SHA256";
    /**
     * Instance state: set at the start of updateOfflineMetaReleaseDetails and read by each
     * downloadFile call. A downloadFile call made before it is set fails inside its own try block
     * and reports status 500.
     */
    private Properties proxyDetails;

    /**
     * Root directory of the linux patch resources
     */
    private static final Supplier<String> linuxResourceDirSupplier = () -> DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "client-data" + File.separator + "patch-resources" + File.separator + "linux";


    /**
     * Returns true only when the flavor ID appears in the comma-separated
     * GPG_VERIFICATION_APPLICABLE_FLAVORS value. For example, "3,7" gives true for 7 and false for
     * 17, because entries are compared as whole strings with no trimming, so " 7" would not match
     * 7.
     */
    public boolean isVerificationRequiredForFlavor(int flavor) {

        CacheDataType<String> verificationRequiredFlavorsCache = CacheAccess.getStringImpl().ServerCache.key("GPG_VERIFICATION_APPLICABLE_FLAVORS");
        String verificationRequiredFlavorsStr = verificationRequiredFlavorsCache.get();

        // On a cache miss the value is read from the patch crawler params and cached for 24*60*60
        // = 86400 seconds, so a change to the param can take up to a day to apply.
        if (verificationRequiredFlavorsStr == null) {
            verificationRequiredFlavorsStr = new EPMPatchUtilImpl().getPatchCrawlerParamsValue("GPG_VERIFICATION_APPLICABLE_FLAVORS");
            verificationRequiredFlavorsCache.set(verificationRequiredFlavorsStr, 24 * 60 * 60);
        }

        // A missing or empty list means no flavor needs verification, and the caller skips the
        // whole release sync.
        if (verificationRequiredFlavorsStr == null || verificationRequiredFlavorsStr.isEmpty()) return false;

        List<String> verificationRequiredFlavors = Arrays.asList(verificationRequiredFlavorsStr.split(","));
        return verificationRequiredFlavors.contains(String.valueOf(flavor));
    }

    /**
     * Downloads the Release & Release.gpg files and verifies the signature before updating the metadata details
     *
     */
    public void updateOfflineMetaReleaseDetails(LinuxOfflineMetaUtil.SyncFlavor syncFlavor, List<LinuxOfflineMetaUtil.OfflineMetaDetails> offlineMetaList) {

        String sourceMethod = "updateOfflineMetaReleaseDetails";
        try {
            // Loaded before the flavor check so that every later downloadFile call in this run
            // uses the current proxy configuration.
            proxyDetails = ApiFactoryProvider.getServerSettingsAPI().getProxyConfiguration();

            boolean isVerificationRequired = this.isVerificationRequiredForFlavor(syncFlavor.flavorID);

            if (!isVerificationRequired) {
                SyMLogger.info(LOGGER, SOURCE_CLASS, sourceMethod, "GPG Meta verification not required for the flavor: " + syncFlavor.flavorName);
                return;
            }

            SyMLogger.info(LOGGER, SOURCE_CLASS, sourceMethod, "GPG Meta verification required for the flavor: " + syncFlavor.flavorName);

            /**
             * Get all the supported metafile names
             */
            Set<String> supportedFiles = offlineMetaList.stream()
                .map(meta -> meta.filePath)
                .map(filePath -> filePath.substring(filePath.indexOf("dists/") + 6))
                .map(filePath -> filePath.substring(filePath.indexOf('/') + 1))
                .collect(Collectors.toSet());

            /**
             * Fetch the repository names from the received meta file paths
             */
            List<String> repoNames = offlineMetaList.stream().map(offlineMetaDetail -> offlineMetaDetail.filePath).map(LinuxMetaGPGVerificationUtil::extractRepoName).distinct().collect(Collectors.toList());
            // All entries are assumed to share the first entry's base URL. For
            // ".../ubuntu/dists/jammy/main/binary-amd64/Packages.gz", supportedFiles above keeps
            // "main/binary-amd64/Packages.gz", the repo is "jammy" and the base is
            // ".../ubuntu/dists/".
            String baseUrl = extractBaseURL(offlineMetaList.get(0).filePath);

            // Each distinct repo is handled on its own; the continue statements move on to the
            // next repo, while an exception ends the whole sync.
            for (String repo : repoNames) {

                // The Release files sit directly under dists/<repo>/ remotely and are stored
                // locally under <release folder>/<repo>/.
                String releaseFileLocation = baseUrl + repo + '/';
                String destinationFileLocation = getReleaseFolderLocation(syncFlavor.flavorName) + File.separator + repo + File.separator;
                // The same headers object is passed to both downloads, so the If-Modified-Since
                // value and the User-Agent that downloadFile adds apply to the Release file and to
                // the signature alike.
                Properties headers = new Properties();

                /**
                 * Fetch the details of the releaseFile from the DB
                 */
                Optional<ReleaseFileDetails> releaseFileDetails = getReleaseFileDetails(syncFlavor.flavorID, repo);
                // These stay null when no row exists for this flavor and repo, which later makes
                // addOrUpdateReleaseFileDetails insert a new row instead of updating.
                Long releaseFileId = null;
                String modifiedTimeString = null;

                if (releaseFileDetails.isPresent()) {
                    ReleaseFileDetails details = releaseFileDetails.get();
                    releaseFileId = details.getReleaseFileId();
                    Long lastModifiedTime = details.getLastModifiedTime();
                    modifiedTimeString = LinuxOfflineMetaUtil.getInstance().getLastModifiedTimeAsString(lastModifiedTime);
                    // The stored millisecond time is turned back into an HTTP date string so the
                    // server can answer 304 when the Release file has not changed.
                    headers.setProperty("If-Modified-Since", modifiedTimeString);
                }

                // The signature is fetched whatever the Release status is. Each call returns a map
                // whose "statusCode" is always set, with 500 standing for any exception inside
                // downloadFile.
                Map<String, String> releaseFileDownloadResponse = this.downloadFile(releaseFileLocation + releaseFileName, destinationFileLocation + releaseFileName, headers);
                Map<String, String> signFileDownloadResponse = this.downloadFile(releaseFileLocation + signatureFileName, destinationFileLocation + signatureFileName, headers);
                int statusCode = Integer.parseInt(releaseFileDownloadResponse.get("statusCode"));
                int signStatusCode = Integer.parseInt(signFileDownloadResponse.get("statusCode"));

                // Only the Release status decides the not-modified case; the signature status is
                // ignored here.
                if (statusCode == 304) {
                    /**
                     * Not modified was returned, no need to download the files
                     */
                    SyMLogger.info(LOGGER, SOURCE_CLASS, sourceMethod, "Meta Release data already up to date for the Repo: " + repo);
                    continue;
                } else if (statusCode == 200 && signStatusCode == 200) {

                    /*
                     * Only if the release is downloaded successfully try for signature verification
                     * */
                    try {
                        // Verification reads the two local files written just above, takes the RSA
                        // key IDs from the signature, looks up the matching public keys and checks
                        // the Release content against them.
                        PatchGPGSignatureVerifier patchGPGSignatureVerifier = new PatchGPGSignatureVerifier(destinationFileLocation + releaseFileName, destinationFileLocation + signatureFileName);
                        List<String> keys = patchGPGSignatureVerifier.fetchRSAKeys();
                        JcaPGPPublicKeyRingCollection publicKeyCollection = patchGPGSignatureVerifier.findPublicKeys(keys);
                        boolean valid = patchGPGSignatureVerifier.verifySignature(publicKeyCollection);

                        // On a failed check the repo is skipped and no time or checksum is stored,
                        // so the next run downloads and verifies again.
                        if (!valid) {
                            SyMLogger.warning(LOGGER, SOURCE_CLASS, sourceMethod, "Meta Release data file signature verification failed for the Repo: " + repo);
                            continue;
                        }

                    } catch (Exception e) {
                        // Any verifier exception is logged and treated like a failed signature for
                        // this repo only.
                        SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod, "Exception Occurred in LinuxMetaGPGVerificationUtil: Signature verification process failed: ", e);
                        continue;
                    }

                    // The stored last-modified time is written only after the signature is
                    // verified. If the checksum details cannot be saved, the previous state is
                    // restored so that the next run fetches the Release file again.
                    String previousModifiedTimeString = modifiedTimeString;
                    // A verified Release file with no Last-Modified header raises an exception,
                    // which is wrapped at the outer catch and stops the remaining repos.
                    if ((releaseFileDownloadResponse.get("lastModifiedTime") != null)) {
                        modifiedTimeString = releaseFileDownloadResponse.get("lastModifiedTime");
                        // Returns the existing ID after updating its time, or the new generated ID
                        // after inserting a row; that ID links the checksum rows written below.
                        releaseFileId = addOrUpdateReleaseFileDetails(releaseFileId, repo, syncFlavor.flavorID, destinationFileLocation + releaseFileName, modifiedTimeString);
                    } else {
                        throw new IllegalStateException("Release file download status: success, Last modified time is absent in response");
                    }

                    /*
                     * Only if the Release and Sign files verified, update the checksum details which would then trigger the meta file download
                     * */
                    List<MetaDetails> metaDetails = extractChecksumDetailsFromReleaseFile(releaseFileId, destinationFileLocation + releaseFileName, supportedFiles).stream().
                        filter(detail -> detail.getChecksumType().equals(SHA256)).collect(Collectors.toList());
                    // The Release row is already committed at this point, so a failure while
                    // saving checksums needs the manual rollback below.
                    try {
                        this.addOrUpdateMetaChecksumDetails(syncFlavor, metaDetails);
                    } catch (Exception e) {
                        // The previous time is restored for an existing row, and a row created in
                        // this run is deleted, so the next run does not get 304 while the
                        // checksums are still missing.
                        if (previousModifiedTimeString != null) {
                            addOrUpdateReleaseFileDetails(releaseFileId, repo, syncFlavor.flavorID, destinationFileLocation + releaseFileName, previousModifiedTimeString);
                        } else {
                            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("LinuxMetaReleaseDetails", "RELEASE_FILE_ID"), releaseFileId, QueryConstants.EQUAL));
                        }
                        // Rethrown so the outer catch wraps it and the sync reports failure.
                        throw e;
                    }
                } else {
                    // Any other mix of statuses, such as Release 200 with signature 404, or a 500
                    // from an exception, skips the repo without touching the database.
                    SyMLogger.warning(LOGGER, SOURCE_CLASS, sourceMethod, "Meta Release data download failed for the Repo: " + repo);
                    continue;
                }
            }
        } catch (Exception e) {
            // Every failure reaches the caller as this unchecked exception.
            throw new RuntimeException("Sync of offline meta release files details failed", e);
        } finally {
            /***
             * Delete the contents of the release directory
             */
            String releaseDirectoryLocation = getReleaseFolderLocation(syncFlavor.flavorName);
            // Runs on success, on skip and on failure, so downloaded Release files never outlive a
            // run; a failed delete is only logged.
            try {
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(releaseDirectoryLocation);
            } catch (Exception e) {
                SyMLogger.warning(LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred when deleting the linux meta release folder", e);
            }
        }
    }

    /**
     * Downloads the file from the source URL to the destination URL
     *
     * @param sourceURL
     * @param destinationURL
     * @return
     * @throws IOException
     */
    public Map<String, String> downloadFile(String sourceURL, String destinationURL, Properties headers) throws IOException {

        // Reports failures through "statusCode" instead of throwing: 200 writes the body to disk
        // and may add "lastModifiedTime", 304 and other codes just record the code, and any
        // exception records 500. Only closing the streams in finally can throw IOException.
        String sourceMethod = "downloadFile";
        Map<String, String> response = new HashMap<>();
        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream os = null;

        String proxyScript = null;
        String host = null;
        Integer port = null;
        try {
            URL httpUrl = new URL(sourceURL);

            // With a PAC script enabled, the selector is asked about this exact URL. The loop
            // keeps the last entry that has a socket address; DIRECT entries have none, so if all
            // are DIRECT the host stays null and the connection goes direct.
            if (proxyDetails.containsKey("proxyScriptEna") && proxyDetails.get("proxyScriptEna").toString().equals("1")) {
                proxyScript = (String) proxyDetails.get("proxyScript");
                PacProxySelector pacProxySelector = new PacProxySelector(new UrlPacScriptSource(proxyScript));
                List<Proxy> proxyList = pacProxySelector.select(new URI(sourceURL));
                if (proxyList != null && !proxyList.isEmpty()) {
                    for (Proxy proxy : proxyList) {
                        SocketAddress address = proxy.address();
                        if (address != null) {
                            host = ((InetSocketAddress) address).getHostName();
                            port = ((InetSocketAddress) address).getPort();
                        }
                    }
                }
            } else if (proxyDetails.containsKey("proxyHost") && proxyDetails.containsKey("proxyPort")) {
                host = (String) proxyDetails.get("proxyHost");
                port = Integer.parseInt((String) proxyDetails.get("proxyPort"));
            }

            String userName = (String) proxyDetails.get("proxyUser");
            String password = (String) proxyDetails.get("proxyPass");
            // Authenticator.setDefault is JVM-wide, so the credentials stay in place after this
            // call; the authenticator answers only proxy challenges and returns null for server
            // challenges.
            if (userName != null && password != null) {
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if (getRequestorType() == RequestorType.PROXY) {
                            return new PasswordAuthentication(userName, password.toCharArray());
                        }
                        return null;
                    }
                });
            }

            /* Getting the user agent string */
            String userAgent = null;
            // The user agent falls back in order: the patch API value, then the http.agent system
            // property, then a fixed client name.
            if(ApiFactoryProvider.getEPMPatchUtilAPI().getUserAgent() != null){
                userAgent = ApiFactoryProvider.getEPMPatchUtilAPI().getUserAgent();
            }

            if(userAgent == null){
                /* If user agent string set is not available then use default */
                userAgent = System.getProperty("http.agent");

                if (userAgent == null) {
                    userAgent = "Sample Patch Client";
                }
            }

            // Allows callers without conditional headers; the User-Agent put afterwards also lands
            // in the caller's object when one was passed.
            if(headers == null){
                headers = new Properties();
            }

            /* Adding user agent string to the header */
            headers.put("User-Agent", userAgent);

            // A proxy is used only when a host was found above; the port stays null only if the
            // host is null, so the InetSocketAddress never gets a null port here.
            if (host != null) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
                connection = (HttpURLConnection) httpUrl.openConnection(proxy);
            } else {
                connection = (HttpURLConnection) httpUrl.openConnection();
            }

            /**
             * If additional headers are provided add them
             */
            for (String header : headers.stringPropertyNames()) {
                // Sends every header, including User-Agent and any If-Modified-Since set by the
                // caller.
                connection.setRequestProperty(header, headers.getProperty(header));
            }
            // 15-second connect and 30-second read timeouts; a timeout raises an exception that is
            // reported as status 500.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // getResponseCode sends the request; redirects are left to HttpURLConnection's default
            // handling.
            int responseCode = connection.getResponseCode();

            if (responseCode == 200) {
                // Create the destination file object
                File actualFile = new File(destinationURL);
                // Canonical paths resolve ".." and links before the prefix check, so a destination
                // that resolves outside the Linux resource directory raises an exception, and
                // nothing is written.
                if (!actualFile.getCanonicalPath().startsWith(new File(linuxResourceDirSupplier.get()).getCanonicalPath())) {
                    throw new IllegalStateException("Filepath is outside of the target dir: " + actualFile.getCanonicalPath());
                }

                //Create parent folder if not present
                actualFile.getParentFile().mkdirs();

                // Get input stream from the connection
                in = new BufferedInputStream(connection.getInputStream());

                // Get output stream in to file
                os = new FileOutputStream(actualFile);

                byte[] buffer = new byte[4096];
                // Caps the body at 100 * 1024 * 1024 = 104857600 bytes. The check runs before each
                // write, so the last chunk that crosses the limit is not written, and the
                // resulting exception is reported as status 500.
                long maxFileSize = 100L * 1024 * 1024;  // 100MB
                int bytesRead = -1;
                long totalBytesRead = 0;

                while ((bytesRead = in.read(buffer)) != -1) {
                    totalBytesRead += bytesRead;

                    if (totalBytesRead > maxFileSize) {
                        throw new IOException("Download failed: file content size exceeds the maximum limit");
                    }

                    os.write(buffer, 0, bytesRead);
                }
                SyMLogger.info(LOGGER, SOURCE_CLASS, sourceMethod, "File downloaded successfully: " + sourceURL);

                // Get the response headers
                Map<String, List<String>> responseHeaders = connection.getHeaderFields();
                // The Last-Modified header is passed on as the raw date string; converting it to
                // milliseconds happens later in addOrUpdateReleaseFileDetails.
                List<String> lastModified = responseHeaders.get("Last-Modified");
                if (lastModified != null && !lastModified.isEmpty()) {
                    String lastModifiedString = lastModified.get(0);
                    response.put("lastModifiedTime", lastModifiedString);
                }
            } else if (responseCode == 304) {
                /**
                 * File has not been modified since last download
                 */
                SyMLogger.info(LOGGER, SOURCE_CLASS, sourceMethod, "File has not been modified since last download: " + sourceURL);
            } else {
                SyMLogger.warning(LOGGER, SOURCE_CLASS, sourceMethod, "Failed to download file. Server replied with HTTP code: " + responseCode);
            }
            // Set for every response code on the non-exception path, so callers can always parse
            // "statusCode".
            response.put("statusCode", String.valueOf(responseCode));
        } catch (Exception e) {
            SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod, "Failed to download file: " + sourceURL, e);
            // The early return still runs the finally block, so any opened stream or connection is
            // closed.
            response.put("statusCode", String.valueOf(500));
            return response;
        } finally {
            // Close the output stream and input stream
            if (os != null) {
                os.close();
            }
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    /**
     * Adds or updates the checksum details of the meta files
     *
     * @param syncFlavor
     * @param details    List of MetaDetails
     */
    public void addOrUpdateMetaChecksumDetails(LinuxOfflineMetaUtil.SyncFlavor syncFlavor, List<MetaDetails> details) {

        // Loads every checksum row of the flavor through the join, updates the row whose release
        // ID and file path match each detail, and adds a row for the rest. Existing rows not named
        // in details are left as they are.
        String sourceMethod = "addOrUpdateChecksumDetails";

        try {
            boolean newData = false;

            DataObject metaDetailsDO = getMetaChecksumDetailsDO(syncFlavor.flavorID);

            // With no existing rows a fresh DataObject is built, and it must be persisted with add
            // instead of update.
            if (metaDetailsDO == null || metaDetailsDO.isEmpty()) {
                metaDetailsDO = SyMUtil.getPersistence().constructDataObject();
                newData = true;
            }

            for (MetaDetails detail : details) {
                // A checksum row is identified by its release file ID and file path together, so
                // the same path under two repos stays as two rows.
                Criteria criteria = new Criteria(Column.getColumn("OfflineMetaChecksumDetails", "RELEASE_FILE_ID"), detail.getReleaseFileId(), QueryConstants.EQUAL).
                    and(new Criteria(Column.getColumn("OfflineMetaChecksumDetails", "FILE_PATH"), detail.getFilePath(), QueryConstants.EQUAL));
                Row existingRow = metaDetailsDO.getRow("OfflineMetaChecksumDetails", criteria);

                if (existingRow != null) {
                    existingRow.set("FILE_SIZE", detail.getFileSize());
                    existingRow.set("CHECKSUM", detail.getChecksum());
                    existingRow.set("CHECKSUM_TYPE", detail.getChecksumType());
                    metaDetailsDO.updateRow(existingRow);
                    continue;
                }

                Row checksumDetailRow = new Row("OfflineMetaChecksumDetails");
                checksumDetailRow.set("FILE_PATH", detail.getFilePath());
                checksumDetailRow.set("FILE_SIZE", detail.getFileSize());
                checksumDetailRow.set("CHECKSUM", detail.getChecksum());
                checksumDetailRow.set("CHECKSUM_TYPE", detail.getChecksumType());
                checksumDetailRow.set("RELEASE_FILE_ID", detail.getReleaseFileId());
                metaDetailsDO.addRow(checksumDetailRow);
            }
            // add inserts a new DataObject; update persists the changes and the added rows tracked
            // by the loaded one.
            if (newData) {
                SyMUtil.getPersistence().add(metaDetailsDO);
            } else {
                SyMUtil.getPersistence().update(metaDetailsDO);
            }
        } catch (Exception e) {
            SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod, "Failed to update the checksum details from the Release file: ", e);
            // Rethrown so updateOfflineMetaReleaseDetails can roll back the Release time it has
            // just stored.
            throw new RuntimeException("Failed to update the checksum details from the Release file", e);
        }
    }

    /**
     * Adds the release file details if the release file is not found else update the last modified time
     *
     * @param releaseFileId
     * @param repo
     * @param flavorId
     * @param filePath
     * @param lastModified
     * @return
     */
    public Long addOrUpdateReleaseFileDetails(Long releaseFileId, String repo, Integer flavorId, String filePath, String lastModified) {
        // Converts the HTTP date string to milliseconds first, so a string that cannot be parsed
        // fails before any database write.
        String sourceMethod = "addOrUpdateReleaseFileDetails";

        try {

            long lastModifiedTimeInMillis = LinuxOfflineMetaUtil.getInstance().getLastModifiedTimeAsMilliSec(lastModified);

            // With a known ID only LAST_MODIFIED_TIME changes; repo, flavor and path keep the
            // values they were created with.
            if (releaseFileId != null) {
                UpdateQuery updateQuery = new UpdateQueryImpl("LinuxMetaReleaseDetails");
                Criteria criteria = new Criteria(new Column("LinuxMetaReleaseDetails", "RELEASE_FILE_ID"), releaseFileId, QueryConstants.EQUAL);
                updateQuery.setCriteria(criteria);
                updateQuery.setUpdateColumn("LAST_MODIFIED_TIME", lastModifiedTimeInMillis);
                SyMUtil.getPersistence().update(updateQuery);
                return releaseFileId;
            }

            DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
            Row row = new Row("LinuxMetaReleaseDetails");
            row.set("OS_REPO", repo);
            row.set("FLAVOR_ID", flavorId);
            row.set("FILE_PATH", filePath);
            row.set("LAST_MODIFIED_TIME", lastModifiedTimeInMillis);
            dataObject.addRow(row);
            // The DataObject returned by add holds the generated RELEASE_FILE_ID, which is read
            // back for the caller.
            dataObject = SyMUtil.getPersistence().add(dataObject);
            Row persistedRow = dataObject.getFirstRow("LinuxMetaReleaseDetails");
            return persistedRow.getLong("RELEASE_FILE_ID");

        } catch (Exception e) {
            throw new RuntimeException("Failed to fetch Release file details: ", e);
        }
    }

    /**
     * Get the details of the releaseFile from the DB
     *
     * @param flavorId
     * @return
     */
    public Optional<ReleaseFileDetails> getReleaseFileDetails(Integer flavorId, String repoName) {

        // Looks up the row by repo and flavor together; if several rows match, only the first
        // returned is used.
        try {
            // Define the Table and select columns
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("LinuxMetaReleaseDetails"));
            selectQuery.addSelectColumn(Column.getColumn("LinuxMetaReleaseDetails", "RELEASE_FILE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("LinuxMetaReleaseDetails", "OS_REPO"));
            selectQuery.addSelectColumn(Column.getColumn("LinuxMetaReleaseDetails", "FILE_PATH"));
            selectQuery.addSelectColumn(Column.getColumn("LinuxMetaReleaseDetails", "LAST_MODIFIED_TIME"));
            Criteria criteria = new Criteria(Column.getColumn("LinuxMetaReleaseDetails", "OS_REPO"), repoName, QueryConstants.EQUAL).and(
                new Criteria(Column.getColumn("LinuxMetaReleaseDetails", "FLAVOR_ID"), flavorId, QueryConstants.EQUAL)
            );
            selectQuery.setCriteria(criteria);

            DataObject metaDetailsDO = SyMUtil.getPersistence().get(selectQuery);
            Iterator iterator = metaDetailsDO.getRows("LinuxMetaReleaseDetails");

            // No matching row returns Optional.empty, which the caller treats as a first download
            // without If-Modified-Since.
            if (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long releaseFileId = row.getLong("RELEASE_FILE_ID");
                String filePath = row.getString("FILE_PATH");
                Long lastModifiedTime = row.getLong("LAST_MODIFIED_TIME");
                return Optional.of(new ReleaseFileDetails(releaseFileId, repoName, flavorId, filePath, lastModifiedTime));
            }

        } catch (Exception e) {
            throw new RuntimeException("Failed to fetch Release file details: ", e);
        }
        return Optional.empty();
    }

    /**
     * Fetch the checksum details from the release file
     *
     * @param releaseFileId
     * @param releaseFileName
     * @param supportedFiles
     * @return
     * @throws IOException
     */
    public List<MetaDetails> extractChecksumDetailsFromReleaseFile(Long releaseFileId, String releaseFileName, Set<String> supportedFiles) throws IOException {

        // Returns one entry for each Release line of the form "<checksum> <size> <path>" whose
        // path exactly equals a supported file. A Debian Release file lists files under several
        // hash sections, so one path can give MD5, SHA1 and SHA256 entries.
        String sourceMethod = "extractChecksumDetailsFromReleaseFile";
        BufferedReader reader = null;
        List<MetaDetails> metaDetails = new ArrayList<>();
        try {

            // Create the destination file object
            File actualFile = new File(releaseFileName);
            // Applies the same canonical-path rule as downloadFile before the file is opened.
            if (!actualFile.getCanonicalPath().startsWith(new File(linuxResourceDirSupplier.get()).getCanonicalPath())) {
                throw new IllegalStateException("Filepath is outside of the target dir: " + actualFile.getCanonicalPath());
            }

            reader = new BufferedReader(new FileReader(releaseFileName));
            String line;

            Predicate<String> isSupportedMetaFile = row -> supportedFiles.stream().anyMatch(row::contains);

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Skips headers such as "Origin:" or "SHA256:" that lack a "/" or "." and so
                // cannot name a meta file.
                if (!(line.contains("/") && line.contains("."))) {
                    continue;
                }

                // Split the line into parts
                String[] parts = line.split("\\s+");

                // Only three-token lines are used. For example "<64 hex chars> 12345
                // main/binary-amd64/Packages.gz" becomes a SHA256 entry with size 12345.
                if (parts.length == 3) {
                    String checksum = parts[0];
                    String fileSize = parts[1];
                    String metaFilePath = parts[2];

                    /**
                     * Check if it is in our metafile list
                     */
                    if (supportedFiles.stream().noneMatch(metaFilePath::equals)) {
                        continue;
                    }

                    // A size that is not a number throws here; the catch below then returns the
                    // entries collected so far instead of failing.
                    MetaDetails metaDetail = new MetaDetails(releaseFileId, metaFilePath, Long.valueOf(fileSize), checksum, getChecksumType(checksum));
                    metaDetails.add(metaDetail);
                }
            }
        } catch (Exception e) {
            SyMLogger.error(LOGGER, SOURCE_CLASS, sourceMethod, "Exception occurred when extracting checksum data from the Release file", e);
            // Partial results are returned after logging, so the caller may store fewer checksums
            // than the Release file lists.
            return metaDetails;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return metaDetails;
    }

    /**
     * Get the DataObject of the checksum details
     *
     * @param flavorId
     * @return
     * @throws DataAccessException
     */
    private DataObject getMetaChecksumDetailsDO(Integer flavorId) throws DataAccessException {
        // Define the Table and Join Objects
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OfflineMetaChecksumDetails"));
        // The inner join keeps only checksum rows whose release row exists, and it lets the flavor
        // filter apply to the release table.
        Join join = new Join("OfflineMetaChecksumDetails", "LinuxMetaReleaseDetails",
            new String[]{"RELEASE_FILE_ID"}, new String[]{"RELEASE_FILE_ID"}, Join.INNER_JOIN);
        selectQuery.addJoin(join);

        // Both tables' columns are selected so each checksum row can be matched to its repo name
        // without a second query.
        selectQuery.addSelectColumn(Column.getColumn("OfflineMetaChecksumDetails", "ID"));
        selectQuery.addSelectColumn(Column.getColumn("OfflineMetaChecksumDetails", "RELEASE_FILE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("OfflineMetaChecksumDetails", "FILE_PATH"));
        selectQuery.addSelectColumn(Column.getColumn("OfflineMetaChecksumDetails", "FILE_SIZE"));
        selectQuery.addSelectColumn(Column.getColumn("OfflineMetaChecksumDetails", "CHECKSUM"));
        selectQuery.addSelectColumn(Column.getColumn("OfflineMetaChecksumDetails", "CHECKSUM_TYPE"));
        selectQuery.addSelectColumn(Column.getColumn("LinuxMetaReleaseDetails", "RELEASE_FILE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("LinuxMetaReleaseDetails", "OS_REPO"));

        // Filters by flavor only, so rows from every repo of that flavor are returned together.
        Criteria criteria = new Criteria(Column.getColumn("LinuxMetaReleaseDetails", "FLAVOR_ID"), flavorId, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Fetch the checksum details from the db for all the meta files that were found in the release files
     *
     * @param flavorId
     * @return
     */
    public List<MetaDetails> getMetaChecksumDetails(Integer flavorId) {

        // Builds one entry for each stored checksum row, taking the repo name from the joined
        // release row with the same RELEASE_FILE_ID.
        String sourceMethod = "getMetaChecksumDetails";
        List<MetaDetails> metaDetailsList = new ArrayList<>();
        try {
            DataObject metaDetailsDO = getMetaChecksumDetailsDO(flavorId);
            Iterator iterator = metaDetailsDO.getRows("OfflineMetaChecksumDetails");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Long id = row.getLong("ID");
                Long releaseFileId = row.getLong("RELEASE_FILE_ID");
                String filePath = row.getString("FILE_PATH");
                Long fileSize = row.getLong("FILE_SIZE");
                String checksum = row.getString("CHECKSUM");
                String checksumType = row.getString("CHECKSUM_TYPE");

                Criteria releaseFileCriteria = new Criteria(Column.getColumn("LinuxMetaReleaseDetails", "RELEASE_FILE_ID"), releaseFileId, QueryConstants.EQUAL);
                Row releaseFileRow = metaDetailsDO.getRow("LinuxMetaReleaseDetails", releaseFileCriteria);
                // The inner join ensures a matching release row exists for every checksum row
                // returned.
                String repoName = releaseFileRow.getString("OS_REPO");

                metaDetailsList.add(new MetaDetails(id, releaseFileId, repoName, filePath, fileSize, checksum, checksumType));
            }
            return metaDetailsList;
        } catch (Exception e) {
            throw new RuntimeException("Exception occurred while fetching meta file checksum details", e);
        }
    }

    /**
     * Fetches the repo name from the file path url [Eg: (http://archive.ubuntu.com/ubuntu/dists/.../readme.html) ==> (Repo Name: /..)]
     *
     * @param filePath
     * @return
     */
    public static String extractRepoName(String filePath) {
        // Regular expression pattern to match everything after "dists/" until the next "/"
        String regex = "dists/([^\\/]+)";

        // Takes the first "dists/" segment: ".../ubuntu/dists/jammy-updates/main/..." gives
        // "jammy-updates". A path without "dists/" followed by a segment throws.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(filePath);

        if (matcher.find()) {
            return matcher.group(1);
        }

        // Throw an exception if the repo name is not found
        throw new IllegalArgumentException("Repo name not found in URL");
    }

    /**
     * Gets the path until "dists/" (Eg: https://in.archive.ubuntu.com/ubuntu/dists/ ==> (File Path))
     *
     * @param filePath
     * @return
     */
    private static String extractBaseURL(String filePath) {
        // The lazy match stops at the first "dists/", so ".../ubuntu/dists/jammy/..." returns
        // ".../ubuntu/dists/", ending with the slash that the repo name is appended to.
        String regex = "^(.*?dists/)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(filePath);

        if (matcher.find()) {
            return matcher.group(1);
        } else {
            throw new IllegalArgumentException("Base URL not found in the provided file path.");
        }
    }

    /**
     * Fetch the checksum type from the received checksum in the Release file
     *
     * @param checksum
     * @return
     */
    private static String getChecksumType(String checksum) {
        // The checksum type is inferred only from the number of hex characters: 32 means MD5, 40
        // means SHA1 and 64 means SHA256; any other length is labelled UNKNOWN and then dropped by
        // the SHA256 filter.
        switch (checksum.length()) {
            case 32:
                return MD5;
            case 40:
                return SHA1;
            case 64:
                return SHA256;
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Fetches the folderLocation of the Release file
     *
     * @param flavor
     * @return
     */
    private static String getReleaseFolderLocation(String flavor) {
        // Gives <linux resource dir>/<flavor name>/offline-meta/release, the folder that holds the
        // per-repo downloads and is deleted after each sync.
        return linuxResourceDirSupplier.get() + File.separator + flavor + File.separator + "offline-meta" + File.separator + "release";
    }
}
