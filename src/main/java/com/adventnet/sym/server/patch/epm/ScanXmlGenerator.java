/*
 * Records downloaded patch, vulnerability, compliance and quarantine resource files as global
 * metadata entries. Each register method turns a platform code and file name into a data key,
 * replication order, data status and file path, and hands them to
 * DCMetaDataUtil.addOrUpdateGlobalMetaData as a Properties set. Several of these methods then
 * regenerate global metadata and push the change to customer metadata for that platform. The
 * remaining methods zip a directory's files through ZipCreator and the file access API, extract an
 * archive through ZSecZipSanitizer with one retry, query products whose version differs from the
 * local copy, and copy agent binaries into client-data before registering them.
 */
package com.adventnet.sym.server.patch.epm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.adventnet.sym.server.patch.util.PatchConstants;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.ZipCreator;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.zoho.security.validator.zip.ZSecZipSanitizer;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScanXmlGenerator {
    /**
     * Every log call in this class goes to this logger. The SyMLogger.error calls pass it together
     * with sourceClass.
     */
    private static Logger logger = Logger.getLogger("PatchManagementLogger");
    private static Logger actionLogger = Logger.getLogger("PatchActionLogger");

    /**
     * Passed as the class label to SyMLogger.error by the vulnerable-resource and compliance
     * methods.
     */
    static String sourceClass = "ScanXmlGenerator";

    /**
     * Reads the required keys "platform" and "fileName" from props, plus the optional "checkSum",
     * "checkSumType" and "externalDownloadURL". A missing or non-numeric platform makes
     * Integer.valueOf throw, and a null fileName fails at the first equals call. Both exceptions
     * are logged and rethrown by the catch below. A platform and file name pair that matches no
     * branch is logged as a warning and the method returns without writing anything.
     */
    public static void generateLocalPatchResources(final HashMap<String, String> props) throws Exception {

        final DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
        try {
            final Properties metaDataProps = new Properties();
            // "unknown" is a sentinel. It is checked after the branch chain to detect that no
            // known file matched.
            String patchresourceKey = "unknown";
            // These defaults, status 0 and order 2, stay in effect for any branch that does not
            // override them. For example, both platform 1 scan-data files keep order 2.
            int dataStatus = 0;
            int orderOfReplication = 2;
            String localCrawlerMetaKey = "patchresource";
            // Only the agent-product-modules branch changes this path, moving that file up to
            // plain client-data.
            String dataFilePath = "client-data/patch-resources";

            final String platformStr = props.get("platform");
            final Integer platform = Integer.valueOf(platformStr);
            final String fileName = props.get("fileName");
            // The three lists hold the per-flavor file names for platform 3, one entry per
            // FLAVOR_NAMES value. A flavor "abc" adds "abc-patch-scan-data.zip",
            // "abc-patch-scan-data-gunzip.zip" and "abc-patch-scan-data.xml.gz".
            final List<String> scanDataFileNames = new ArrayList<String>();
            final List<String> scanDataXMLFileNames = new ArrayList<String>();
            final List<String> scanDataGZFileNames = new ArrayList<String>();

            for (final Map.Entry<Integer, String> entry : PatchConstants.FLAVOR_NAMES.entrySet()) {
                final String flavorName = entry.getValue();
                scanDataFileNames.add(flavorName + "-patch-scan-data.zip");
                scanDataGZFileNames.add(flavorName + "-patch-scan-data-gunzip.zip");
                scanDataXMLFileNames.add(flavorName + "-patch-scan-data.xml.gz");
            }

            // Branches are tested in order and the first match wins. Branches that test the
            // platform compare the file name case-sensitively with equals. The download-details,
            // DS-crawler and agent-product-modules branches use equalsIgnoreCase and accept any
            // platform, so "Patch-Download-Details.7z" on platform 2 still maps to key
            // "patch-download" with order 8.
            if (platform.intValue() == 1 && fileName.equals("patch-scan-data-gunzip.7z")) {
                patchresourceKey = "patchresource";
                dataStatus = 2;
            } else if (platform.intValue() == 1 && fileName.equals("patch-scan-data.xml.gz")) {
                patchresourceKey = "patchresource";
                dataStatus = 1;
            } else if (platform.intValue() == 3 && (scanDataFileNames.contains(fileName) || scanDataGZFileNames.contains(fileName))) {
                // The flavor is the text before the first hyphen. "abc-patch-scan-data.zip" gives
                // "abc", so the key is "abcpatchresource" with order 7 and status 0.
                final String flvrName = fileName.substring(0, fileName.indexOf("-"));
                patchresourceKey = flvrName + "patchresource";
                orderOfReplication = 7;
            } else if (platform.intValue() == 3 && scanDataXMLFileNames.contains(fileName)) {
                // The .xml.gz flavor file gets the same flavor key as its zip siblings but is told
                // apart by order 21 and status 1.
                final String flvrName = fileName.substring(0, fileName.indexOf("-"));
                patchresourceKey = flvrName + "patchresource";
                orderOfReplication = 21;
                dataStatus = 1;
            } else if (fileName.equalsIgnoreCase("patch-download-details.7z")) {
                patchresourceKey = "patch-download";
                orderOfReplication = 8;
            } else if (fileName.equalsIgnoreCase("mac-patch-download-details.zip")) {
                patchresourceKey = "mac-patch-download";
                orderOfReplication = 9;
            }  else if (fileName.equalsIgnoreCase("DS-crawler-data.7z")) {
                patchresourceKey = "DS-crawler-data";
                orderOfReplication = 12;
            } else if (platform.intValue() == 1 && fileName.equals("quick-updates.json")) {
                patchresourceKey = "quickupdatesresource";
                orderOfReplication = 13;
            } else if (platform.intValue() == 2 && fileName.equals("mac-patch-scan-data.zip")) {
                patchresourceKey = "macpatchresource";
                orderOfReplication = 5;
            } else if (fileName.equalsIgnoreCase("agent-product-modules.json")) {
                dataFilePath = "client-data";
                patchresourceKey = "agentproductmodules";
                // Shares order 13 with the quick-updates branch but uses the client-data path set
                // just above.
                orderOfReplication = 13;
            }

            // No branch set a key. Without this return, an entry keyed "unknown" would be written.
            if (patchresourceKey.equals("unknown")) {
                logger.log(Level.WARNING, "patchresourceKey is unknown " + props.toString());
                return;
            }
            metaDataProps.put("DATA_KEY", patchresourceKey);
            metaDataProps.put("DATA_FILE_NAME", fileName);
            // Properties accepts Object values, so the order, status and platform are stored as
            // boxed Integers rather than strings.
            metaDataProps.put("ORDER_OF_REPLICATION", orderOfReplication);
            metaDataProps.put("DATA_STATUS", dataStatus);
            metaDataProps.put("DATA_FILE_PATH", dataFilePath);
            metaDataProps.put("PLATFORM", platform);
			// The optional fields are copied only when the caller supplied them, so the
			// convenience overload below produces entries without checksum or URL data.
			if(props.containsKey("checkSum")){
				metaDataProps.put("CHECKSUM", props.get("checkSum"));
			}
			if(props.containsKey("checkSumType")){
				metaDataProps.put("CHECKSUM_TYPE", props.get("checkSumType"));
			}
			if(props.containsKey("externalDownloadURL")){
				metaDataProps.put("EXTERNAL_DOWNLOAD_URL", props.get("externalDownloadURL"));
			}
            // The entry is stored first. Regeneration and customer propagation then depend on the
            // condition below.
            dcmetautil.addOrUpdateGlobalMetaData(metaDataProps);
            // Regeneration runs outside SAS mode, or in SAS mode when a customer id list is
            // returned. In SAS mode with a null list, only the global entry is stored.
            if (!CustomerInfoUtil.isSAS || CustomerInfoUtil.getInstance().getCustomerIdsFromDB() != null) {
                dcmetautil.generateGlobalMetaData();
                PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[] { platform }, true);
            }

            logger.log(Level.INFO, "*********************Completed updating patchresource.xml ***************************");
        } catch (Exception e) {
            logger.log(Level.WARNING, "Caught Exception in generateLocalPatchResources ", e);
            throw e;
        }
    }

    /**
     * Wraps the two arguments into the map form, without checksum or URL keys, and delegates. A
     * null platform becomes the string "null", which fails Integer.valueOf in the delegate, and
     * the exception is printed and rethrown.
     */
    public static void generateLocalPatchResources(final Integer platform, final String fileName) throws Exception {
        try {
            final HashMap<String, String> props = new HashMap<String, String>();
            props.put("platform", String.valueOf(platform));
            props.put("fileName", fileName);
            generateLocalPatchResources(props);
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

    }

    /**
     * Returns PMProductLastUpdated rows, limited by an inner join to products present in
     * DCSupportedApplications, together with any matching LocalPMProductLastUpdated row on product
     * and service pack. A row is kept when the two VERSION values differ or no local version
     * exists. For example, version 5 against local 4 is returned, 5 against 5 is not, and a
     * product with no local row is returned. On any exception, the empty object created first is
     * returned instead.
     */
    public static DataObject getproductLastUpdatedDiff() {

        DataObject productLastUpdatedDiffDO = new WritableDataObject();
        try {
            final SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("PMProductLastUpdated"));

            final Criteria JoinCrit1 = new Criteria(Column.getColumn("PMProductLastUpdated", "PRODUCTID"),
                    Column.getColumn("LocalPMProductLastUpdated", "PRODUCTID"), QueryConstants.EQUAL);
            final Criteria JoinCrit2 = new Criteria(Column.getColumn("PMProductLastUpdated", "SERVICEPACKID"),
                    Column.getColumn("LocalPMProductLastUpdated", "SERVICEPACKID"), QueryConstants.EQUAL);

            // A left join, so that products with no local row still produce a result row with null
            // local columns.
            final Join Join1 = new Join("PMProductLastUpdated", "LocalPMProductLastUpdated", JoinCrit1.and(JoinCrit2), Join.LEFT_JOIN);
            final Join Join2 = new Join("PMProductLastUpdated", "DCSupportedApplications", new String[] { "PRODUCTID" },
                    new String[] { "PRODUCTID" }, Join.INNER_JOIN);

            selectQuery.addJoin(Join2);
            selectQuery.addJoin(Join1);

            final Column productLastUpdatedCol = Column.getColumn("PMProductLastUpdated", "*");
            final Column localProductLastUpdatedCol = Column.getColumn("LocalPMProductLastUpdated", "*");

            selectQuery.addSelectColumn(productLastUpdatedCol);
            selectQuery.addSelectColumn(localProductLastUpdatedCol);
            final Criteria crit1 = new Criteria(Column.getColumn("PMProductLastUpdated", "VERSION"), Column.getColumn(
                    "LocalPMProductLastUpdated", "VERSION"), QueryConstants.NOT_EQUAL);
            // NOT_EQUAL alone cannot match a null in SQL, so this OR branch is what picks up
            // products with no local row or a null local VERSION.
            final Criteria crit2 = new Criteria(Column.getColumn("LocalPMProductLastUpdated", "VERSION"), null, QueryConstants.EQUAL);
            selectQuery.setCriteria(crit1.or(crit2));

            productLastUpdatedDiffDO = ApiFactory.getEPMPersistence().get(selectQuery);

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in getting product last updated diff", e);
        }
        return productLastUpdatedDiffDO;
    }

    /**
     * Archives only .xml and .json files, keeps any existing zip file and uses no top-level folder
     * entry. The result is then stored as the crawler parameter IS_PATCH_SCAN_ZIP_SUCCESS with the
     * value "true" or "false".
     */
    public boolean archiveCompleteDirToZip(String directoryToZIP, String zipFileName) {
        final String[] fileExtensionsToInclude = {"xml","json"};
        boolean status = archiveCompleteDirToZip( directoryToZIP,  zipFileName, fileExtensionsToInclude,false, false);
        PatchUtil.getInstance().updateCrawlerParam("IS_PATCH_SCAN_ZIP_SUCCESS", String.valueOf(status));
        return status;
    }

    /**
     * Collects the files to archive through the file access API, adjusts their paths in SAS mode,
     * and builds the zip with createZipFile. Any exception, including one from createZipFile, is
     * logged and turns into false. The method does not throw.
     */
    public boolean archiveCompleteDirToZip(String directoryToZIP, String zipFileName, String[] fileExtensionsToInclude, boolean deleteExistingZIP, boolean zipTheLastFolderInPath) {
        boolean status;
        try {
            // A failed delete is only logged. Zip creation still goes ahead and writes to the same
            // name.
            if (deleteExistingZIP) {
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(zipFileName)) {
                    if (ApiFactoryProvider.getFileAccessAPI().deleteFile(zipFileName)) {
                        logger.info("Existing " + zipFileName + "Deleted Successfully");
                    } else {
                        logger.severe("Existing " + zipFileName + "Deletion Failed");
                    }
                }
            }
            logger.log(Level.INFO,"Complete Zip File creation started");
            ArrayList filesToGetZipped = new ArrayList<>();

            // Runs one getAllFilesList call per extension and merges the results. A null or empty
            // extension array instead passes a null filter and collects every file under the
            // directory.
            if(fileExtensionsToInclude!=null && fileExtensionsToInclude.length>0) {
                for(String extension : fileExtensionsToInclude) {
                    filesToGetZipped.addAll(ApiFactoryProvider.getFileAccessAPI().getAllFilesList(directoryToZIP, null, extension));
                }
            }
            else {
                filesToGetZipped.addAll(ApiFactoryProvider.getFileAccessAPI().getAllFilesList(directoryToZIP, null, null));
            }
            // In SAS mode each listed entry is prefixed with the parent of the client-data
            // directory and a separator, so a parent "P" and an entry "a/b.xml" become "P/a/b.xml"
            // before zipping.
            if (CustomerInfoUtil.isSAS()) {
                ArrayList filesToGetZippedInDFS = new ArrayList();
                String clientDataDir = ApiFactoryProvider.getFileAccessAPI().getParent(DCMetaDataUtil.getInstance().getClientDataDir()).concat(File.separator);
                for (int i = 0; i < filesToGetZipped.size(); i++) {
                    filesToGetZippedInDFS.add(clientDataDir.concat(filesToGetZipped.get(i).toString()));
                }
                status = createZipFile(directoryToZIP, zipFileName, filesToGetZippedInDFS,zipTheLastFolderInPath);
            } else {
                status = createZipFile(directoryToZIP, zipFileName, filesToGetZipped,zipTheLastFolderInPath);
            }
            logger.log(Level.INFO,"Complete Zip File creation ended, status : "+status);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while take7zipBackup operation ", e);
            status = false;
        }
        return status;
    }

  
    
    /**
     * A source path starting with ".." is resolved against the parent of the current working
     * directory. With a working directory "/opt/app/bin", "../data/x.zip" loses its first two
     * characters to become "/data/x.zip", which is then appended to "/opt/app" to give
     * "/opt/app/data/x.zip". If resolving the directory throws, the path stays "" and extraction
     * is attempted on an empty path.
     */
    public static boolean extractPatchScanZip(String sourceEXE, String destEXE) {
        
        boolean unzipStatus = false;
        
        if( sourceEXE.startsWith("..") ) {
            String path ="";
            try {
                File f = new File(".");
                path = f.getCanonicalPath();
                File f1 = new File(path);
                path = f1.getParent();
                sourceEXE = sourceEXE.replaceFirst("..", "");
                path = path+sourceEXE;
            }
            catch( Exception e ) {
                logger.log(Level.WARNING, "Exception while finding working directory",e);
            }
            sourceEXE = path;
        }
        
        // The result of extractFromArchive is passed through unchanged. The two branches below
        // differ only in the message they log.
        unzipStatus = extractFromArchive(sourceEXE, destEXE);
        if (unzipStatus) {
            logger.log(Level.INFO,"File extracted successfully");
            return true;
        }
        logger.log(Level.INFO,"File was not extracted successfully");
        return false;
    }

    /**
     * Builds the whole zip in memory. createFolderZip writes into a ByteArrayOutputStream and
     * returns the bytes, which are then written to the target file through the file access API.
     * When zipTheLastFolderInPath is true, entries sit under the folder's last name, so
     * "/x/patch-scan" gives the root "patch-scan". Otherwise the root name is empty. Exceptions
     * are printed and reported as false rather than thrown.
     */
    public boolean createZipFile( String folderPath, String filename, ArrayList filesList, boolean zipTheLastFolderInPath) throws Exception {
        Boolean status = Boolean.FALSE;
        try {
            ZipCreator zipper = new ZipCreator();
            ByteArrayOutputStream streamToWriteZip = new ByteArrayOutputStream();
            logger.log(Level.INFO,"stream write started : ");
            byte[] bytesToWrite = zipper.createFolderZip(zipTheLastFolderInPath ? new File(folderPath).getName() : "", filesList, streamToWriteZip, true);
            if(bytesToWrite != null){
                ApiFactoryProvider.getFileAccessAPI().writeFile(filename, bytesToWrite);
            }
            status = Boolean.TRUE;
        } catch (Exception ex) {
            ex.printStackTrace();
            status = Boolean.FALSE;
        }
        logger.log(Level.INFO,"stream write ended : ");
        return status;
    }

	/**
	 * Extracts zipFile into destination using a sanitizer rule that copies the name, action and
	 * max level from a default rule and replaces the other limits with the values given here.
	 * Returns true after the first successful extraction.
	 */
	public static boolean extractFromArchive(String zipFile, String destination) {
		logger.log(Level.INFO, "Extracting from archive..");

		final ZipSanitizerRule defaultRule = new ZipSanitizerRule();
		ZipSanitizerRule zipSanitizerRule = new ZipSanitizerRule(defaultRule.getName(), defaultRule.getAction(), -1L,
				defaultRule.getMax_level(), 10000, null, null, null, null);
		// Allows two attempts in all. A first failure drops retries from 2 to 1 and loops again. A
		// second failure, seen with retries at 1, returns false. A success reaches the break and
		// returns true.
		int retries = 2;
		while (retries > 0) {
			try {
				ZSecZipSanitizer.extractToFolder(zipSanitizerRule, new File(zipFile), new File(destination), true);
			} catch (Exception e) {
				logger.log(Level.SEVERE, " Exception occured while extracting file : " + zipFile, e);
				if (retries == 1) {
					return false;
				} else {
					retries--;
					continue;
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Picks the file from data_key: "drvforceupdate-bin" gives drvforceupdate.exe.gz,
	 * "dcpatchutils-bin" gives dcpatchutils.dll.gz, and any other key gives
	 * dcdriverupdates.dll.gz. A null data_key throws on the first equals call. The file is copied
	 * from the patch-data/patch-resources folder under the client-data parent into client-data's
	 * own patch-resources folder.
	 */
	public static void copyAgentBinaries(String data_key) throws Exception {
		final String fileName = (data_key.equals("drvforceupdate-bin")) ? "drvforceupdate.exe.gz"
				: data_key.equals("dcpatchutils-bin") ? "dcpatchutils.dll.gz"
						: "dcdriverupdates.dll.gz";
		final String srcFile = DCMetaDataUtil.getInstance().getClientDataParentDir().concat(File.separator)
				.concat("patch-data").concat(File.separator).concat("patch-resources").concat(File.separator)
				.concat(fileName);
		final String destinationFile = DCMetaDataUtil.getInstance().getClientDataDir().concat(File.separator)
				.concat("patch-resources").concat(File.separator).concat(fileName);

		// Metadata is stored only after a successful copy, with order 0, status 0 and platform 1.
		// Unlike the map-based register methods, this path does not regenerate global metadata.
		if (ApiFactory.getFileAccessAPI().copyFile(srcFile, destinationFile)) {
			final DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
			final Properties metaDataProps = new Properties();
			metaDataProps.put("DATA_KEY", data_key);
			metaDataProps.put("DATA_FILE_NAME", fileName);
			metaDataProps.put("ORDER_OF_REPLICATION", 0);
			metaDataProps.put("DATA_STATUS", new Integer(0));
			metaDataProps.put("DATA_FILE_PATH", "client-data/patch-resources");
			metaDataProps.put("PLATFORM", 1);
			dcmetautil.addOrUpdateGlobalMetaData(metaDataProps);
		} else {
			// A failed copy throws, naming the file and both paths so the caller can see which
			// binary was missing.
			throw new Exception("Error in Copying ".concat(fileName).concat(" during startup from ")
					.concat(srcFile).concat(" to ").concat(destinationFile));
		}
	}

	/**
	 * The caller chooses the key and status. The order is fixed at 12 and the path at
	 * vulnerable-resources. Only the global entry is stored, with no regeneration or customer
	 * propagation.
	 */
	public static void generateLocalVulnerableResources(Integer platform, String fileName, String vulnresourceKey,
			int dataStatus) throws Exception {
		final String sourceMethod = "generateLocalVulnerableResources";
		final DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
		try {
			final Properties metaDataProps = new Properties();
			int orderOfReplication = 12;
			String dataFilePath = "client-data/vulnerable-resources";

			logger.log(Level.INFO, "GlobalMetaData updated for ==> " + fileName);

			metaDataProps.put("DATA_KEY", vulnresourceKey);
			metaDataProps.put("DATA_FILE_NAME", fileName);
			metaDataProps.put("ORDER_OF_REPLICATION", orderOfReplication);
			metaDataProps.put("DATA_STATUS", dataStatus);
			metaDataProps.put("DATA_FILE_PATH", dataFilePath);
			metaDataProps.put("PLATFORM", platform);
			dcmetautil.addOrUpdateGlobalMetaData(metaDataProps);

		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Problem while generating GlobalMetaData for Vulnerable zips", ex);
			throw ex;
		}
	}

	/**
	 * Same flow as generateLocalPatchResources, but a file name that matches no branch is still
	 * registered. It falls back to key "vulnerableresource" with status 0 instead of being
	 * skipped. The order stays 12 in every case, and only the key and status vary.
	 */
	public static void generateLocalVulnerableResources(final HashMap<String, String> props) throws Exception {

		final String sourceMethod = "generateLocalVulnerableResources";
		final DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
		try {
			final Properties metaDataProps = new Properties();
			final String fileName = props.get("fileName");
			final String platformStr = props.get("platform");
			final Integer platform = Integer.valueOf(platformStr);
			String vulnresourceKey = "vulnerableresource";
			int dataStatus = 0;
			int orderOfReplication = 12;
			String localCrawlerMetaKey = "vulnerableresource";
			String dataFilePath = "client-data/vulnerable-resources";
			// Per-flavor platform 3 file names. A flavor "abc" adds
			// "abc-vulnerable-patch-scan-data-gunzip.zip" and "abc-vulnerable-scan-data.xml.gz".
			final List<String> vulScanDataGZFileNames = new ArrayList<String>();
			final List<String> vulScanDataFileNames = new ArrayList<String>();

			for (final Map.Entry<Integer, String> entry : PatchConstants.FLAVOR_NAMES.entrySet()) {
				final String flavorName = entry.getValue();
				vulScanDataGZFileNames.add(flavorName + "-vulnerable-patch-scan-data-gunzip.zip");
				vulScanDataFileNames.add(flavorName + "-vulnerable-scan-data.xml.gz");
			}

			// The first two platform 1 branches keep the default key and differ only in status, 2
			// for the gunzip archive and 1 for the xml.gz file.
			if (platform.intValue() == 1 && fileName.equals("vulnerable-patch-scan-data-gunzip.7z")) {
				dataStatus = 2;
			} else if (platform.intValue() == 1 && fileName.equals("vulnerable-patch-scan-data.xml.gz")) {
				dataStatus = 1;
			} else if (platform.intValue() == 1 && fileName.equals("quarantine-compliance.json.gz")) {
				vulnresourceKey = "quarantineresource";
				dataStatus = 2;
			} else if (platform.intValue() == 1 && fileName.equals("MisconfigEngine.dll.gz")) {
				vulnresourceKey = "MisconfigEngine-bin";
			} else if (platform.intValue() == 1 && fileName.equals("misconfig-scan-data.xml.gz")) {
				vulnresourceKey = "misconfig-scan-data";
			} else if (platform.intValue() == 1 && fileName.equals("ServerDetectionChecks.dll.gz")) {
				vulnresourceKey = "ServerDetectionChecks-bin";
			} else if (platform.intValue() == 3 && fileName.equals("linux-av-scan-data.xml.gz")) {
				vulnresourceKey = "linux-av-scan-data";
			} else if (platform.intValue() == 3 && fileName.equals("linux-misconfig-scan-data.xml.gz")) {
				vulnresourceKey = "linux-misconfig-scan-data";
			} else if (platform.intValue() == 3 && vulScanDataGZFileNames.contains(fileName)) {
				// "abc-vulnerable-patch-scan-data-gunzip.zip" yields the key "abcvulresource" with
				// status 0. The xml.gz branch below gives the same key with status 1.
				final String flvrName = fileName.substring(0, fileName.indexOf("-"));
				vulnresourceKey = flvrName + "vulresource";
			} else if (platform.intValue() == 3 && vulScanDataFileNames.contains(fileName)) {
				final String flvrName = fileName.substring(0, fileName.indexOf("-"));
				vulnresourceKey = flvrName + "vulresource";
				dataStatus = 1;
			} else if (platform.intValue() == 3 && fileName.equals("dctaskengine.zip")) {
				vulnresourceKey = "dctaskengine";
			}

			logger.log(Level.INFO, "GlobalMetaData updated for ==> " + fileName);

			metaDataProps.put("DATA_KEY", vulnresourceKey);
			metaDataProps.put("DATA_FILE_NAME", fileName);
			metaDataProps.put("ORDER_OF_REPLICATION", orderOfReplication);
			metaDataProps.put("DATA_STATUS", dataStatus);
			metaDataProps.put("DATA_FILE_PATH", dataFilePath);
			metaDataProps.put("PLATFORM", platform);
			if (props.containsKey("checkSum")) {
				metaDataProps.put("CHECKSUM", props.get("checkSum"));
			}
			if (props.containsKey("checkSumType")) {
				metaDataProps.put("CHECKSUM_TYPE", props.get("checkSumType"));
			}
			if (props.containsKey("externalDownloadURL")) {
				metaDataProps.put("EXTERNAL_DOWNLOAD_URL", props.get("externalDownloadURL"));
			}

			dcmetautil.addOrUpdateGlobalMetaData(metaDataProps);
			// Same regeneration condition as the patch-resource method: any non-SAS setup, or SAS
			// with a non-null customer id list.
			if (!CustomerInfoUtil.isSAS() || CustomerInfoUtil.getInstance().getCustomerIdsFromDB() != null) {
				dcmetautil.generateGlobalMetaData();
				PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[] { platform }, true);
			}

		} catch (Exception ex) {
			SyMLogger.error(logger, sourceClass, sourceMethod,
					"Problem while generating GlobalMetaData for Vulnerable zips", ex);
			throw ex;
		}
	}

    /**
     * The caller chooses the key and status, and the order (12) and compliance-resources path are
     * fixed. Only the global entry is stored, with no regeneration step.
     */
    public static void generateLocalComplianceResources(final Integer platform, final String fileName,
            final String complianceresourceKey, final int dataStatus) throws Exception {

        final DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
        try {
            final Properties metaDataProps = new Properties();
            int orderOfReplication = 12;
            final String dataFilePath = "client-data/compliance-resources";

            metaDataProps.put("DATA_KEY", complianceresourceKey);
            metaDataProps.put("DATA_FILE_NAME", fileName);
            metaDataProps.put("ORDER_OF_REPLICATION", orderOfReplication);
            metaDataProps.put("DATA_STATUS", dataStatus);
            metaDataProps.put("DATA_FILE_PATH", dataFilePath);
            metaDataProps.put("PLATFORM", platform);
            dcmetautil.addOrUpdateGlobalMetaData(metaDataProps);
        } catch (Exception ex) {
            SyMLogger.error(logger, ScanXmlGenerator.sourceClass, "generateLocalComplianceResources",
                    "Problem while generating GlobalMetaData for compliance files", ex);
            throw ex;
        }
    }

	/**
	 * Maps a platform 1 or 3 compliance file to its key and status. Unmatched names keep key
	 * "complianceresource" with status 0. The two platform 3 data files share
	 * "linuxcomplianceresource" and are told apart by status, 2 for the gunzip zip and 1 for the
	 * xml.gz file. Each binary gets its own "-bin" key with status 0.
	 */
	public static void generateLocalComplianceResources(final Integer platform, final String fileName)
			throws Exception {

		final DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
		try {
			final Properties metaDataProps = new Properties();
			String complianceresourceKey = "complianceresource";
			int dataStatus = 0;
			int orderOfReplication = 12;
			final String localCrawlerMetaKey = "complianceresource";
			final String dataFilePath = "client-data/compliance-resources";

			if (platform.intValue() == 1 && fileName.equals("compliance-data-gunzip.zip")) {
				dataStatus = 2;
			} else if (platform.intValue() == 1 && fileName.equals("default-compliance-data.xml.gz")) {
				dataStatus = 1;
			} else if (platform.intValue() == 1 && fileName.equals("IndependentChecks.dll.gz")) {
				complianceresourceKey = "IndependentChecks-bin";
				dataStatus = 0;
			} else if (platform.intValue() == 1 && fileName.equals("SCAPProcessor.exe.gz")) {
				complianceresourceKey = "SCAPProcessor-bin";
				dataStatus = 0;
			} else if (platform.intValue() == 1 && fileName.equals("WinSCAPChecks.dll.gz")) {
				complianceresourceKey = "WinSCAPChecks-bin";
				dataStatus = 0;
			}else if (platform.intValue() == 3 && fileName.equals("linux-compliance-data-gunzip.zip")) {
				complianceresourceKey = "linuxcomplianceresource";
				dataStatus = 2;
			} else if (platform.intValue() == 3 && fileName.equals("linux-default-compliance-data.xml.gz")) {
				complianceresourceKey = "linuxcomplianceresource";
				dataStatus = 1;
			} else if (platform.intValue() == 3 && fileName.equals("LinuxIndependentChecks.so.gz")) {
				complianceresourceKey = "LinuxIndependentChecks-bin";
				dataStatus = 0;
			} else if (platform.intValue() == 3 && fileName.equals("LinuxSCAPProcessor.gz")) {
				complianceresourceKey = "LinuxSCAPProcessor-bin";
				dataStatus = 0;
			} else if (platform.intValue() == 3 && fileName.equals("LinuxChecks.so.gz")) {
				complianceresourceKey = "LinuxSCAPChecks-bin";
				dataStatus = 0;
			} else if (platform.intValue() == 3 && fileName.equals("LinuxIndependentChecks64.so.gz")) {
				complianceresourceKey = "LinuxIndependentChecks64-bin";
				dataStatus = 0;
			} else if (platform.intValue() == 3 && fileName.equals("LinuxSCAPProcessor64.gz")) {
				complianceresourceKey = "LinuxSCAPProcessor64-bin";
				dataStatus = 0;
			} else if (platform.intValue() == 3 && fileName.equals("LinuxChecks64.so.gz")) {
				complianceresourceKey = "LinuxSCAPChecks64-bin";
				dataStatus = 0;
			}
			

			metaDataProps.put("DATA_KEY", complianceresourceKey);
			metaDataProps.put("DATA_FILE_NAME", fileName);
			metaDataProps.put("ORDER_OF_REPLICATION", orderOfReplication);
			metaDataProps.put("DATA_STATUS", dataStatus);
			metaDataProps.put("DATA_FILE_PATH", dataFilePath);
			metaDataProps.put("PLATFORM", platform);
			dcmetautil.addOrUpdateGlobalMetaData(metaDataProps);

			// Unlike the patch and vulnerable-resource methods, the SAS check here is on
			// getDefaultCustomer rather than the customer id list.
			if (!CustomerInfoUtil.isSAS || CustomerInfoUtil.getInstance().getDefaultCustomer() != null) {
				dcmetautil.generateGlobalMetaData();
				PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[] { platform }, true);
			}

		} catch (Exception ex) {
			// The stack trace is printed instead of logged, and the exception is still rethrown to
			// the caller.
			ex.printStackTrace();
			throw ex;
		}
	}
    
    /**
     * Registers one file under the fixed key "quarantinecomplianceresource" with status 2, order
     * 12 and the vulnerable-resources path. Only the platform and optional checksum and URL fields
     * come from props. A missing "fileName" puts a null into Properties, which throws
     * NullPointerException, and the exception is printed and rethrown.
     */
    public static void generateLocalQuarantineComplianceResources(final HashMap<String, String> props) throws Exception {

        final DCMetaDataUtil dcmetautil = DCMetaDataUtil.getInstance();
        try {
            final Properties metaDataProps = new Properties();
            final String quarantineComplianceResourceKey = "quarantinecomplianceresource";
            int dataStatus = 2;
            int orderOfReplication = 12;
            final String platformStr = props.get("platform");
            final Integer platform = Integer.valueOf(platformStr);
            final String localCrawlerMetaKey = "quarantinecomplianceresource";
            final String dataFilePath = "client-data/vulnerable-resources";

            metaDataProps.put("DATA_KEY", quarantineComplianceResourceKey);
            metaDataProps.put("DATA_FILE_NAME", props.get("fileName"));
            metaDataProps.put("ORDER_OF_REPLICATION", orderOfReplication);
            metaDataProps.put("DATA_STATUS", dataStatus);
            metaDataProps.put("DATA_FILE_PATH", dataFilePath);
            metaDataProps.put("PLATFORM", platform);
			if(props.containsKey("checkSum")){
				metaDataProps.put("CHECKSUM", props.get("checkSum"));
			}
			if(props.containsKey("checkSumType")){
				metaDataProps.put("CHECKSUM_TYPE", props.get("checkSumType"));
			}
			if(props.containsKey("externalDownloadURL")){
				metaDataProps.put("EXTERNAL_DOWNLOAD_URL", props.get("externalDownloadURL"));
			}
            dcmetautil.addOrUpdateGlobalMetaData(metaDataProps);

            // Regeneration runs outside SAS mode, or in SAS mode when a default customer exists.
            // This mirrors the compliance method.
            if (!CustomerInfoUtil.isSAS || CustomerInfoUtil.getInstance().getDefaultCustomer() != null) {
                dcmetautil.generateGlobalMetaData();
                PatchUtil.addOrUpdateCustomerMetaForGlobalMetaDataChanges(new int[] { platform }, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }
}
