/*
 * Holds the fully qualified names of the summary, probe and standalone file-upload classes;
 * FileFactorProvider passes the same names as literals.
 */
package com.adventnet.sym.webclient.common.factory;

public class FileFactoryConstants
{
  public static final String SUMMARY_FILE_UPLOAD_IMPL = "com.adventnet.sym.webclient.common.summaryserver.summary.SummaryFileUploadImpl";
  public static final String PROBE_FILE_UPLOAD_IMPL = "com.adventnet.sym.webclient.common.summaryserver.probe.ProbeFileUploadImpl";
  public static final String STANDALONE_FILE_UPLOAD_IMPL = "com.adventnet.sym.webclient.common.standalone.FileUploadImpl";
}
