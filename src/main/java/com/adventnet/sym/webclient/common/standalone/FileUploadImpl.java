/*
 * Implements FileUploadInterface for the standalone server. It overrides the upload-report hook
 * only to log at FINE on RDSLogger, so the interface's throwing default is never reached and
 * nothing is sent.
 */
package com.adventnet.sym.webclient.common.standalone;

import com.adventnet.sym.webclient.common.factory.FileUploadInterface;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUploadImpl implements FileUploadInterface
{
  private static Logger logger = Logger.getLogger("RDSLogger");
  
  public void updateRdsScreenUploadDataToSummaryServer(int fileStatus, String connectionID, String absoluteFileName, Long nFileSize)
  {
    logger.log(Level.FINE, "Standalone Server - no need to updateRdsScreenUploadDataToSummaryServer");
  }
}
