/*
 * Snapshots three tables (DefinitionMetaData, LocalCRSModuleData, GlobalMetaData) to XML files
 * under conf/PatchManagement/TestSync in the installation directory. It later reads the
 * DefinitionMetaData snapshot back, compares each saved definition with the matching live row, and
 * writes the result to ComparisonData.json in the same folder. createFileforPreviousVersion must
 * run before CompareNewAndOldData, because the comparison reads the XML that method writes;
 * CompareNewAndOldData then calls createJsonFile. Failures are logged and swallowed, so callers
 * get an empty string, null, or a partly filled map instead of an exception.
 */
package com.me.uems.patch_mgmt.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.sym.server.crawler.DBCrawlerSyncUtil;
import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TestEnvSync {

    /**
     * Key of the crawler parameter that isTestEnvSync reads; TESTSYNCEXECUTED below is the key
     * whose value CompareNewAndOldData returns as the last test sync time.
     */
    public static final String TESTSYNC = "testsync" ;
    
    public static final String TESTSYNCEXECUTED = "testsyncexecuted" ;
    
    private static Logger crsLogger = Logger.getLogger("CRSLogger");
    
    /**
     * Takes the last path segment, splits it on dots and parses the last piece as an int. It
     * lowers that number by one and rebuilds the segment as first piece, dot, number. For example
     * "a/b/defs.3" gives "a/b/defs.2", and "x/name.v.5" gives "x/name.4" because middle pieces are
     * dropped. If the last piece is not numeric, the parse throws, the exception is logged and ""
     * is returned.
     */
    public String previousVersionFiles(String defenitionFilePath) {
        crsLogger.log(Level.INFO, " Entered in previousVersionFiles method ");
        String previousVersion = "";
        try {
            String[] splittedArrays = defenitionFilePath.split("/");
            String[] splittedVersion =
                splittedArrays[splittedArrays.length - 1].split("[.]", 0);
            int decimalVersion =
                Integer.parseInt(splittedVersion[splittedVersion.length - 1]);
            // A number of 1 or less is kept unchanged, so "a/defs.1" comes back as "a/defs.1".
            if (decimalVersion > 1) {
                decimalVersion--;
            }
            String version =
                splittedVersion[0] + "." + Integer.toString(decimalVersion);
            String delimiter = "/";
            // The split array is reused so the directory segments stay as they were; a leading "/"
            // produces an empty first element, so the join restores it.
            splittedArrays[splittedArrays.length - 1] = version;
            previousVersion = String.join(delimiter, splittedArrays);
            crsLogger.log(Level.INFO, " Previous version : " + previousVersion);
        } catch (Exception e) {
            crsLogger.log(Level.INFO,
                "Exception occured while getting previous version files in previousVersionFiles method " +e);
        }
        return previousVersion;
    }

    /**
     * Returns the SHA-256 checksum computed by ChecksumProvider for the given file, or null if
     * computing it throws.
     */
    public String generateOldChecksumValue(String fileName) {
        crsLogger.log(Level.INFO, " Entered in generateOldChecksumValue method ");
        String Checksum = null;
        try {
            Checksum =
                    ChecksumProvider.getInstance().GetSHA256CheckSum(fileName);
            crsLogger.log(Level.INFO,
                "newly generated checksum value for previous version : " +
                Checksum);
        } catch (Exception e) {
            crsLogger.log(Level.INFO,
                "Exception occured generating checksum for previousVersionFiles in generateOldChecksumValue method " +
                e);
        }
        return Checksum;
    }

    /**
     * For each of the three tables, selects all rows and columns and converts the result to
     * <table>.xml in the TestSync folder. The single try wraps the whole loop, so an exception on
     * one table stops the tables after it from being written.
     */
    public void createFileforPreviousVersion() {
        crsLogger.log(Level.INFO, " Entered in createFileforPreviousVersion method ");
        String[] tableNames = {
            "DefinitionMetaData", "LocalCRSModuleData", "GlobalMetaData"
        };
        try {
            String filePath =
                SyMUtil.getInstallationDir() + File.separator + "conf" +
                File.separator + "PatchManagement" + File.separator +
                "TestSync";
            //creating dirctory if not present
            ApiFactory.getFileAccessAPI().createDirectory(filePath);

            for (int i = 0; i < tableNames.length; i++) {
                SelectQuery tableSelectQuery =
                    new SelectQueryImpl(Table.getTable(tableNames[i]));
                // A null table name with "*" selects every column of the table.
                tableSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
                String filePathTxt =
                    filePath + File.separator + tableNames[i] + ".xml";
                DataObject tableDataObject =
                    SyMUtil.getPersistence().get(tableSelectQuery);
                Do2XmlConverter.transform(tableDataObject, filePathTxt);
                crsLogger.log(Level.INFO, "Generated " + tableNames[i] + ".xml");
            }
        } catch (Exception e) {
            crsLogger.log(Level.INFO,
                "Exception occurred generating xml for previousVersionFiles in createFileforPreviousVersion method " +
                e);
        }
    }
    
    /**
     * For each definition in the saved copy, looks up the live row with the same file name and
     * records old and new file names, versions, paths and checksums; a saved definition with no
     * live row is left out. The returned map holds the
     * comparison text, the JSON file path and the last test sync time.
     */
    public HashMap CompareNewAndOldData() {
        // Keys used in each per-definition map added to compareList.
        String NEW_DEFINITION_FILE_NAME = "new_definition_file_name";
        String OLD_DEFINITION_FILE_NAME = "old_definition_file_name";
        String NEW_DEFINITION_VERSION = "new_definition_version";
        String OLD_DEFINITION_VERSION = "old_definition_version";
        String NEW_DEFINITION_FILEPATH = "new_definition_file_path";
        String OLD_DEFINITION_FILEPATH = "old_definition_file_path";
        String NEW_CHECKSUM = "new_checksum";
        String OLD_CHECKSUM = "old_checksum";
        String isBothChecksumSame = "isBothChecksumSame";
        String isBothpathSame = "isBothpathSame";
        crsLogger.log(Level.INFO, " Entered in CompareNewAndOldData method ");
        // Reassigned to a fresh map for every matched definition, so each list entry is a separate
        // map.
        HashMap map = null;
        ArrayList compareList = new ArrayList();
        HashMap comparisonData = new HashMap();
        String jsonFilePath=null;
        try{
                // The JSON path is built here as well, so it can be put in the returned map even
                // when the comparison below fails; it matches the path createJsonFile writes to.
                jsonFilePath = SyMUtil.getInstallationDir() + File.separator +
                                       "conf" + File.separator + "PatchManagement" +
                                       File.separator + "TestSync" + File.separator + "ComparisonData.json";
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        try {
            Path path =
                Paths.get(SyMUtil.getInstallationDir() + File.separator +
                          "conf" + File.separator + "PatchManagement" +
                          File.separator + "TestSync" + File.separator +
                          "DefinitionMetaData" + ".xml");
            // Reads the snapshot written by createFileforPreviousVersion; if that file is absent,
            // the IOException is caught and the returned map has no "comparisonData" entry.
            DataObject previousVersiondataObject =
                SyMUtil.convertXMLToDO(Files.readAllBytes(path));
            Iterator dataObjectIterator =
                previousVersiondataObject.getRows("DefinitionMetaData");
            while (dataObjectIterator.hasNext()) {
                Row row1 = (Row) dataObjectIterator.next();
                String FileNameOfPreviousVersion =
                    (String)row1.get("DEFINITION_FILE_NAME");
                SelectQuery tableSelectQuery =
                    new SelectQueryImpl(new Table("DefinitionMetaData"));
                tableSelectQuery.addSelectColumn(Column.getColumn("DefinitionMetaData",
                                                                  "DEFINITION_ID"));
                tableSelectQuery.addSelectColumn(Column.getColumn("DefinitionMetaData",
                                                                  "DEFINITION_FILE_NAME"));
                tableSelectQuery.addSelectColumn(Column.getColumn("DefinitionMetaData",
                                                                  "DEFINITION_VERSION"));
                tableSelectQuery.addSelectColumn(Column.getColumn("DefinitionMetaData",
                                                                  "DEFINITION_NAME"));
                tableSelectQuery.addSelectColumn(Column.getColumn("DefinitionMetaData",
                                                                  "DEFINITION_FILE_PATH"));
                tableSelectQuery.addSelectColumn(Column.getColumn("DefinitionMetaData",
                                                                  "CHECKSUM"));
                Criteria clause = null;
                // A name ending in "sql" keeps only the text before its first dot and is matched
                // with CONTAINS. For example "patch.v2.sql" finds any live file name containing
                // "patch". Every other name must match exactly.
                if (FileNameOfPreviousVersion.endsWith("sql")) {
                    String[] removal_sql =
                        FileNameOfPreviousVersion.split("[.]", 0);
                    FileNameOfPreviousVersion = removal_sql[0];
                    clause =
                            new Criteria(new Column("DefinitionMetaData", "DEFINITION_FILE_NAME"),
                                         FileNameOfPreviousVersion,
                                         QueryConstants.CONTAINS);
                } else {
                    clause =
                            new Criteria(new Column("DefinitionMetaData", "DEFINITION_FILE_NAME"),
                                         FileNameOfPreviousVersion, QueryConstants.EQUAL);
                }

                tableSelectQuery.setCriteria(clause);
                DataObject tableDataObject =
                    DataAccess.get(tableSelectQuery);
                // getRow gives one row, so when CONTAINS matches several live rows only one of
                // them is compared; it is null when nothing matches, and that definition is
                // skipped.
                Row row2 = tableDataObject.getRow("DefinitionMetaData");
                // Definition names listed here are left out of the comparison even when a live row
                // is found; the list is rebuilt on every iteration.
                ArrayList temp = new ArrayList();
                temp.add("software-details1");
                temp.add("software-package1");
                temp.add("software-details2");
                temp.add("software-package2");
                temp.add("software-details3");
                temp.add("software-package3");
                temp.add("software-details4");
                temp.add("software-package4");
                temp.add("software-details5");
                temp.add("software-package5");
                temp.add("software-details6");
                temp.add("software-details7");
                temp.add("software-details8");
                temp.add("script-repository1");
                // Old values come from the saved row (row1) and new values from the live row
                // (row2).
                if (row2 != null && !temp.contains(row2.get("DEFINITION_NAME"))) {
                    map = new HashMap();
                    map.put(NEW_DEFINITION_FILE_NAME,row2.get("DEFINITION_FILE_NAME"));
                    map.put(OLD_DEFINITION_FILE_NAME, row1.get("DEFINITION_FILE_NAME"));
                    map.put(NEW_DEFINITION_VERSION, row2.get("DEFINITION_VERSION"));
                    map.put(OLD_DEFINITION_VERSION, row1.get("DEFINITION_VERSION"));
                    map.put(NEW_DEFINITION_FILEPATH, row2.get("DEFINITION_FILE_PATH"));
                    map.put(OLD_DEFINITION_FILEPATH, row1.get("DEFINITION_FILE_PATH"));
                    map.put(NEW_CHECKSUM,row2.get("CHECKSUM"));
                    map.put(OLD_CHECKSUM, row1.get("CHECKSUM"));
                    // Both flags are stored as the strings "true" or "false", not as booleans.
                    if (row2.get("CHECKSUM").equals(row1.get("CHECKSUM"))){
                        map.put(isBothChecksumSame,"true");
                    }else{
                        map.put(isBothChecksumSame,"false");
                    }
                    if (row2.get("DEFINITION_FILE_PATH").equals(row1.get("DEFINITION_FILE_PATH"))){
                        map.put(isBothpathSame,"true");
                    }else{
                        map.put(isBothpathSame,"false");
                    }
                    compareList.add(map);
                }
            }
            // The list is stored as its Java toString text, so the JSON file holds one string
            // value rather than a nested array of objects.
            comparisonData.put("comparisonData", compareList.toString());
            // The JSONObject is built from the map at this point, so the file path and sync time
            // added after the try end up only in the returned map, not in the JSON file.
            JSONObject finalJsonObject = new JSONObject(comparisonData);
            createJsonFile(finalJsonObject);
            
        } catch (IOException e) {
            crsLogger.log(Level.INFO, "Exception Occured while comparing"+ e);
        } catch (DataAccessException e) {
            crsLogger.log(Level.INFO, "Exception Occured while comparing"+ e);
        } catch (Exception e) {
            crsLogger.log(Level.INFO, "Exception Occured while comparing"+ e);
        }
        // Added whether or not the comparison succeeded. The time is whatever value the
        // TESTSYNCEXECUTED crawler parameter holds, possibly null.
        comparisonData.put("filePath", jsonFilePath);
        comparisonData.put("TestEnvSync Time" , DBCrawlerSyncUtil.getStaticCrawlerParam(TESTSYNCEXECUTED));
        crsLogger.log(Level.INFO, "completed assigning the old and new value in CompareNewAndOldData method");
    return comparisonData;
    }
    /**
     * This method is used to check if testenv is on or not
     */
    public static boolean isTestEnvSync(){
        // Returns true only when the TESTSYNC crawler parameter is exactly the string "true"; any
        // other value, or none, gives false.
        return DBCrawlerSyncUtil.getStaticCrawlerParam(TESTSYNC) != null && "true".equals(DBCrawlerSyncUtil.getStaticCrawlerParam(TESTSYNC));
    }
    /**
     * Replaces ComparisonData.json with the text of the given JSON object and returns a File for
     * that path. The File is returned even when writing failed, so callers cannot tell from the
     * result whether the content was written.
     */
    public File createJsonFile(JSONObject data) {
        String jsonFilePath=null;
        try{
            jsonFilePath = SyMUtil.getInstallationDir() + File.separator +
                               "conf" + File.separator + "PatchManagement" +
                               File.separator + "TestSync" + File.separator + "ComparisonData.json";
        }catch(Exception e)
        {
            e.printStackTrace();
        }
        
        File jsonFile = new File(jsonFilePath);
        if (jsonFile.exists()) {            
            jsonFile.delete();
        }
        // Creates the TestSync folder if needed, so the write works even when
        // createFileforPreviousVersion has never run.
        jsonFile.getParentFile().mkdirs();
        FileWriter fileWriter = null;
        try {
            // With append set to false, the writer truncates the file and does not add to earlier
            // content.
            fileWriter = new FileWriter(jsonFile, false);
            fileWriter.write(data.toString());
        } catch (IOException e) {
            crsLogger.log(Level.WARNING, "error on json file creation Filepath:" +
                       jsonFilePath, e);
        } finally {
            // Closing in finally releases the file handle even when write throws; a failed close
            // is only logged.
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    crsLogger.log(Level.WARNING, "error while closing file", e);
                }
            }
        }

        return new File(jsonFilePath);
    }
    

}
