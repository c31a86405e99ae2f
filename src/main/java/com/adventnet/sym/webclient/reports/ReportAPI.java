/*
 * Contract for report helpers: updating dynamic values, fetching dynamic column details, checking
 * the database version, and rendering charts from property maps.
 */
package com.adventnet.sym.webclient.reports;

import com.adventnet.persistence.DataObject;

import java.util.HashMap;

public interface ReportAPI {  
      public Object updateDynamicValues(String inputValues);     
      public DataObject fetchDynamicColumnDetails(String moduleName, String reportName,String viewName);
      public Boolean isOldMSSQL();
      public HashMap renderChart(String chartType,HashMap chartProperties) throws Exception;
}
