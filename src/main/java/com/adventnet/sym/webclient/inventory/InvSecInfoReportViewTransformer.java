/*
 * Renders the cells of inventory security reports. TPM flag columns become a localized Yes, No or
 * Unknown. The BitLocker recovery key column shows the decrypted key only when the logged-in user
 * may see recovery keys, and "--" otherwise. Every other column passes its raw value through.
 * renderCell lets the superclass render first and then overwrites the "VALUE" rendered attribute,
 * and any exception is logged so the cell keeps whatever the superclass produced.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.inventory.InvSecurityUtil;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InvSecInfoReportViewTransformer extends InventoryTransformer 
{
    private static String className = InvSecInfoReportViewTransformer.class.getName(); 
    private static Logger logger = Logger.getLogger(className);
    public static final int CRED_ENC_POCO = 8;
    public static final int CRED_ENC_AES_CBC_SHA256 = 9;
    @Override
    public void renderHeader(TransformerContext tableContext) {
        String columnAlias = tableContext.getPropertyName();
        // Writes event 1146 for the current customer each time the header of the recovery key
        // column is rendered, so showing that column leaves an event-log entry.
        if(columnAlias.equalsIgnoreCase("InvBitlockerRecoveryKey.RECOVERY_KEY")) {
            InvUtil.addEventLog(1146, CustomerInfoUtil.getInstance().getCustomerId(), "dc.inv.BITLOCKER.REPORT.ACTION.LOG", null);
        }
        super.renderHeader(tableContext);
    }
    
    @Override
    public void renderCell(TransformerContext tableContext) {
        try{
            super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnAlias = tableContext.getPropertyName();
            String value = null;
            if("InvTPM.IS_ACTIVATED".equalsIgnoreCase(columnAlias)  || "InvTPM.IS_ENABLED".equalsIgnoreCase(columnAlias) || "InvTPM.IS_OWNED".equalsIgnoreCase(columnAlias)){
                Integer listValue = (Integer)tableContext.getPropertyValue(); 
                String statusStr = "dc.common.UNKNOWN";
                // Maps 1 to Yes and 0 to No, and any other number (for example 2) to Unknown; the
                // key is then localized through I18N.getMsg.
                if(listValue == 1){
                    statusStr = "dc.common.YES";
                }
                else if(listValue == 0){
                    statusStr = "dc.common.NO";
                }
                statusStr = I18N.getMsg(statusStr, new Object[0]);
                columnProperties.put("VALUE", statusStr);
            }else if ("InvBitlockerRecoveryKey.RECOVERY_KEY".equalsIgnoreCase(columnAlias)) {
				// The access check for the request's login ID is passed as a supplier to
				// InvUtil.setRequestCache, together with the request and the key
				// "recoveryKeyAccessible", and its result is cast to boolean.
				boolean isRecoveryKeyAccessible = (boolean) InvUtil.setRequestCache(() -> {
					return InvSecurityUtil.isRecoveryKeyAccessible(SYMClientUtil.getLoginId(tableContext.getRequest()));
				}, tableContext.getRequest(), "recoveryKeyAccessible");
            	if(isRecoveryKeyAccessible) {
            		value = (String)tableContext.getPropertyValue();
            		String recoveryKey = value;
            		// The key is stored as two encrypted halves; fall back to the older encryption if the newer one fails
            		String[] reoveryKeySlpit = recoveryKey.split("-");
            		// Only a stored value that splits on "-" into exactly two parts is decrypted,
            		// each half on its own, and the results are concatenated; a value with no
            		// hyphen or with several is shown exactly as stored.
            		if(reoveryKeySlpit.length == 2) {
            			 try {
                             value = ApiFactoryProvider.getCryptoAPI().decrypt(reoveryKeySlpit[0], CRED_ENC_AES_CBC_SHA256);
                             // A null result, or the literal string "null", from the
                             // CRED_ENC_AES_CBC_SHA256 attempt sends both halves through
                             // CRED_ENC_POCO instead.
                             if(value == null || (value != null && "null".equalsIgnoreCase(value))) {
                            	 value = ApiFactoryProvider.getCryptoAPI().decrypt(reoveryKeySlpit[0], CRED_ENC_POCO);
                            	 value = value+ApiFactoryProvider.getCryptoAPI().decrypt(reoveryKeySlpit[1], CRED_ENC_POCO);
                             } else {
                            	 value = value+ApiFactoryProvider.getCryptoAPI().decrypt(reoveryKeySlpit[1], CRED_ENC_AES_CBC_SHA256);
                             }
                         } catch (Exception ex) {
                        	 // If decryption throws, both halves are decrypted again with
                        	 // CRED_ENC_POCO; a second exception here reaches the outer catch, so
                        	 // the cell keeps the value the superclass rendered.
                        	 value = ApiFactoryProvider.getCryptoAPI().decrypt(reoveryKeySlpit[0], CRED_ENC_POCO);
                        	 value = value+ApiFactoryProvider.getCryptoAPI().decrypt(reoveryKeySlpit[1], CRED_ENC_POCO);
                         }
            		}
                    columnProperties.put("VALUE", value);
            	} else {
            		columnProperties.put("VALUE", "--");
            	}
            } else {
            	value = (String)tableContext.getPropertyValue();
            	columnProperties.put("VALUE", value);
            }
        }
        catch(Exception e){
            logger.log(Level.WARNING, "InvSecInfoReportViewTransformer -> Exception :  ", e);
        }
    }
}
