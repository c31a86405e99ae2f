/*
 * Declares the hook that reports an Rds screen upload to a summary server; the default throws
 * unless an implementation overrides it.
 */
package com.adventnet.sym.webclient.common.factory;

public abstract interface FileUploadInterface
{
  public default void updateRdsScreenUploadDataToSummaryServer(int fileStatus, String connectionID, String absoluteFileName, Long nFileSize) throws Exception
  {
    throw new Exception("Invalid Implementation");
  }
}
