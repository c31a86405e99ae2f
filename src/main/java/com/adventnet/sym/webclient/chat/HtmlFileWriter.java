/*
 * Writes a chat history as an HTML file and also keeps the appended message text in memory.
 * initialize must run first: it creates the directory, opens the file for appending, and writes
 * the fixed head markup if the file is new. append, setHeader and setFooter then write through the
 * shared buffered writer, and close flushes it and releases the file. getMessageContent returns
 * only the text passed to append since the last initialize, not the header or footer.
 */
package com.adventnet.sym.webclient.chat;

import com.adventnet.sym.server.fileaccess.ApiFactory;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;

import java.io.BufferedWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HtmlFileWriter {

    /**
     * bufOut wraps fStream, and close releases both. htmlContent mirrors every append call.
     */
    private java.io.FileOutputStream fOut = null;
    private BufferedWriter bufOut;
    private java.io.FileWriter fStream = null;
    private String strFileName = null;
    private String strDirectory = null;
    private StringBuffer htmlContent = null;

    private static Logger logger = Logger.getLogger("ChatGatewayLogger");

    /**
     * This method closes the file and ensures that the file buffers are
     * flushed.
     */
    public void close() {
        // Both fields are reset to null, so calling close again, or before initialize, does
        // nothing.
        try {
            if (bufOut != null) {
                bufOut.close();
                bufOut = null;
            }
            if (fStream != null) {
                fStream.close();
                fStream = null;
            }
        } catch (java.io.IOException ex) {
            logger.log(Level.SEVERE, "[HtmlFileWriter::close] : Exception" + ex);
        }

    }

    /**
     * Returns true only when the file is open and the header step has run. A rejected file name
     * throws inside the try, so it is logged and returns false.
     */
    public boolean initialize(String strDir, String strFName) {

        boolean success = false;
        try {
            logger.log(Level.FINE, "[HtmlFileWriter::Initialize] : " + strDir + strFName);
            if (strDir == null || strFName == null) {
                return false;
            }
            if (FileUploadUtil.hasVulnerabilityInFileName(strFName, "html")) {
                throw new Exception("[HtmlFileWriter::Initialize]: Vulnerable file name: " + strFName);
            }
            if (null != htmlContent) {
                htmlContent.delete(0, htmlContent.length());
                htmlContent = null;
            }

            strDirectory = strDir;
            // The directory and file name are joined with no separator added, so strDir needs its
            // trailing separator.
            strFileName = strDirectory + strFName;

            // Create the target directory
            ApiFactory.getFileAccessAPI().createDirectory(strDirectory);

            // Closing first releases any file left open by an earlier initialize before the new
            // writer replaces the fields.
            close();
            // Append mode keeps earlier history, which is why setHeader checks the file length.
            fStream = new java.io.FileWriter(strFileName, true);
            if (fStream == null) {
                logger.log(Level.SEVERE, "[HtmlFileWriter::Initialize] : fileCreation Failed");
                return false;
            }
            logger.log(Level.FINE, "[HtmlFileWriter::Initialize] : strFileName SuccessfullyCreated" + strFileName);

            bufOut = new BufferedWriter(fStream);

            if (bufOut == null) {
                return false;
            }
            logger.log(Level.FINE, "[HtmlFileWriter::Initialize] : SucessFully Created");
            setHeader("");

            logger.log(Level.FINE, "[HtmlFileWriter::Initialize] : END");
            return true;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "[HtmlFileWriter::Initialize] : Exception" + ex);
        }
        return false;

    }

    public  boolean setHeader(String headContent) {
        java.io.File file = new java.io.File(strFileName);

        try {
            // Header is written only once, to a new or nearly empty file
            if (file.length() > 10) {
                return false;
            }
            // The argument is replaced by this fixed markup, so callers cannot change the header.
            headContent = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title>Chat History</title> <link href=\"https://webfonts.zoho.com/css?family=Lato:400/Roboto:400\" rel=\"stylesheet\" type=\"text/css\"><style type=\"text/css\">body {margin-left: 0px;\tmargin-top: 0px;margin-right: 0px;margin-bottom: 0px;}</style></head>";
            bufOut.write(headContent);
            return true;
        } catch (java.io.IOException e) {
        } catch (Exception e) {
            logger.log(Level.SEVERE, "[HtmlFileWriter::setHeader] : Exception" + e);
        }

        return false;
    }

    public  boolean append(String msgContent) {
        try {

            // The text is buffered in memory before the write. If bufOut is null because
            // initialize was not called, the write throws and false is returned, but the text is
            // already in htmlContent.
            if (htmlContent == null) {
                htmlContent = new StringBuffer();
            }
            htmlContent.append(msgContent);
            bufOut.write(msgContent);
            return true;
        } catch (java.io.IOException e) {
            logger.log(Level.SEVERE, "[HtmlFileWriter::Append] : Exception" + e);

        } catch (Exception e) {
            logger.log(Level.SEVERE, "[HtmlFileWriter::Append] : Exception" + e);
        }
        return false;
    }

    /**
     * Writes the closing body and html tags whatever argument is passed. The tags reach disk only
     * when close flushes the writer.
     */
    public boolean setFooter(String headContent) {

        try {
            if (bufOut == null) {
                return false;
            }
            bufOut.write("\n</body>\n");
            bufOut.write("\n</html>\n");
            return true;
        } catch (java.io.IOException e) {
            logger.log(Level.SEVERE, "[HtmlFileWriter::setFooter] : Exception" + e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "[HtmlFileWriter::setFooter] : Exception" + e);
        }
        return false;
    }

    public StringBuffer getMessageContent() {
        return htmlContent;
    }

}
