/*
 * Adds the DS proxy block to generated SGS proxy configuration by wrapping another
 * SGSProxyFileData. getProxyFileData gets the wrapped object's text first. It appends this
 * module's template data only when some BranchOfficeDetails row has HAS_MASTERAGENT set to true.
 * Otherwise the wrapped text passes through unchanged.
 */
package com.me.dcop.securegatewayserver.proxy.dynamicmodules;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.me.ems.onpremise.security.securegatewayserver.proxy.BaseSGSProxyFileData;
import com.me.ems.onpremise.security.securegatewayserver.proxy.SGSProxyFileData;

import java.util.logging.Level;

public class SGSProxyFileDataDS extends BaseSGSProxyFileData {

  private SGSProxyFileData sgsProxyFileData = null;

  public SGSProxyFileDataDS(SGSProxyFileData sgsProxyFileData) {
    try{
      this.sgsProxyFileData = sgsProxyFileData;
      // filePath and dynamicModuleBasePath are inherited, and this line points the module at its
      // own template file under the shared base directory.
      this.filePath = dynamicModuleBasePath + "nginx-proxy-ds.conf.template";
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception initializing SGSProxyFileDataDS", e);
    }
  }


  public StringBuilder getProxyFileData() {
    if(isProxyFileDataApplicable()) {
      logger.log(Level.INFO, "DS SGS proxy file data included");
      // append returns the wrapped object's builder itself, so the wrapped text comes first and
      // decorators nested inside one another emit their blocks in nesting order.
      return sgsProxyFileData.getProxyFileData().append(getProxyData());
    }else{
      logger.log(Level.INFO, "DS SGS proxy file data not applicable");
      return sgsProxyFileData.getProxyFileData();
    }
  }

  public Boolean isProxyFileDataApplicable(){
    Boolean isEnabled = Boolean.FALSE;
    try {
      SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
      selectQuery.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "HAS_MASTERAGENT"),
        true, QueryConstants.EQUAL));
      selectQuery.addSelectColumn(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
      DataObject dataObject = DataAccess.get(selectQuery);
      // Any single matching row enables the block; if the query throws, the logged exception
      // leaves the default FALSE and the block is left out.
      isEnabled = !dataObject.isEmpty();
    } catch (Exception e) {
      logger.log(Level.SEVERE, "Exception checking if DS is enabled", e);
    }
    return isEnabled;
  }
}
