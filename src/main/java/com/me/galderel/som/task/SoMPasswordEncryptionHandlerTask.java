/*
 * Re-encrypts stored secrets from encryption type 8 to type 9 when run by the scheduler. It
 * converts three stores: domain credential passwords, branch-office proxy passwords and agent
 * protection secret keys. After the proxy and protection stores are rewritten, the agents and
 * protection settings are regenerated. Each conversion reports success as a boolean, and the
 * product-wide encryption type is switched to 9 only when all three succeed.
 */
package com.me.galderel.som.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.SyMLogger;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.server.agent.AgentUtil;
import com.adventnet.sym.server.msi.MSTLogHandler;
import com.adventnet.sym.server.util.AgentSettingsUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoMPasswordEncryptionHandlerTask implements SchedulerExecutionInterface {

    Logger logger = SyMLogger.getSoMLogger();
    
    @Override
    public void executeTask(Properties props) {
        // The three conversions always run in this order, and each runs even if an earlier one
        // failed. Each returns false only when it caught an exception.
        boolean isDomainPwdEncChanged = changeDomainPasswordEncryption();
        boolean isProxyPwdEncChanged = changeProxyPasswordEncryption();
        boolean isProtectionSettingsChanged = changeProtectionSettingsEncryption();
        logger.log(Level.INFO,"isDomainPwdEncChanged - {0} : isProxyPwdEncChanged - {1} : isProtectionSettingsChanged - {2} ",new Object[]{isDomainPwdEncChanged,isProxyPwdEncChanged,isProtectionSettingsChanged});
        // If any conversion fails, CHANGE_AES_ENC and AES_ENC_TIME are left in place and the
        // encryption type is not switched to 9. The OSD configuration is also not regenerated.
        if(isDomainPwdEncChanged && isProxyPwdEncChanged && isProtectionSettingsChanged){
            SoMUtil.deleteSoMParameter("CHANGE_AES_ENC");
            SoMUtil.deleteSoMParameter("AES_ENC_TIME");
            SoMUtil.getInstance().updateEncType(9);
            SoMUtil.updateSoMParameter("isOldAgentBinariesUsed", "EncryptionChanged");
            DCApiFactoryProvider.getDCOSDApi().regenerateOSDROConfig();
        }
	}
	
	/**
	 * Reads the secret key of every AgentProtectionSettings row and converts it from type 8 to
	 * type 9. It writes all rows back, then regenerates protection settings for the customers
	 * returned by getCxIdsWithMspFilter(0). Any exception is logged and turns the result to false.
	 */
	private boolean changeProtectionSettingsEncryption() {
		boolean isProtectionSettingsChanged=true;
		try{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AgentProtectionSettings"));
			selectQuery.addSelectColumn(Column.getColumn("AgentProtectionSettings", "SECRET_KEY"));
			selectQuery.addSelectColumn(Column.getColumn("AgentProtectionSettings", "CUSTOMER_ID"));
			DataObject protectionSettingsDO = SyMUtil.getPersistence().get(selectQuery);
			Iterator iterator = protectionSettingsDO.getRows("AgentProtectionSettings");
			while (iterator.hasNext()) {
                Row protStngsRow = (Row) iterator.next();
                String secretKey = (String) protStngsRow.get("SECRET_KEY");
                    // Unlike the proxy conversion, this step has no null or blank check, so every
                    // row's key goes through decrypt and encrypt.
                    secretKey=ApiFactoryProvider.getCryptoAPI().decrypt(secretKey, 8);
                    secretKey=ApiFactoryProvider.getCryptoAPI().encrypt(secretKey, 9);
                    protStngsRow.set("SECRET_KEY", secretKey);
                    protectionSettingsDO.updateRow(protStngsRow);
            }
			// The changed rows are saved together in one persistence update after the loop. If
			// that update throws, the regeneration below is skipped.
			SyMUtil.getPersistence().update(protectionSettingsDO);
			Long[] customersList = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
			boolean semodeenabled = true;
            // The same true value is passed for all three boolean flags.
            AgentSettingsUtil.regenerateAgentProtectionSettings(Arrays.asList(customersList), semodeenabled, semodeenabled, semodeenabled);	
		} catch(Exception exception) {
			logger.log(Level.INFO, "Exception ",exception);
			isProtectionSettingsChanged=false;
		}
		return isProtectionSettingsChanged;
	}

	/**
	 * Converts proxy passwords of branch offices from type 8 to type 9 and saves them. It then
	 * regenerates agents for each customer from getCxIdsWithMspFilter(0) and returns false if
	 * anything throws.
	 */
	private boolean changeProxyPasswordEncryption() {
		boolean isProxyPwdEncChanged=true;
		try{
			SelectQuery proxyPwdQuery = new SelectQueryImpl(Table.getTable("BranchOffProxyDetails"));
			proxyPwdQuery.addSelectColumn(Column.getColumn("BranchOffProxyDetails", "PROXY_PASSWORD"));
			proxyPwdQuery.addSelectColumn(Column.getColumn("BranchOffProxyDetails", "BRANCH_OFFICE_ID"));
            // Only rows with IS_PROXY equal to true are selected, so offices without a proxy are
            // never touched.
            proxyPwdQuery.setCriteria(new Criteria(Column.getColumn("BranchOffProxyDetails", "IS_PROXY"),Boolean.TRUE,QueryConstants.EQUAL,false));
			DataObject proxyDO = SyMUtil.getPersistence().get(proxyPwdQuery);
			Iterator iterator = proxyDO.getRows("BranchOffProxyDetails");
			while (iterator.hasNext()) {
                Row proxyRow = (Row) iterator.next();
                String proxyPass = (String) proxyRow.get("PROXY_PASSWORD");
                // Null or blank passwords are left unchanged in the row, but they still pass
                // through the update below.
                if (proxyPass != null && !proxyPass.trim().isEmpty()) {
                    proxyPass=ApiFactoryProvider.getCryptoAPI().decrypt(proxyPass, 8);
                    proxyPass=ApiFactoryProvider.getCryptoAPI().encrypt(proxyPass, 9);
                    proxyRow.set("PROXY_PASSWORD", proxyPass);
                    proxyDO.updateRow(proxyRow);
                }
            }
			SyMUtil.getPersistence().update(proxyDO);
			AgentUtil agentUtil = new AgentUtil();
			// Sets the source label on the MST log handler before the agents are regenerated.
			MSTLogHandler.getInstance().setSource("Agent Generator Update");
			Long[] customerIDs = CustomerInfoUtil.getInstance().getCxIdsWithMspFilter(0);
            // With a null or empty customer list, no agents are regenerated and the method still
            // returns true.
            if(customerIDs != null && customerIDs.length > 0) {
                for(Long customerID:customerIDs) {
                	agentUtil.regenerateAgents(true, customerID);
                }
            }
		}catch(Exception exception) {
			logger.log(Level.INFO, "Exception ",exception);
			isProxyPwdEncChanged=false;
		}
		return isProxyPwdEncChanged;
	}

	/**
	 * Re-encrypts the password of every credential linked to a managed domain so that it is stored
	 * as type 9. It also records type 9 in CRD_ENC_TYPE.
	 */
	private boolean changeDomainPasswordEncryption() {
		boolean isDomainPwdEncChanged=true;
		try {
		   SelectQuery managedDomainQuery = new SelectQueryImpl(Table.getTable("ManagedDomain"));
           managedDomainQuery.addJoin(new Join("ManagedDomain", "ManagedDomainCredentialRel",new String[] {
           "RESOURCE_ID" }, new String[] { "DOMAINRESOURCE_ID" },
           Join.INNER_JOIN));
           managedDomainQuery.addJoin(new Join("ManagedDomainCredentialRel", "Credential",
           new String[] { "CREDENTIAL_ID" }, new String[] { "CREDENTIAL_ID" },
           Join.LEFT_JOIN));
           managedDomainQuery.addSelectColumn(Column.getColumn("Credential", "CRD_PASSWORD"));
           managedDomainQuery.addSelectColumn(Column.getColumn("Credential", "CREDENTIAL_ID"));
           managedDomainQuery.addSelectColumn(Column.getColumn("Credential", "CRD_ENC_TYPE"));
           DataObject managedDomainDataObject = SyMUtil.getPersistence().get(managedDomainQuery);
           // Only the Credential rows are iterated, so each linked credential is handled
           // regardless of how many domains refer to it.
           Iterator iterator = managedDomainDataObject.getRows("Credential");
           while(iterator.hasNext()){
               Row credRow = (Row)iterator.next();
               Integer encType = (Integer) credRow.get("CRD_ENC_TYPE");
               // Decryption uses each row's own stored CRD_ENC_TYPE rather than a fixed 8. For
               // example, a row already stored as type 9 is decrypted with 9 and re-encrypted with
               // 9.
               String password=ApiFactoryProvider.getCryptoAPI().decrypt((String) credRow.get("CRD_PASSWORD"), encType);
               password=ApiFactoryProvider.getCryptoAPI().encrypt(password, 9);
               credRow.set("CRD_PASSWORD", password);
               // Storing 9 keeps the recorded type consistent with the new ciphertext, which later
               // decryptions of this row read.
               credRow.set("CRD_ENC_TYPE", 9);
               managedDomainDataObject.updateRow(credRow);
           }
           SyMUtil.getPersistence().update(managedDomainDataObject);
		}
		catch(Exception exception) {
			// Failures are logged at INFO level and reported to executeTask as false.
			logger.log(Level.INFO, "Exception ",exception);
			isDomainPwdEncChanged=false;
		}
		return isDomainPwdEncChanged;
	}
}
