/*
 * Gets the FileUploadInterface implementation from ImplementationFactory, passing the standalone,
 * probe and summary class names in that order, and casts the result.
 */
package com.adventnet.sym.webclient.common.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class FileFactorProvider
{
  public static FileUploadInterface getFileUploadImpl()
  {
    return (FileUploadInterface)ImplementationFactory.getImplementationClass("com.adventnet.sym.webclient.common.standalone.FileUploadImpl", "com.adventnet.sym.webclient.common.summaryserver.probe.ProbeFileUploadImpl", "com.adventnet.sym.webclient.common.summaryserver.summary.SummaryFileUploadImpl");
  }
}
