/*
 * Decides whether a device's profiles must be redistributed after a SIM inventory change. The
 * handler reads the customer and stored SIM rows from the model's inventory data object, then
 * walks the reported SIM list. For each entry with an IMEI, it looks up the stored row by that
 * IMEI with spaces removed. A missing stored row or a changed phone number triggers one
 * redistribution for the PHONE_NUMBER type and ends processing. Any exception is logged and
 * swallowed.
 */
package com.me.mdm.server.dynamicvaribleredistribute.distributehandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.mdm.server.config.DynamicValueModifiedHandler;
import com.me.mdm.server.dynamicvaribleredistribute.model.InventoryChangeModel;
import com.me.mdm.server.dynamicvaribleredistribute.model.PhoneNumberModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PhoneNumberHandler extends InventoryChangeHandler {
	
	public static Logger logger = Logger.getLogger("MDMLogger");
	
	
	@Override
	public void proccessOperactions(InventoryChangeModel inventoryChangeModel) {
		super.proccessOperactions(inventoryChangeModel);
		ArrayList<HashMap> simList = ((PhoneNumberModel)inventoryChangeModel).getSimInfoList();
		DataObject simInfoDO=inventoryChangeModel.getInventoryDetails();
		try{
			if(simInfoDO!=null&&!simInfoDO.isEmpty()){
				// The customer ID is set on the model before any redistribution, because
				// redistribution reads it back from the model.
				inventoryChangeModel.setCustomerID((Long)simInfoDO.getValue("Resource","CUSTOMER_ID" , (Criteria) null));
				String primaryImei = (String) simInfoDO.getValue("MdDeviceInfo", "IMEI", (Criteria) null);
				if(simList.size()>0){
					for(HashMap simDetails: simList){
						String oldPhoneNumber = null;
						String newphonenumber;
						String imei=(String) simDetails.get("IMEI");
						if(imei!=null){
							// Spaces are stripped so that a reported IMEI such as "35 1234"
							// matches a stored "351234".
							imei=imei.replace(" ", "");
							Criteria mdSimImeiCri=new Criteria(new Column("MdSIMInfo","IMEI"),imei,QueryConstants.EQUAL);
							String simSlotType;
							Row simDetailsRow;
							if(primaryImei.equals(imei)){
								simDetailsRow = simInfoDO.getRow("MdSIMInfo", mdSimImeiCri);
								simSlotType="PHONE_NUMBER";
							}else{
								simDetailsRow = simInfoDO.getRow("MdSIMInfo", mdSimImeiCri);
								simSlotType="PHONE_NUMBER";
							}
							// A null phone number on either side becomes an empty string, so null
							// and "" compare equal and cause no redistribution.
							newphonenumber=simDetails.get("PHONE_NUMBER")==null?"":(String)simDetails.get("PHONE_NUMBER");
							if(simDetailsRow==null){
								redistribution(simSlotType);
								return;
							}
							oldPhoneNumber =  simDetailsRow.get("PHONE_NUMBER")==null?"":(String)simDetailsRow.get("PHONE_NUMBER");
							if(!oldPhoneNumber.equals(newphonenumber)){
								redistribution(simSlotType);
								return;
							}
						}
					}
				}
			}
		}catch (Exception e) {
			logger.log(Level.INFO, "Unknown expection happend in the phonenumber handler proccessOperactions() function",e);
		}
	}
	private void redistribution(String configIdsType) {
		DynamicValueModifiedHandler dynamicValueModifiedHandler=new DynamicValueModifiedHandler();
		dynamicValueModifiedHandler.redistributeProfileToDevice(inventoryChangeModel.getResourceID(),inventoryChangeModel.getCustomerID(),configIdsType);
	}
	

}
