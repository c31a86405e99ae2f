/*
 * Writes inventory XML documents to a save directory and records each one in the
 * SDPODAssetProcessedDetails table. It later packs pending files into deflated zips and puts their
 * names on the "sdpod-inv-data" queue as type 166. One createXMLFile overload queues a request
 * itself from the caller's queue data; the other starts a thread that runs createZipFile, sleeps a
 * minute and repeats until interrupted. createZipFile reads pending rows in DATE_MODIFIED order
 * past the static lastDateModified cursor and recurses batch by batch, carrying the open zip
 * streams and running totals. writeXMLFileInDB moves each row from unzipped and unqueued, to
 * zipped with a zip name, to queued.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mesolutions.util.SDPODIntegrationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.SyMLogger;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * One instance is reached through getInstance, and its createZipTh field tracks the worker thread.
 * lastDateModified is static, so every instance and every thread shares that cursor.
 */
public class SDPODInvDataPopulator
{

    /**
     * Every logging call in the class goes to this named logger, through SyMLogger or directly, so
     * all integration messages collect in one log.
     */
    private static Logger logger = Logger.getLogger("SDPODIntegrationLog");
    private static String sourceClass = "SDPODInvDataPopulator";

    /**
     * Created lazily by getInstance on the first call and returned on every later call.
     */
    private static SDPODInvDataPopulator sdpodInvDataPopulator = null;

    /**
     * Limit in bytes on the summed compressed sizes of one zip's entries, with headers not
     * counted. Going above it makes createZipFile rebuild the zip without its last entry, and
     * createNewZipFile deletes an entry that alone compresses above it.
     */
    private static final Long MAX_ZIP_SIZE = 98000L; // No I18N
    /**
     * Limit in bytes on the summed FILE_SIZE values (uncompressed) of one zip's entries. A file
     * that would bring the sum to this value or past it ends the current zip, or is dropped when
     * nothing has been counted into the zip yet.
     */
    private static final Long XML_FILE_SIZE = 430000L; // No I18N
    /**
     * Used as seconds: the wait before re-reading the table when a fetch finds no rows but the
     * queue still holds items.
     */
    private static final Integer THREAD_SLEEP_MIN = 5; // No I18N
    /**
     * Used as minutes: the pause of the zip worker between runs of createZipFile.
     */
    private static final Integer THREAD_SLEEP_MAX = 1; // No I18N
    /**
     * Chunk size in bytes used when copying each XML file into the zip stream.
     */
    private static final Integer BUFFER_SIZE = 1024;
    /**
     * DATE_MODIFIED of the last row createZipFile handled, and loadXMLFromDB fetches only rows
     * strictly newer than it. It starts null (no filter) and nothing shown resets it. A row is
     * therefore fetched again only if its DATE_MODIFIED is rewritten to a later time, as InsertDB
     * and UpdateExistDB in writeXMLFileInDB do.
     */
    private static Long lastDateModified = null;

    /**
     * Returns the single shared instance, building it on first use, so callers share one
     * createZipTh worker field.
     */
    public static SDPODInvDataPopulator getInstance()
    {
        if (sdpodInvDataPopulator == null)
        {
            sdpodInvDataPopulator = new SDPODInvDataPopulator();
        }
        return sdpodInvDataPopulator;
    }

    /**
     * Body of the background zip worker. Each pass starts createZipFile with zero totals, no open
     * zip and an empty file list, so only lastDateModified and the table carry state from one pass
     * to the next.
     */
    Runnable createZipThread = new Runnable() {
        public void run() {
            String sourceMethod = "createXMLFile"; // No I18N
            ZipOutputStream zipOutStream = null;
            FileOutputStream fileOutStream = null;
            SyMLogger.info(logger, sourceClass, sourceMethod, "############# Intiating Thread to Call createZipFile Method  ################"); // No I18N
            try
            {
                // Reads the createZipTh field, which holds this running thread because
                // initateSDPODThread assigns the field before calling start; stopSDPODThread sets
                // the flag tested here.
                while (!createZipTh.isInterrupted())
                {
                    // Zipping and Sending the Zip files to Queue
                    ArrayList xmlFileList1 = new ArrayList();
                    // Blocks until createZipFile's recursion ends: a fetch finds no pending rows
                    // while the queue count is zero, or an exception occurs. An interrupt during
                    // its five-second wait re-sets the flag, so the loop test above stops.
                    createZipFile(0L, 0L, null, 0L, true, zipOutStream, fileOutStream, null, xmlFileList1);
                    // TimeUnit.MINUTES with THREAD_SLEEP_MAX gives a one-minute pause; an
                    // interrupt during it throws InterruptedException.
                    TimeUnit.MINUTES.sleep(THREAD_SLEEP_MAX);
                }
            }
            catch (Exception e)
            {
                // The catch sits outside the loop, so an interrupted sleep, or any exception
                // leaking from createZipFile, ends the worker for good; initateSDPODThread must be
                // called again to get a new one.
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Initiating ZipCreation Thread ", e);
            }
            finally
            {
                try
                {
                    if (zipOutStream != null)
                    {
                        zipOutStream.close();
                    }
                    if (fileOutStream != null)
                    {
                        fileOutStream.close();
                    }
                }
                catch (Exception e)
                {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "######### Error occurred in Closing the ZipFileOutputStream and FileOutputStream of the CreateZip Thread Method ######### ", e); // No I18N
                }
            }
        }
    };

    /**
     * Stops the worker unless both isSDPODIntegrationMode and isInvIntegrationMode return true.
     * Example: true and false fails the test, so the thread is interrupted.
     */
    public void stopSDPODThread(){
        boolean bserviceDeskODEnabled = SolutionUtil.getInstance().isSDPODIntegrationMode();
        boolean bServiceDeskODAssetEnabled = SolutionUtil.getInstance().isInvIntegrationMode();
        if(bserviceDeskODEnabled && bServiceDeskODAssetEnabled){
            return;
        }
        // Only sets the interrupt flag; the worker stops at its next sleep or loop test rather
        // than at once.
        createZipTh.interrupt();
    }
    /**
     * Must stay below createZipThread, because field initializers run in text order and an earlier
     * position would hand this Thread a null Runnable that runs nothing.
     */
    Thread createZipTh = new Thread(createZipThread);

    /**
     * Starts the zip worker if it is not alive; while it runs, repeated calls only log. Called by
     * the five-argument createXMLFile after each file is recorded.
     */
    public void initateSDPODThread()
    {
        String sourceMethod = "initateSDPODThread"; // No I18N
        try
        {
            if (!createZipTh.isAlive())
            {
                // A finished Thread cannot be started again (start would throw
                // IllegalThreadStateException), so a fresh Thread wraps the same Runnable each
                // time.
                createZipTh = new Thread(createZipThread);
                createZipTh.start();
                SyMLogger.info(logger, sourceClass, sourceMethod, "############# CreatingZipFile Thread Started (For DC-SDPOD Integration) ################"); // No I18N
            }
            else
            {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "############# CreatingZipFile Thread is Running ,No need to Start Again ################"); // No I18N 
            }
        }
        catch (Exception e)
        {
            SyMLogger.info(logger, sourceClass, sourceMethod, "############# Exception while Initating SDPOD Thread to Create Zip File ################"); // No I18N
        }
    }

    /*
     * Saves the asset details to a new XML file in the save directory, records the file in the
     * SDPODAssetProcessedDetails table and queues a zip request when SDP on-premise integration is off.
     */
    public void createXMLFile(String sxmlContent, String sComputerName, Long resourceID, Long auditID, int isDiff, DCQueueData qData){
        // The same directory that createZipFile, writeXMLFileInDB and createNewZipFile join with
        // file names, so files written here are found there by name alone.
        String saveDirXml = SDPODIntegrationUtil.getInstance().getSaveDir(); // Directory where the XML files are saved
        String sourceMethod = "createXMLFile"; // No I18N
        BufferedWriter bufferwriter = null;
        FileOutputStream fileOut = null;
        String operation = "InsertDB"; // No I18N
        try
        {
            // Creating XML Files

            SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File Creation Started for " + sComputerName + "   ################"); // No I18N

            // A computer named PC1 gives PC1_ plus the current milliseconds plus .xml. This name
            // is also the FILE_NAME key for UpdateDB and the entry name inside the zip.
            String xmlFileName = sComputerName + "_" + System.currentTimeMillis() + ".xml"; // No I18N
            // A rejected name ends the call before anything is written, recorded or queued.
            if(FileUploadUtil.hasVulnerabilityInFileName(xmlFileName)) {
                SyMLogger.warning(logger, sourceClass, sourceMethod, "Vulnerability found in xmlFileName:  " + xmlFileName);
                return ;
            }
            
            String xmlFilePath = saveDirXml + File.separator + xmlFileName;
            // Content is encoded as UTF-8 for the SAS path. A null sxmlContent throws here, and
            // the catch below only logs it.
            InputStream input = new ByteArrayInputStream(sxmlContent.getBytes("UTF-8"));

            // In SAS mode the write goes through the file access API with the UTF-8 stream built
            // above, instead of through java.io.
            if(CustomerInfoUtil.isSAS) {
                ApiFactoryProvider.getFileAccessAPI().writeFile(xmlFilePath, input);
            }
            else{
                // The local write path also uses UTF-8, so both branches store the same bytes.
                File file = new File(xmlFilePath);
                fileOut = new FileOutputStream(file);
                // Writes the xml content to the save dir
                bufferwriter = new BufferedWriter(new OutputStreamWriter(fileOut, "UTF-8"));
                bufferwriter.write(sxmlContent);
                bufferwriter.flush();
                // Closed here so the file is complete on disk before writeXMLFileInDB reads its
                // length. The finally block closes the same streams again, which these classes
                // allow.
                if (bufferwriter != null)
                {
                    bufferwriter.close();
                }
                if (fileOut != null)
                {
                    fileOut.close();
                }
            }

            // When isSDPOnPremIntegratioMode is true, the resource check and the queue request are
            // both skipped, so the row always goes in through InsertDB.
            boolean isSDPOPEnabled = SolutionUtil.getInstance().isSDPOnPremIntegratioMode();
            SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File:  " + xmlFileName + "  is Created Successfully ################"); // No I18N

            boolean resourceAvailable = false;

            if(!isSDPOPEnabled){

                // A fresh SDPODZipProcessingTask is built to call its instance method
                // isResourceAlreadyAvailale.
                SDPODZipProcessingTask sdpodZipProcessingTask = SDPODZipProcessingTask.class.newInstance();
                resourceAvailable = sdpodZipProcessingTask.isResourceAlreadyAvailale(resourceID, "createXML");

            }

            // Inserting the XML File Entry to DB
            if (resourceAvailable)
            {
                // UpdateExistDB repoints the resource's row that has NEXT_SCAN_STATUS 1 at this
                // new file instead of adding a row; when no such row exists, writeXMLFileInDB
                // writes nothing.
                operation = "UpdateExistDB"; // No I18N
                writeXMLFileInDB(xmlFileName, operation, null, false, false, resourceID, auditID, isDiff);
            }
            else
            {
                // InsertDB adds a row with the file's size and the current time as DATE_MODIFIED,
                // which puts it in line for loadXMLFromDB's ordered fetch.
                writeXMLFileInDB(xmlFileName, operation, null, false, false, resourceID, auditID, isDiff);
            }

            // Runs for either operation, after the row has been written.
            SDPODZipProcessingTask.addorupdatePostStatusdata(resourceID, isDiff);
            if(!isSDPOPEnabled) {
                // Queues a zip request built from the caller's queue data; this overload never
                // starts the background worker.
                initateSDPODThread(qData);
            }

            SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File:  " + xmlFileName + "   Written in DB Successfully ################"); // No I18N

        }
        catch (Exception e)
        {
            // Failures are logged and not thrown, so the caller cannot tell whether the file or
            // its row exists.
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Creating XML File in SDPODInvDataPopulator  ", e); // No I18N
        }
        finally
        {
            try
            {
                if (bufferwriter != null)
                {
                    bufferwriter.close();
                }
                if (fileOut != null)
                {
                    fileOut.close();
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "############# CreatingZipFile Thread Finally Reached ################"); // No I18N
            }
            catch (Exception e)
            {
                SyMLogger.error(logger, sourceClass, sourceMethod, "######### Error occurred in Closing the Buffered Writer Opened for Saving XML File to be Zipped and Sent to SDPOD Server ######### ", e); // No I18N
            }
        }
    }

    /**
     * Puts a type-166 item on the "sdpod-inv-data" queue carrying a zip file name built from the
     * current time. No zip file is created here, and no table row is marked with that name. The
     * customer, remote office and zaaid values are copied from qData1, so a null qData1 throws and
     * is only logged.
     */
    public void initateSDPODThread(DCQueueData qData1)
    {
        String sourceMethod = "initateSDPODThread"; // No I18N
        ZipOutputStream zipOutStream = null;
        FileOutputStream fileOutStream = null;
        try
        {
            String zipName = "SDPODAssest"; // the ZipFileName
            // Uses the SDPODAssest_ plus milliseconds plus .zip form, the same form createZipFile
            // gives its new zips.
            String zipFileName = zipName + "_" + System.currentTimeMillis() + ".zip"; // No I18N
            DCQueueData qData = new DCQueueData();
            qData.queueDataType = 166;
            qData.postTime = System.currentTimeMillis();
            qData.queueData = zipFileName; // just storing the ZipFileName
            // The clock is read again for the .txt name, so its digits can differ from those in
            // the zip name.
            qData.fileName = zipName + System.currentTimeMillis() + ".txt"; // No I18N
            qData.customerID = qData1.customerID;
            qData.remoteOfficeID = qData1.remoteOfficeID;
            qData.zaaid = qData1.zaaid;
            // The queue name must match the one createZipFile reads with getMemoryCount, since
            // that count decides how zips are batched.
            DCQueueHandler.addToQueue("sdpod-inv-data", qData);
            SyMLogger.info(logger, sourceClass, sourceMethod, "############# Created New ZipFile: " + zipFileName + "  ################"); // No I18N
        }
        catch (Exception e)
        {
            SyMLogger.info(logger, sourceClass, sourceMethod, "############# Exception while Initating SDPOD Thread to Create Zip File ################"); // No I18N
        }

        finally
        {
            try
            {
                if (zipOutStream != null)
                {
                    zipOutStream.close();
                }
                if (fileOutStream != null)
                {
                    fileOutStream.close();
                }
            }
            catch (Exception e)
            {
                SyMLogger.error(logger, sourceClass, sourceMethod, "######### Error occurred in Closing the ZipFileOutputStream and FileOutputStream of the CreateZip Thread Method ######### ", e); // No I18N
            }
        }
    }

    /*
     * Saves the asset details to a new XML file in the save directory, records the file in the
     * SDPODAssetProcessedDetails table and starts the zip creation thread.
     */
    public void createXMLFile(String sxmlContent, String sComputerName, Long resourceID, Long auditID, int isDiff)
    {
        String saveDirXml = SDPODIntegrationUtil.getInstance().getSaveDir(); // Directory where the XML files are saved
        String sourceMethod = "createXMLFile"; // No I18N
        BufferedWriter bufferwriter = null;
        FileOutputStream fileOut = null;
        String operation = "InsertDB"; // No I18N
        try
        {

            // A null content only logs; nothing is written, recorded or started.
            if (sxmlContent != null)
            {
                // Creating XML Files

                SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File Creation Started for " + sComputerName + "   ################"); // No I18N

                String xmlFileName = sComputerName + "_" + System.currentTimeMillis() + ".xml"; // No I18N
                if(FileUploadUtil.hasVulnerabilityInFileName(xmlFileName)) {
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "Vulnerability found in xmlFileName:  " + xmlFileName);
                    return ;
                }
                
                String xmlFilePath = saveDirXml + File.separator + xmlFileName;
                File file = new File(xmlFilePath);
                // Compares the canonical path with saveDirXml exactly as configured, so saveDirXml
                // must already be in canonical form for valid names to pass. A name that resolves
                // outside it throws, and the catch logs it.
                if (!file.getCanonicalPath().startsWith(saveDirXml))
                    throw new IOException("Filepath is outside of the target dir: " + file.getPath());

                fileOut = new FileOutputStream(file);
                // Writes the xml content to the save dir
                bufferwriter = new BufferedWriter(new OutputStreamWriter(fileOut));
                bufferwriter.write(sxmlContent);
                bufferwriter.flush();
                if (bufferwriter != null)
                {
                    bufferwriter.close();
                }
                if (fileOut != null)
                {
                    fileOut.close();
                }

                SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File:  " + xmlFileName + "  is Created Successfully ################"); // No I18N

                // Unlike the other overload, the resource check runs every time here, whatever the
                // on-premise mode.
                SDPODZipProcessingTask sdpodZipProcessingTask = SDPODZipProcessingTask.class.newInstance();
                boolean resourceAvailable = sdpodZipProcessingTask.isResourceAlreadyAvailale(resourceID, "createXML");
                // Inserting the XML File Entry to DB
                if (resourceAvailable)
                {
                    operation = "UpdateExistDB"; // No I18N
                    writeXMLFileInDB(xmlFileName, operation, null, false, false, resourceID, auditID, isDiff);
                }
                else
                {
                    writeXMLFileInDB(xmlFileName, operation, null, false, false, resourceID, auditID, isDiff);
                }

                SDPODZipProcessingTask.addorupdatePostStatusdata(resourceID, isDiff);

                // Starts the worker if needed. The queue item for this file is then made later by
                // createZipFile through addZipToQueue, not here.
                initateSDPODThread();

                SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File:  " + xmlFileName + "   Written in DB Successfully ################"); // No I18N
            }
            else
            {
                SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File Creation Aborted due to Invalid Content ComputerName : " + sComputerName + " XML Content : " + sxmlContent + "################"); // No I18N
            }

        }
        catch (Exception e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Creating XML File in SDPODInvDataPopulator  ", e); // No I18N
        }
        finally
        {
            try
            {
                if (bufferwriter != null)
                {
                    bufferwriter.close();
                }
                if (fileOut != null)
                {
                    fileOut.close();
                }
                SyMLogger.debug(logger, sourceClass, sourceMethod, "############# CreatingZipFile Thread Finally Reached ################"); // No I18N
            }
            catch (Exception e)
            {
                SyMLogger.error(logger, sourceClass, sourceMethod, "######### Error occurred in Closing the Buffered Writer Opened for Saving XML File to be Zipped and Sent to SDPOD Server ######### ", e); // No I18N
            }
        }
    }

  
    /*
     * Reads up to 40 pending XML entries from the SDPODAssetProcessedDetails table and adds the files
     * to a zip file. The zip is queued once the uncompressed size limit is reached or the queue holds
     * fewer than two items; if the compressed size exceeds MAX_ZIP_SIZE the zip is rebuilt without
     * the last entry. Calls itself again until no pending entries remain.
     */
    
    public void createZipFile(Long totalBytes, Long totalFileSize, String lastXMLEntry, Long lastXMLEntrySize, Boolean createNewZip, ZipOutputStream zipOutStream, FileOutputStream fileOutStream, String zipFileName, ArrayList xmlFileList)
    {
        DataObject xmlFileDO = null;
        String sourceMethod = "createZipFile"; //No I18N
        String zipName = "SDPODAssest"; //No I18N
        String saveDirXml = SDPODIntegrationUtil.getInstance().getSaveDir();
        String saveDirZip = SDPODIntegrationUtil.getInstance().getSaveZipDir();
        // Rows per fetch. A zip can span several batches because the open streams and running
        // totals are passed on to the recursive call.
        Integer numOfRecords = 40;
        String xmlfilePath = "", zipFilePath = "", xmlFileName = "";
        Long xmlFileSize = null;
        ArrayList removalXmlFileList = new ArrayList();
        FileInputStream fileInput = null;
        byte[] fileData = new byte[BUFFER_SIZE];
        // This local handler is used only for getMemoryCount reads; items are added through the
        // static DCQueueHandler.addToQueue.
        DCQueueHandler dcQueueHandler = new DCQueueHandler();
        // Read here and again after each wait for pending rows below; the batching decision uses
        // the last value read for every row of the batch.
        long queueDataInMemory = dcQueueHandler.getMemoryCount("sdpod-inv-data");
        SyMLogger.debug(logger, sourceClass, sourceMethod, "#############--------------------------------------------------------#############"); // No I18N
        SyMLogger.debug(logger, sourceClass, sourceMethod, "############# Initiating Zip File Creation Process ################"); // No I18N
        SyMLogger.info(logger, sourceClass, sourceMethod, "############# Queue Data In Memory is:" + queueDataInMemory + "   ################"); // No I18N

        try
        {
            // loadXMLFromDB returns null after a query failure. The isEmpty call below then throws
            // and the outer catch ends this chain, and any open zip is closed without being marked
            // or queued.
            SyMLogger.info(logger, sourceClass, sourceMethod, "############# Zip FileName is:  " + zipFileName + "################"); // No I18N

            // Fetch XML Files from DB

            xmlFileDO = loadXMLFromDB(numOfRecords);

            // When there are no XML Files to be Processed
            while (xmlFileDO.isEmpty())
            {
                // With no pending rows and a queue count of zero, any open zip is closed and, if
                // it lists files, marked and queued; this is the normal end of the recursion.
                if (queueDataInMemory == 0L)
                {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "############# No Files To Process & No Data In Queue, SO Closing the Zip and Initiating Thread Sleep for 1 Minute ################"); // No I18N
                    if (zipOutStream != null)
                    {
                        zipOutStream.close();
                        fileOutStream.close();
                        if (xmlFileList.size() > 0)
                        {
                            changeZipStatusDB(xmlFileList, zipFileName, true, false);
                            addZipToQueue(zipFileName, xmlFileList);
                            xmlFileList = new ArrayList();
                        }
                    }
                    totalBytes = 0L;
                    totalFileSize = 0L;
                    createNewZip = true;
                    for (StackTraceElement ste1 : Thread.currentThread().getStackTrace())
                    {
                        SyMLogger.debug(logger, sourceClass, sourceMethod, "############# Stack Trace 1 is:  " + ste1 + "################"); // No I18N
                    }

                    // Unwinds the recursion: each outer frame returns from its recursive call, and
                    // its finally block closes the shared streams again.
                    return;
                }
                SyMLogger.info(logger, sourceClass, sourceMethod, "############# No Files To Process But re-fetching the DB ################"); // No I18N
                // While the queue still holds items, the method waits five seconds and fetches
                // again instead of ending, keeping the current zip open across the wait. An
                // interrupt here throws into the outer catch.
                TimeUnit.SECONDS.sleep(THREAD_SLEEP_MIN);
                queueDataInMemory = dcQueueHandler.getMemoryCount("sdpod-inv-data");
                xmlFileDO = loadXMLFromDB(numOfRecords);
                for (StackTraceElement ste2 : Thread.currentThread().getStackTrace())
                {
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "############# Stack Trace 2 is:  " + ste2 + "################"); // No I18N
                }
            }

            // New ZipFile Creation
            if (!xmlFileDO.isEmpty() && createNewZip)
            {
                // Reached only when rows exist, so an idle pass never creates an empty zip file.
                zipFileName = zipName + "_" + System.currentTimeMillis() + ".zip";
                zipFilePath = saveDirZip + File.separator + zipFileName;
                // Create new ZipFile
                fileOutStream = new FileOutputStream(zipFilePath);
                zipOutStream = new ZipOutputStream(fileOutStream);
                // With DEFLATED and no preset compressed size, ZipOutputStream writes a data
                // descriptor and fills in the size, compressed size and CRC itself at closeEntry.
                zipOutStream.setMethod(ZipOutputStream.DEFLATED);
                createNewZip = false;
                SyMLogger.info(logger, sourceClass, sourceMethod, "############# Created New ZipFile: " + zipFilePath + "  ################"); // No I18N
            }

            // Iterate new XML Entries from DB to Add them to ZipFile
            Iterator rows = xmlFileDO.getRows("SDPODAssetProcessedDetails"); // No I18N
            while (rows.hasNext())
            {
                Row row = (Row) rows.next();
                xmlFileName = (String) row.get("FILE_NAME"); // Fetch the XMLFile Name

                // A rejected name is skipped without touching its row or moving the cursor.
                if(null != xmlFileName && FileUploadUtil.hasVulnerabilityInFileName(xmlFileName)) {
                    SyMLogger.warning(logger, sourceClass, sourceMethod, "Vulnerability found in xmlFileName:  " + xmlFileName);
                    continue;
                }
                
                xmlfilePath = saveDirXml + File.separator + xmlFileName;
                xmlFileSize = (Long) row.get("FILE_SIZE"); // this will fetch size of the
                                                           // uncompressed xmlFile

                File xmlFile = new File(xmlfilePath);
                // Rows whose file is missing are collected and deleted from the table after the
                // loop.
                if (!xmlFile.isFile())
                {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "#############  {0}  is Not Added to Zip as it is not a File ################", xmlFile);
                    removalXmlFileList.add(xmlFileName);
                    continue;
                }
                SyMLogger.info(logger, sourceClass, sourceMethod, "############# Processing XML File :  " + xmlFileName + "################"); // No I18N
                try
                {
                    // Sizes come from FILE_SIZE, not from the disk. Example: a total of 400000
                    // plus a 40000-byte file gives 440000 >= 430000, so the open zip is closed and
                    // queued and this file waits for the next zip. A null FILE_SIZE throws into
                    // the inner catch, which logs it and moves the cursor past the row.
                    if (totalFileSize + xmlFileSize >= XML_FILE_SIZE)
                    {
                        // A single file at or above XML_FILE_SIZE is dropped: its XML file, the
                        // freshly opened zip and its DB row are all deleted, and the batch ends so
                        // the next fetch opens a new zip.
                        if (totalFileSize == 0)
                        {

                            SyMLogger.info(logger, sourceClass, sourceMethod, "############# xml File size is greater than default zip size so skip that file :  " + xmlFileName + "################"); // No I18N
                            SyMLogger.info(logger, sourceClass, sourceMethod, "############# xml File size is (" + xmlFileSize + ") greater than default zip size so skip that file :  " + xmlFileName + "################"); // No I18N

                            String saveDir = SDPODIntegrationUtil.getInstance().getSaveDir();
                            String xmlFilePath = saveDir + File.separator + xmlFileName;
                            File delFile = new File(xmlFilePath);
                            Boolean deleteXMLFile = delFile.delete();
                            // Discarding new Zipfile
                            zipOutStream.close();
                            fileOutStream.close();
                            File delteFile = new File(zipFilePath);
                            Boolean deleteZIPFile = delteFile.delete();

                            if (deleteZIPFile)
                            {
                                SyMLogger.info(logger, sourceClass, sourceMethod, "############# ZIP File :  " + zipFilePath + " is Deleted Successfully ################"); // No I18N
                            }
                            else
                            {
                                SyMLogger.info(logger, sourceClass, sourceMethod, "############# ZIP File :  " + zipFilePath + " Cannot be Deleted  ################"); // No I18N
                            }
                            if (deleteXMLFile)
                            {
                                SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File :  " + xmlFilePath + " is Deleted Successfully ################"); // No I18N
                            }
                            else
                            {
                                SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File :  " + xmlFilePath + " Cannot be Deleted  ################"); // No I18N
                            }
                            // Deletes the dropped file's row by FILE_NAME, so it is never fetched
                            // again.
                            Criteria deleteCriteria = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "FILE_NAME"), xmlFileName, QueryConstants.EQUAL);
                            DataAccess.delete(deleteCriteria);
                            createNewZip = true;
                            break;

                        }
                        else
                        {

                            // The file that did not fit is neither added nor listed, and the
                            // cursor still holds the previous row's DATE_MODIFIED. The next fetch
                            // therefore returns it first, unless it has that exact DATE_MODIFIED,
                            // since the filter is strictly greater.
                            if (zipOutStream != null)
                            {
                                // Closing the Output Streams
                                zipOutStream.close();
                                fileOutStream.close();
                                if (xmlFileList.size() > 0)
                                {
                                    changeZipStatusDB(xmlFileList, zipFileName, true, false);
                                    addZipToQueue(zipFileName, xmlFileList);
                                    xmlFileList = new ArrayList();
                                }
                            }
                            totalBytes = 0L;
                            totalFileSize = 0L;
                            createNewZip = true;
                            break;
                        }
                    }

                    // Adding the XML File to ZipOutputStream
                    ZipEntry assetZipEntry = new ZipEntry(xmlFileName);
                    // The size from the table is set here, but with the data-descriptor layout
                    // closeEntry replaces it with the byte count actually read.
                    assetZipEntry.setSize(xmlFileSize);
                    assetZipEntry.setTime(xmlFile.lastModified());

                    zipOutStream.putNextEntry(assetZipEntry);
                    fileInput = new FileInputStream(xmlFile);
                    CRC32 crc32 = new CRC32();
                    Integer length;
                    // read returns -1 at end of file, which ends the copy; each chunk also feeds
                    // the local CRC32.
                    while ((length = fileInput.read(fileData)) > -1)
                    {
                        zipOutStream.write(fileData, 0, length);
                        crc32.update(fileData, 0, length);
                        zipOutStream.flush();
                    }
                    // With the data-descriptor layout, closeEntry overwrites the entry CRC with
                    // its own value, which matches this one because both cover the same bytes.
                    assetZipEntry.setCrc(crc32.getValue());
                    // The compressed size is known only after closeEntry, which is why it is read
                    // below and not earlier.
                    zipOutStream.closeEntry();

                    // Remembering the last entry added to the zip

                    lastXMLEntry = assetZipEntry.getName();
                    // Kept so createNewZipFile can tell whether this entry alone compressed above
                    // MAX_ZIP_SIZE.
                    lastXMLEntrySize = assetZipEntry.getCompressedSize();

                    // Adding XML File Size and Compressed Size to the TotalFileSize and
                    // totalBytes

                    totalFileSize = totalFileSize + xmlFileSize;
                    // totalBytes sums only compressed entry data; the zip file on disk is larger
                    // by its headers and central directory.
                    totalBytes = totalBytes + assetZipEntry.getCompressedSize();

                }
                catch (Exception e)
                {
                    SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Adding File To ZipStream in SDPODInvDataPopulator  ", e); // No I18N
                    if (fileInput != null)
                    {
                        fileInput.close();
                    }
                    // The file is not listed, so its row is not marked as zipped or queued.
                    lastDateModified = (Long) row.get("DATE_MODIFIED");
                    continue;
                }

                // Runs after a normal add, so each file's stream is closed before the next row;
                // a failed add closes it in the catch.
                if (fileInput != null)
                {
                    fileInput.close();
                }

                  // Checking if the ZipFile size is greater than 98000 Bytes
                  if (totalBytes>MAX_ZIP_SIZE)
                  {
                      // Example: 92000 compressed bytes so far plus a 9000-byte entry gives 101000
                      // > 98000, so the zip is rebuilt without that entry. The entry is not yet in
                      // xmlFileList and the cursor has not moved past it, so it stays pending and
                      // starts the next zip. If it alone compressed above 98000, createNewZipFile
                      // deletes it instead.
                      SyMLogger.info(logger, sourceClass, sourceMethod, "################    Zip File Size Excceed 100 KB , So Creating New ZipFile and Discarding the Old Zip File:  " + zipFileName + "################"); // No I18N
                      if (zipOutStream != null)
                      {
                          zipOutStream.close();
                          fileOutStream.close();
                      }
                      // Passes the name of the zip just closed. createNewZipFile copies its
                      // entries, minus lastXMLEntry, into a new zip, marks and queues that zip,
                      // and deletes this one.
                      createNewZipFile(zipFileName,lastXMLEntry,lastXMLEntrySize, xmlFileList);
                      createNewZip = true;
                      totalBytes = 0L;
                      totalFileSize = 0L;
                      // A fresh list, because the old one now belongs to the queued replacement
                      // zip.
                      xmlFileList = new ArrayList();
                      break;
                  }

                //Saving the list of xml files as it has been successfully added to zip
                xmlFileList.add(xmlFileName);

                // Storing the Last Date Modified to process new entries
                lastDateModified = (Long) row.get("DATE_MODIFIED"); // Fetch the LastmodifiedDate
                                                                    // of the xmlFilename

                SyMLogger.info(logger, sourceClass, sourceMethod, "############# Zip File Size (In Bytes):  " + totalBytes + "  After Processing XML File :  " + lastXMLEntry + "################"); // No I18N
                SyMLogger.info(logger, sourceClass, sourceMethod, "############# The Last Zip Entry Added is :  " + lastXMLEntry + "  with Last Modified time:  " + lastDateModified + "   ################"); // No I18N
                lastXMLEntry = null; // Initializing the last XML Entry
                lastXMLEntrySize = 0L;
                createNewZip = false;
                // Uses the queue count read on entry or after the last wait, not a fresh one. With
                // two or more items queued, files keep collecting in the open zip. With fewer, the
                // zip is closed and queued right after this file, so with an empty queue a newly
                // opened zip holds just its first added file.
                if (queueDataInMemory >= 2)
                {
                    // Continue and add the XML File to ZipFile without deactivating any Streams
                }
                else
                {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "############# Queue Data In Memory is:" + queueDataInMemory + " So Adding the Zipfile: " + zipFileName + "  to Queue ################"); // No I18N
                    if (zipOutStream != null)
                    {
                        // Closing the Output Streams
                        zipOutStream.close();
                        fileOutStream.close();
                        if (xmlFileList.size() > 0)
                        {
                            changeZipStatusDB(xmlFileList, zipFileName, true, false);
                            addZipToQueue(zipFileName, xmlFileList);

                            xmlFileList = new ArrayList();
                        }
                    }
                    createNewZip = true;
                    totalBytes = 0L;
                    totalFileSize = 0L;
                    break;
                }
            }
            // The removal list holds only names whose file was missing. This IN delete runs once
            // per batch, and a failure is logged without stopping the chain.
            if(null != removalXmlFileList && !removalXmlFileList.isEmpty())
            {
                Criteria criteria = new Criteria(Column.getColumn("SDPODAssetProcessedDetails",
                        "FILE_NAME"), removalXmlFileList.toArray(), QueryConstants.IN);
                
                try
                {
                    DataAccess.delete(criteria);
                    logger.log(Level.INFO, "Deleted xmlfiles: {0} are not in DFS  is removed in  SDPODASSETPROCESSEDDETAILS  successfully!!", removalXmlFileList.toString());
                }
                catch(DataAccessException e)
                {
                    logger.log(Level.SEVERE, "DataAccessException while deleting SDPODASSETPROCESSEDDETAILS table rows", e);
                }
                catch (Exception e)
                {
                    logger.log(Level.SEVERE, "Exception while deleting SDPODASSETPROCESSEDDETAILS table rows", e);
                }
                
            }
            // Recurses with the running totals, open streams and file list, so the next batch of
            // up to 40 rows keeps filling the same zip. Every batch adds a stack
            // frame. The chain ends only when a fetch finds no rows while the queue count is zero,
            // or when an exception reaches the outer catch.
            createZipFile(totalBytes, totalFileSize, lastXMLEntry, lastXMLEntrySize, createNewZip, zipOutStream, fileOutStream, zipFileName, xmlFileList);
            for (StackTraceElement ste3 : Thread.currentThread().getStackTrace())
            {
                SyMLogger.debug(logger, sourceClass, sourceMethod, "############# Stack Trace 3 is:  " + ste3 + "################"); // No I18N
            }

            return;
        }
        catch (Exception e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Creating Zip File in SDPODInvDataPopulator  ", e); // No I18N
            // Re-sets the interrupt flag that the throwing sleep cleared, so the worker loop's
            // isInterrupted test stops it once this chain unwinds.
            if (e instanceof InterruptedException)
            {
                Thread.currentThread().interrupt();
            }
        }
        finally
        {
            try
            {
                // Every frame of the recursion runs this block as it unwinds, closing the same
                // stream objects it was handed; a repeated close on these stream classes does
                // nothing.
                if (fileInput != null)
                {
                    fileInput.close();
                }
                try
                {
                    if (zipOutStream != null)
                    {
                        zipOutStream.close();
                    }
                }
                finally
                {
                    if (fileOutStream != null)
                    {
                        fileOutStream.close();
                    }
                }
                xmlFileList = new ArrayList();
            }
            catch (Exception e)
            {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Closing InputStream Created for Zipping Files in SDPODInvDataPopulator  ", e); // No I18N
            }
        }
    }

    /**
     * Marks each listed row with the zip name and both flags through UpdateDB. A null or empty
     * zipFileName makes every entry a no-op, and rows whose file is gone are skipped because
     * writeXMLFileInDB checks the file first.
     */
    public static void changeZipStatusDB(ArrayList xmlFileList, String zipFileName, Boolean zipStatus, Boolean queueStatus)
    {
        String operation = "UpdateDB"; // No I18N
        String sourceMethod = "changeZipStatusDB";
        String xmlFileName = "";
        try
        {
            Iterator<String> xmlIterator = xmlFileList.iterator();

            while (xmlIterator.hasNext())
            {
                xmlFileName = xmlIterator.next();
                if(zipFileName != null && !zipFileName.isEmpty())
                {
                SyMLogger.info(logger, sourceClass, sourceMethod,
                        "Updating DB for: XMLFilename:  " + xmlFileName + "  ZipFileName:  " + zipFileName + " Zipping Status as: " + zipStatus + "  Queuing Status as: " + queueStatus + "  ################");
                // Null resource and audit ids leave RESOURCE_ID, AUDIT_ID and NEXT_SCAN_STATUS
                // unchanged, so the 0 passed as isDiff is never written.
                writeXMLFileInDB(xmlFileName, operation, zipFileName, zipStatus, queueStatus, null, null,0);
            }
            }
        }

        catch (Exception e)
        {
            // A list element that is not a String, or any other failure, stops the remaining rows
            // and is only logged.
            SyMLogger.info(logger, sourceClass, sourceMethod, "############# Error while processing in changeZipStatusDB ################ " + e);
        }
    }

    /**
     * Single writer for SDPODAssetProcessedDetails, chosen by operation. InsertDB adds a row,
     * UpdateDB edits the row with this FILE_NAME, and UpdateExistDB repoints the pending row of
     * resourceID at a new file. Any other operation, or a missing file, writes nothing, and errors
     * are logged without the exception.
     */
    public static void writeXMLFileInDB(String xmlFileName, String operation, String zipFileName, Boolean zipStatus, Boolean isQueued, Long resourceID, Long auditId,int isDiff)
    {
        String sourceMethod = "writeXMLFileInDB"; // No I18N
        String saveDir = SDPODIntegrationUtil.getInstance().getSaveDir();
        DataObject dobj = null;
        try
        {
            String xmlFilePath = saveDir + File.separator + xmlFileName;
            File xmlFile = new File(xmlFilePath);
            // Existence is checked through the file access API that the SAS write path uses, while
            // the size below comes from java.io.File.
            boolean fileExist = ApiFactoryProvider.getFileAccessAPI().isFileExists(xmlFilePath);
            if (!fileExist)
            {
                SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File :  " + xmlFile + " Does not exist, So not Added/Updated in DB################"); // No I18N
            }
            else
            {
                // File.length returns 0 when the path does not exist locally. This value becomes
                // FILE_SIZE, which createZipFile compares with XML_FILE_SIZE.
                Long xmlFileSize = xmlFile.length();
                // The current time becomes DATE_MODIFIED for InsertDB and UpdateExistDB, the
                // ordering and cursor column of loadXMLFromDB; UpdateDB keeps the old value.
                Long dateModified = System.currentTimeMillis();
                dobj = SyMUtil.getPersistence().constructDataObject();

                if (operation.equalsIgnoreCase("InsertDB"))
                {
                    if (dobj.isEmpty())
                    {
                        // Row of the Table
                        Row row = new Row("SDPODAssetProcessedDetails");
                        row.set("FILE_NAME", xmlFileName);
                        row.set("FILE_SIZE", xmlFileSize);
                        row.set("DATE_MODIFIED", dateModified);
                        row.set("RESOURCE_ID", resourceID);
                        row.set("AUDIT_ID", auditId);
                        // isDiff is stored as NEXT_SCAN_STATUS, and UpdateExistDB later looks for
                        // rows where it is 1.
                        row.set("NEXT_SCAN_STATUS",isDiff);
                        dobj.addRow(row);
                        // Performing add operation in the DataObject
                        SyMUtil.getPersistence().add(dobj);
                    }
                }
                else if (operation.equalsIgnoreCase("UpdateDB"))
                {
                    // Edits the row found by file name; getRow takes the first matching row.
                    Criteria cri = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "FILE_NAME"), xmlFileName, QueryConstants.EQUAL);
                    dobj = SyMUtil.getPersistence().get("SDPODAssetProcessedDetails", cri);
                    if (!dobj.isEmpty())
                    {
                        Row row = dobj.getRow("SDPODAssetProcessedDetails");
                        if (zipFileName != null && !zipFileName.isEmpty())
                        {
                            row.set("ZIPFILE_NAME", zipFileName);
                        }
                        if(resourceID!=null){
                            row.set("RESOURCE_ID", resourceID);
                            row.set("NEXT_SCAN_STATUS", isDiff);
                        }
                        if(auditId!=null){
                            row.set("AUDIT_ID", auditId);
                        }

                        // Both flags are always overwritten, even when every other field is left
                        // as it was.
                        row.set("ZIPFILE_STATUS", zipStatus);
                        row.set("IS_QUEUED", isQueued);
                        dobj.updateRow(row);
                        SyMUtil.getPersistence().update(dobj);
                    }
                    else
                    {
                        SyMLogger.info(logger, sourceClass, sourceMethod, "############# No Row found for XML File : " + xmlFileName + "  in DB, Aborting Update Operation ################"); // No I18N
                    }
                }
                else if (operation.equalsIgnoreCase("UpdateExistDB"))
                {
                    // Targets the row for this resource whose NEXT_SCAN_STATUS is 1; when none
                    // matches, this operation writes nothing.
                    Criteria cri = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                    Criteria postCrit = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "NEXT_SCAN_STATUS"), 1, QueryConstants.EQUAL);
                    cri = cri.and(postCrit);
                    dobj = SyMUtil.getPersistence().get("SDPODAssetProcessedDetails", cri);
                    if (!dobj.isEmpty())
                    {
                       Row row = dobj.getRow("SDPODAssetProcessedDetails");
                       // With a new file name and a fresh DATE_MODIFIED, the row comes back past
                       // the cursor as a new pending file; this method does not delete the file
                       // the row named before.
                       row.set("FILE_NAME", xmlFileName);
                       row.set("FILE_SIZE", xmlFileSize);
                       row.set("DATE_MODIFIED", dateModified);
                       if(resourceID!=null){
                           row.set("RESOURCE_ID", resourceID);
                       }
                       if(auditId!=null){
                           row.set("AUDIT_ID", auditId);
                       }

                        row.set("IS_QUEUED", isQueued);
                        row.set("ZIPFILE_STATUS", zipStatus);
                        // The caller's isDiff replaces the 1 that matched, so any other value
                        // stops this row from matching a later UpdateExistDB.
                        row.set("NEXT_SCAN_STATUS", isDiff);
                       dobj.updateRow(row);
                       SyMUtil.getPersistence().update(dobj);

                    }
                }
            }
        }
        catch (Exception e)
        {
            SyMLogger.info(logger, sourceClass, sourceMethod, "############# Error While Inserting/Updating XML File : " + xmlFileName + "  to DB ################"); // No I18N
        }
    }

     
    /**
     * Returns up to numOfRecords rows with IS_QUEUED false and ZIPFILE_STATUS true or false,
     * oldest DATE_MODIFIED first. Once the cursor is set, only rows newer than lastDateModified
     * are returned. A failed query returns null.
     */
    public DataObject loadXMLFromDB(long numOfRecords)
    {
        DataObject xmlFileDO = null;
        String sourceMethod = "loadXMLFromDB"; // No I18N
        Boolean zipFileStatus = false;
        Boolean isQueued = false;
        Integer rowCount = 0;
        SyMLogger.debug(logger, sourceClass, sourceMethod, "loadXMLFromDB invoked with Requested numOfRecords= " + numOfRecords); // No I18N

        try
        {
            Table baseTable = Table.getTable("SDPODAssetProcessedDetails");
            SelectQuery query = new SelectQueryImpl(baseTable);

            Criteria criteriaFirst = null, criteriaSecond = null, criteriaThird = null, criteriaFourth = null, finalCriteria = null;

            criteriaSecond = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "IS_QUEUED"), isQueued, QueryConstants.EQUAL);
            criteriaThird = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "ZIPFILE_STATUS"), zipFileStatus, QueryConstants.EQUAL);
            // Together with criteriaThird this accepts either boolean value, so zipped but
            // unqueued rows are fetched too; under SQL comparison rules a null ZIPFILE_STATUS
            // matches neither.
            criteriaFourth = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "ZIPFILE_STATUS"), !zipFileStatus, QueryConstants.EQUAL);

            // Before the first zip pass the cursor is null, and every unqueued row is eligible.
            if (lastDateModified != null)
            {
                criteriaFirst = new Criteria(Column.getColumn("SDPODAssetProcessedDetails", "DATE_MODIFIED"), lastDateModified, QueryConstants.GREATER_THAN);
                // Reads as DATE_MODIFIED > cursor AND ((IS_QUEUED = false AND ZIPFILE_STATUS =
                // true) OR (IS_QUEUED = false AND ZIPFILE_STATUS = false)).
                finalCriteria = (criteriaFirst.and(criteriaSecond.and(criteriaFourth).or(criteriaSecond.and(criteriaThird))));
                query.setCriteria(finalCriteria);
            }
            else
            {
                finalCriteria = (criteriaSecond.and(criteriaFourth).or(criteriaSecond.and(criteriaThird)));
                query.setCriteria(finalCriteria);
            }
            
            query.addSelectColumn(Column.getColumn(null, "*")); //No I18N
            // Ascending order lets createZipFile move the cursor forward row by row without
            // passing over older rows of the same batch.
            query.addSortColumn(new SortColumn(Column.getColumn("SDPODAssetProcessedDetails", "DATE_MODIFIED"), true)); // No I18N
            // Starts at the first row and takes at most numOfRecords rows; createZipFile passes
            // 40.
            Range range = new Range(0, (int) numOfRecords);
            query.setRange(range);

            SyMLogger.debug(logger, sourceClass, sourceMethod, "#### Select Query is:  " + RelationalAPI.getInstance().getSelectSQL(query) + "  ######"); // No I18N
            xmlFileDO = SyMUtil.getPersistence().get(query);
            SyMLogger.debug(logger, sourceClass, sourceMethod, "DO: {0}" + xmlFileDO);
            rowCount = xmlFileDO.size("SDPODAssetProcessedDetails"); // No I18N
            SyMLogger.info(logger, sourceClass, sourceMethod, "## End of loadXMLFromDB() with Fetched numofRecords= " + rowCount + " ##"); // No I18N
            return xmlFileDO;
        }
        catch (Exception ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while Fetching XML file's Information from DB :  ", ex); // No I18N
        }
        return null;
    }

    /**
     * Rebuilds an overflowing zip. It copies every entry of zipFilename except lastXMLEntry into a
     * new zip, marks and queues the new zip for xmlFileList, and deletes the old zip. When the
     * dropped entry alone compressed above MAX_ZIP_SIZE, it also deletes that entry's row and
     * file. The caller must have closed the old zip.
     */
    public void createNewZipFile(String zipFilename, String lastXMLEntry, Long lastXMLEntrySize, ArrayList xmlFileList)
    {
        String sourceMethod = "createNewZipFile"; // No I18N
        String zipName = "SDPODAsset"; // No I18N
        String saveDirZip = SDPODIntegrationUtil.getInstance().getSaveZipDir(); // Directory where the zip files are saved
        String saveDirXML = SDPODIntegrationUtil.getInstance().getSaveDir();
        // The new name is SDPODAsset plus milliseconds plus .zip, with no underscore, unlike the
        // SDPODAssest_ names createZipFile makes; the rows are marked with this new name.
        String newzipFileName = zipName + System.currentTimeMillis() + ".zip";
        String newzipFilePath = saveDirZip + File.separator + newzipFileName;
        String zipFilePath = saveDirZip + File.separator + zipFilename;
        FileOutputStream fileOutStream = null;
        ZipOutputStream zipOutStream = null;
        FileInputStream fileInStream = null;
        ZipInputStream zipInStream = null;
        SyMLogger.info(logger, sourceClass, sourceMethod, "############# OLD Zip File is:  " + zipFilename + " & The Last ZipEntry Which Caused the Zip Size to be > 100kB is    "
                + lastXMLEntry + "################"); // No I18N
        SyMLogger.info(logger, sourceClass, sourceMethod, "############# New Zip File is:  " + newzipFileName + "################"); // No I18N
        try
        {
            fileOutStream = new FileOutputStream(newzipFilePath);
            zipOutStream = new ZipOutputStream(fileOutStream);
            ZipEntry newZipEntry;
            fileInStream = new FileInputStream(zipFilePath);
            zipInStream = new ZipInputStream(fileInStream);
            // Transferring all XML Files from Current Zip File to the New Zip
            // File, except for the lastXMLEntry
            while ((newZipEntry = zipInStream.getNextEntry()) != null)
            {
                // Entries are matched by name, so any entry named lastXMLEntry is left out. Every
                // other entry is decompressed from the old zip and compressed again into the new
                // one.
                if (!newZipEntry.getName().equals(lastXMLEntry))
                {

                    // Reuses the entry object read from the old zip, keeping its name and
                    // modification time.
                    zipOutStream.putNextEntry(newZipEntry);

                    byte[] b = new byte[512];
                    int len = 0;
                    while ((len = zipInStream.read(b)) != -1)
                    {
                        zipOutStream.write(b, 0, len);
                    }
                    zipOutStream.closeEntry();
                }
            }
            // Closed before the rows are marked so the new zip is complete on disk when it is
            // queued; finally closes the streams again.
            if (fileInStream != null)
            {
                fileInStream.close();
            }
            if (zipInStream != null)
            {
                zipInStream.close();
            }
            if (zipOutStream != null)
            {
                zipOutStream.close();
            }
            if (fileOutStream != null)
            {
                fileOutStream.close();
            }

            // changeZipStatusDB marks the rows zipped but unqueued, then addZipToQueue sets both
            // flags and adds the queue item.
            changeZipStatusDB(xmlFileList, newzipFileName, true, false);
            addZipToQueue(newzipFileName, xmlFileList);

            // Deleting the OLD ZipFile
            try
            {
                // The old zip is deleted only after the new one is queued; a failed delete is
                // logged and the file stays.
                File oldZipFile = new File(zipFilePath);
                if (oldZipFile.delete())
                {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "############# Old Zip File :  " + zipFilename + " is Deleted Successfully ################"); // No I18N
                }
                else
                {
                    SyMLogger.info(logger, sourceClass, sourceMethod, "############# Old Zip File :  " + zipFilename + " Cannot be Deleted ################"); // No I18N
                }
            }
            catch (Exception ex)
            {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while deleting Old ZipFile:  " + zipFilename, ex); // No I18N
            }

            // Deleting the DB entry and the file of an oversized last XML entry
            try
            {
                // Compares the compressed size of the dropped entry. Example: 99000 > 98000, so
                // that entry could never fit in a zip and its row and file are removed. A smaller
                // dropped entry keeps its row and is fetched again. A null size throws and is
                // logged by the catch below.
                if (lastXMLEntrySize > MAX_ZIP_SIZE)
                {
                    Criteria criteria = null;
                    Column xmlFileName = Column.getColumn("SDPODAssetProcessedDetails", "FILE_NAME");
                    criteria = new Criteria(xmlFileName, lastXMLEntry, QueryConstants.EQUAL);
                    SyMLogger.debug(logger, sourceClass, sourceMethod, "Deleting file using criteria {0}: ", new Object[]{criteria});
                    // The row is deleted before the path check, so a name that fails the check
                    // loses its row while its file is kept.
                    DataAccess.delete(criteria);
                    SyMLogger.info(logger, sourceClass, sourceMethod, "Deleted DB Entry for file: " + lastXMLEntry);

                    // A name that resolves outside the XML directory ends the method here; the
                    // return still passes through finally.
                    if (checkZipSlip(saveDirXML, lastXMLEntry))
                    {
                        SyMLogger.warning(logger, sourceClass, sourceMethod, "######### Zip Slip identified in lastXMLEntry: " + lastXMLEntry + " ######### ");
                        return;
                    }

                    String xmlFilePath = saveDirXML + File.separator + lastXMLEntry;
                    File delXMLFile = new File(xmlFilePath);
                    if (delXMLFile.exists())
                    {
                        try
                        {
                            Boolean deleteXML = delXMLFile.delete();
                            if (deleteXML)
                            {
                                SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File :  " + xmlFilePath + " is Deleted Successfully (As its Compressed Size is > 98 KB )################"); // No I18N
                            }
                            else
                            {
                                SyMLogger.info(logger, sourceClass, sourceMethod, "############# XML File :  " + xmlFilePath + " Cannot be Deleted  ################"); // No I18N
                            }
                        }
                        catch (Exception e)
                        {
                            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Deleting XML File: " + xmlFilePath + "   in SDPODInvDataPopulator  ", e); // No I18N
                        }
                    }
                    else
                    {
                        SyMLogger.info(logger, sourceClass, sourceMethod, "##################  XML File:  " + xmlFilePath + "  does not exist ##################"); // No
                                                                                                                                                                      // I18N
                    }
                }
            }
            catch (Exception ex)
            {
                SyMLogger.error(logger, sourceClass, sourceMethod, "Caught exception while deleting XML Entry from DB: " + lastXMLEntry, ex); // No I18N
            }
            SyMLogger.info(logger, sourceClass, sourceMethod, "############# The New ZIP FILE IS CREATED SUCCESFULLY at :  " + newzipFileName + "  ################"); // No
                                                                                                                                                                             // I18N
        }
        catch (Exception e)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Creating New Zip File in SDPODInvDataPopulator  ", e); // No I18N
        }
        finally
        {
            try
            {
                if (fileInStream != null)
                {
                    fileInStream.close();
                }
                if (zipInStream != null)
                {
                    zipInStream.close();
                }
                if (zipOutStream != null)
                {
                    zipOutStream.close();
                }
                if (fileOutStream != null)
                {
                    fileOutStream.close();
                }
            }
            catch (Exception e)
            {
                SyMLogger.error(logger, sourceClass, sourceMethod, "######### Error occurred in Closing the Input Stream opened for Creating New Zip File to be sent to SDPOD Server ######### ", e); // No
                                                                                                                                                                                                          // I18N
            }
        }
    }

    // Returns true when the entry resolves to a path outside destFolder
    private boolean checkZipSlip(String destFolder, String lastXMLEntry)
    {
        try
        {
            // Canonical paths remove .. steps and symbolic links before the prefix test.
            String canonicalDestinationDirPath = new File(destFolder).getCanonicalPath();
            File zFile = new File(destFolder + File.separator + lastXMLEntry);
            String canonicalDestinationFile = zFile.getCanonicalPath();
            // Appending the separator stops a sibling such as /data/xml2/a.xml from passing as
            // inside /data/xml. Example: an entry of ../x.xml resolves to the parent directory and
            // returns true.
            if (canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator))
            {
                return false;
            }
            return true;
        }
        catch (IOException ex)
        {
            SyMLogger.error(logger, sourceClass, "checkZipSlip", "######### Error occurred in Checking for Zip Slip attack ######### ", ex); // No
                                                                                                                                               // I18N
        }
        // An IOException while resolving paths returns false, the same answer as for an entry
        // inside the folder.
        return false;
    }

    /**
     * Marks each listed row zipped and queued first, then adds a type-166 item naming the zip to
     * "sdpod-inv-data". The rows stay marked even if the queue add throws. Unlike
     * initateSDPODThread(DCQueueData), no customer, remote office or zaaid values are set.
     */
    public void addZipToQueue(String zipFileName, ArrayList xmlFileList)
    {
        String sourceMethod = "addZipToQueue"; // No I18N
        String zipName = "SDPODAssest"; // No I18N

        try
        {
            DCQueueData qData = new DCQueueData();
            qData.queueDataType = 166;
            qData.postTime = System.currentTimeMillis();
            qData.queueData = zipFileName;
            // The clock is read again here, so the digits in the .txt name can differ from those
            // in the zip name.
            qData.fileName = zipName + System.currentTimeMillis() + ".txt"; // No I18N
            changeZipStatusDB(xmlFileList, zipFileName, true, true);
            DCQueueHandler.addToQueue("sdpod-inv-data", qData);
            SyMLogger.info(logger, sourceClass, sourceMethod, "Added Zip File Entry to DCQueueSDPODInvInfo....");

        }
        catch (Exception ex)
        {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in Adding DB Queue Entry for the Created Zip File in SDPODInvDataPopulator  ", ex); // No
                                                                                                                                                                  // I18N
        }
    }
}
