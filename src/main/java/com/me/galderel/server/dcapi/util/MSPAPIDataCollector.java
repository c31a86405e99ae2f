/*
 * Serves MSP API requests about customers: listing the customers mapped to a technician login, and
 * creating customers in bulk from a JSON array. The listing path checks that the login exists,
 * then queries CustomerInfo joined to the user-customer mapping and to address rows. Around that
 * query a thread-local flag is set to skip the customer filter and is then set back. The creation
 * path checks each entry field by field, checks requested computer and mobile-device limits
 * against the license, then adds the customer and logs an event. Each outcome is written into that
 * entry's own slot of the input array.
 */
package com.me.galderel.server.dcapi.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.msp.core.CustomerUtil;
import com.me.dc.server.license.DCLicenseImplMSP;
import com.me.galderel.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.webclient.api.util.APIRequest;
import com.me.mdm.server.license.MDMLicenseImplMSP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so each call builds its result only from its arguments, the request and the
 * persistence layer.
 */
public class MSPAPIDataCollector {

	/**
	 * 
	 * Returns the Customers associated with the technician
	 * 
	 */
	public JSONArray getCustomerListsForTech(APIRequest apiRequest) {
		// Starts as an empty array, so a thrown exception below leaves the caller with an empty
		// array rather than null.
		JSONArray customerProps = new JSONArray();
		try {
			// The login id must sit in the parameter list as a Long under "loginid". A missing
			// entry or another type throws, and the empty array is returned.
			Long loginId = ((Long) apiRequest.getParameterList().get("loginid")).longValue();
			// Matches AaaLogin rows with this LOGIN_ID. Whether such a user exists decides between
			// returning the customer list and returning the error entry.
			Criteria techIdCriteria = new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0,
					Boolean.FALSE.booleanValue());
			if (DCCoreUserHandler.isUserAvailable(techIdCriteria)) {
				// Each customer map from getCustomersForUser becomes one JSON object, so an
				// existing user with no mapped customers yields an empty array.
				customerProps = new JSONArray(getCustomersForUser(loginId));
			} else {
				// The failure is reported as a one-element array holding an object with error_code
				// 1009, not as a plain error object. Callers must therefore look inside the first
				// element to tell the two cases apart.
				ArrayList errorList = new ArrayList();
				HashMap errorMap = new HashMap();
				errorMap.put("error_code", "1009");
				errorMap.put("error_description", "Invalid or expired token");
				errorMap.put("status", "error");
				errorList.add(errorMap);
				customerProps = new JSONArray(errorList);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return customerProps;
	}
	
	
	 /**
     * Get the customer which the user mapped
     * and flag to skip the customer filter(Only for user customer mapping table)
     * 
     * @param loginId
     * @return list of customer details mapped to the user
     * @throws Exception
     */
    public ArrayList getCustomersForUser(Long loginId) throws Exception
    {
        ArrayList customerListForUser = new ArrayList();
        try 
        {
            // Sets the thread-local flag that tells the persistence layer to skip its customer
            // filter for this query. The flag is set back to "false" after the catch block, so it
            // is reset whether or not the query throws.
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            Long userId = DMUserHandler.getUserIdForLoginId(loginId);
            // Users holding CA_Write get every column plus address and logo path. All other users
            // get only customer_id and customer_name.
            Boolean isAdminorCustomerAdmin = DMUserHandler.isUserInRole(loginId,"CA_Write");
            SelectQuery query = new SelectQueryImpl(Table.getTable("CustomerInfo"));
            // Keeps only customers mapped to this user: the criterion below filters on the mapping
            // table's DC_USER_ID. Address rows are pulled in by a second join, and the loop
            // handles a customer that has none.
            query.addJoin(new Join("CustomerInfo", "LoginUserCustomerMapping", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 2));
            query.addJoin(new Join("CustomerInfo", "CustomerAddress", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"}, 1));
            query.addSelectColumn(new Column(null, "*"));
            Criteria cri = new Criteria(Column.getColumn("LoginUserCustomerMapping", "DC_USER_ID"), userId, 0);
            // Adds a second condition to the mapping one: the CustomerInfo row's SCOPE must equal
            // 1.
            cri = cri.and(new Criteria(new Column("CustomerInfo","SCOPE"), 1, 0));
            query.setCriteria(cri);
            SortColumn sortColumn = new SortColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"), true);
            query.addSortColumn(sortColumn);
            // The returned DataObject holds the rows of all joined tables. Customer rows and
            // address rows are read from it separately below.
            DataObject resultDO= SyMUtil.getPersistence().get(query);
            if(resultDO!=null)
            {
            	// Walks only the CustomerInfo rows, so each customer yields exactly one map
            	// however many tables were joined.
            	Iterator outerIt = resultDO.getRows("CustomerInfo");
            	// Address rows are looked up by the CUSTOMER_ID of each customer row, only for admins.
                while (outerIt.hasNext()) 
                {
                	HashMap customerMap = new HashMap();
                    Row custRow = (Row) outerIt.next();
                    customerMap.put("customer_id", (Long)custRow.get("CUSTOMER_ID"));
                    customerMap.put("customer_name", custRow.get("CUSTOMER_NAME"));
                    // This Boolean from the role check is unboxed here, once for each customer
                    // row.
                    if(isAdminorCustomerAdmin) {
	                    customerMap.put("customer_email", custRow.get("CUSTOMER_EMAIL"));
	                    customerMap.put("is_custom_logo_enable", custRow.get("IS_CUSTOM_LOGO_ENABLE"));
	                    customerMap.put("added_time", (Long)custRow.get("ADDED_TIME"));
	                    customerMap.put("updated_time", (Long)custRow.get("UPDATED_TIME"));
	                    // A customer without an address row is returned without the address keys
	                    // rather than with null values.
	                    Row custDetailsRow=resultDO.getRow("CustomerAddress", new Criteria(Column.getColumn("CustomerAddress", "CUSTOMER_ID"), custRow.get("CUSTOMER_ID"), 0));
	                    if(custDetailsRow != null)
	                    {
		                    customerMap.put("company_name",custDetailsRow.get("COMPANY_NAME"));
		                    customerMap.put("description",custDetailsRow.get("DESCRIPTION"));
		                    customerMap.put("door_no", custDetailsRow.get("DOOR_NO"));
		                    customerMap.put("street", custDetailsRow.get("STREET"));
		                    customerMap.put("state", custDetailsRow.get("STATE"));
		                    customerMap.put("landmark",custDetailsRow.get("LANDMARK"));
		                    customerMap.put("city", custDetailsRow.get("CITY"));
		                    customerMap.put("postalcode", custDetailsRow.get("POSTALCODE"));
		                    customerMap.put("country", custDetailsRow.get("COUNTRY"));
		                    customerMap.put("landline", custDetailsRow.get("LANDLINE"));
		                    customerMap.put("fax",  custDetailsRow.get("FAX"));
		                    customerMap.put("web_url", custDetailsRow.get("WEB_URL"));
	                    }
	                    // Looks up the logo path separately for each customer, so it costs one
	                    // extra call per row for CA_Write holders.
	                    customerMap.put("customer_logo_path",CustomerInfoUtil.getInstance().getCustomerLogoPath((Long)custRow.get("CUSTOMER_ID")));
                    }
                    customerListForUser.add(customerMap);
                }
            }
        } 
        catch (Exception e) 
        {
            // On failure, the maps gathered before the exception are still returned; the error is
            // only printed.
            e.printStackTrace();
        }
        CustomerInfoThreadLocal.setSkipCustomerFilter("false");
        return customerListForUser;
    }
    
	 /* To add new customers
	 *
	 */
	public JSONObject addCustomer(APIRequest apiRequest) {
		JSONObject customerObj = new JSONObject();
		try {
			// The parameter list must carry the input as a JSONArray under "customers". It may
			// also carry "username", which is used for event logging.
			HashMap parameterList = apiRequest.getParameterList();
			CustomerUtil customerUtil = new CustomerUtil();
			// Each element is checked and added on its own. Its result is written back into this
			// same array, and the array is returned under "customers".
			JSONArray customerArray = (JSONArray) parameterList.get("customers");
			for (int iterator = 0; iterator < customerArray.length(); iterator++) {
				JSONObject inputCustomerObj = (JSONObject) customerArray.get(iterator); 
				// A per-entry try: an exception in one entry marks only that entry as Failed, and
				// the loop goes on to the next index.
				try {
				Properties customerInfo = new Properties();
				// The name is required. An entry without it falls through to "Customer name is
				// mandatory" at the end of this block.
				if(inputCustomerObj.has("customer_name") && inputCustomerObj.get("customer_name") != null) {
					// Name, landmark, state, street and website are cast to String, so a
					// non-string value throws and fails this entry. The other fields go through
					// String.valueOf and accept numbers.
					String customerName = (String) inputCustomerObj.get("customer_name");
					// Limits the name to 100 characters, so a 101-character name fails this entry
					// while 100 passes.
					if(customerName.length()>100) {
						setMessageDetails(customerArray,inputCustomerObj, iterator, "Customer Name should not exceed 100 characters", "Failed");
						continue;
					}
					if(!customerUtil.isValidCustomerName(customerName)) {
						setMessageDetails(customerArray,inputCustomerObj, iterator,"Customer Name contains an invalid combination of symbols and alphanumeric characters. Please make a different entry", "Failed");
						continue;
					}
					// The email is required as well. Without it the entry gets "Customer Email ID
					// is mandatory", and none of the fields below are read.
					if (inputCustomerObj.has("customer_email") && inputCustomerObj.get("customer_email")!= null) {
						String customerEmail = (String) inputCustomerObj.get("customer_email");
						if(customerEmail.length()>50) {
							setMessageDetails(customerArray,inputCustomerObj, iterator,"Email ID cannot exceed 50 characters", "Failed");
							continue;
						}
						if(!customerUtil.isValidEmailID(customerEmail)) {
							setMessageDetails(customerArray,inputCustomerObj, iterator,"Specify a valid Email-ID", "Failed");
							continue;
						}
						customerInfo.put("CUSTOMER_EMAIL", customerEmail);
						// The optional fields all follow one pattern: skip when absent, fail the
						// entry on the length or content check, otherwise copy the value into
						// customerInfo under its column name. Each continue abandons the partly
						// filled Properties and moves to the next entry.
						if(inputCustomerObj.has("company_name")&& inputCustomerObj.get("company_name") != null) {
							String companyName = String.valueOf(inputCustomerObj.get("company_name"));
							if(companyName.length()>250) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"Company Name should not exceed 250 characters", "Failed");
								continue;
							}
							if(!customerUtil.isSafeString(companyName)) {
								// The I18N message gets the field name as its argument, so the
								// reply says which field failed the safe-string check.
								setMessageDetails(customerArray,inputCustomerObj,iterator, I18N.getMsg("dc.rest.api.customer.import.safe_string_1",new Object[] {"companyName"}), "Failed");
								continue;
							}
							customerInfo.put("COMPANY_NAME", companyName);
						}
						if(inputCustomerObj.has("description")&& inputCustomerObj.get("description") != null) {
							String description = String.valueOf(inputCustomerObj.get("description"));
							if(description.length()>250) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"Description should not exceed more than 250 characters.", "Failed");
								continue;
							}
							if(!customerUtil.isSafeString(description)) {
								setMessageDetails(customerArray,inputCustomerObj,iterator, I18N.getMsg("dc.rest.api.customer.import.safe_string_1",new Object[] {"description"}), "Failed");
								continue;
							}
							customerInfo.put("DESCRIPTION", description);
						}
						if(inputCustomerObj.has("door_no")&& inputCustomerObj.get("door_no") != null) {
							String doorNo = String.valueOf(inputCustomerObj.get("door_no"));
							if(doorNo.length()>50) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"Door No. cannot exceed 50 characters", "Failed");
								continue;
							}
							if(!customerUtil.isSafeString(doorNo)) {
								setMessageDetails(customerArray,inputCustomerObj,iterator, I18N.getMsg("dc.rest.api.customer.import.safe_string_1",new Object[] {"doorNo"}), "Failed");
								continue;
							}
							customerInfo.put("DOOR_NO", doorNo);
						}
						if(inputCustomerObj.has("city")&& inputCustomerObj.get("city") != null) {
							String city = String.valueOf(inputCustomerObj.get("city"));
							if(city.length()>50) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"City cannot exceed 50 characters", "Failed");
								continue;
							}
							if(!customerUtil.isSafeString(city)) {
								setMessageDetails(customerArray,inputCustomerObj, iterator, I18N.getMsg("dc.rest.api.customer.import.safe_string_1",new Object[] {"city"}), "Failed");
								continue;
							}
							customerInfo.put("CITY", city);
						}
						if(inputCustomerObj.has("country")&& inputCustomerObj.get("country") != null) {
							String country = String.valueOf(inputCustomerObj.get("country"));
							if(country.length()>50) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"Country cannot exceed 50 characters", "Failed");
								continue;
							}
							if(!customerUtil.isSafeString(country)) {
								setMessageDetails(customerArray,inputCustomerObj, iterator, I18N.getMsg("dc.rest.api.customer.import.safe_string_1",new Object[] {"country"}), "Failed");
								continue;
							}
							customerInfo.put("COUNTRY", country);
						}
						if(inputCustomerObj.has("fax")&& inputCustomerObj.get("fax") != null) {
							// Fax and phone go through the phone/fax validator instead of
							// isSafeString, with a 30-character limit.
							String fax = String.valueOf(inputCustomerObj.get("fax"));
							if(fax.length()>30) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"Fax cannot exceed 30 characters", "Failed");
								continue;
							}
							if(!customerUtil.isValidPhoneOrFaxNo(fax)) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"Specify a valid fax", "Failed");
								continue;
							}
							customerInfo.put("FAX", fax);
						}
						// The input key "phone_no" is stored under LANDLINE, and its error
						// messages call it Landline.
						if(inputCustomerObj.has("phone_no")&& inputCustomerObj.get("phone_no") != null) {
							String phoneNo = String.valueOf(inputCustomerObj.get("phone_no"));
							if(phoneNo.length()>30) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"Landline cannot exceed 30 characters", "Failed");
								continue;
							}
							if(!customerUtil.isValidPhoneOrFaxNo(phoneNo)) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"Specify a valid Landline", "Failed");
								continue;
							}
							customerInfo.put("LANDLINE", phoneNo);
						}
						if(inputCustomerObj.has("landmark")&& inputCustomerObj.get("landmark") != null) {
							String landmark = (String) inputCustomerObj.get("landmark");
							if(landmark.length()>50) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"Landmark cannot exceed 50 characters", "Failed");
								continue;
							}
							if(!customerUtil.isSafeString(landmark)) {
								setMessageDetails(customerArray,inputCustomerObj, iterator, I18N.getMsg("dc.rest.api.customer.import.safe_string_1",new Object[] {"landmark"}), "Failed");
								continue;
							}
							customerInfo.put("LANDMARK", landmark);
						}
						// The key "postal_code" is stored as POSTALCODE. It is limited to 20
						// characters and checked by the postal code validator.
						if(inputCustomerObj.has("postal_code")&& inputCustomerObj.get("postal_code") != null ) {
							String postalCode = String.valueOf(inputCustomerObj.get("postal_code"));
							if(postalCode.length()>20) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"PostalCode cannot exceed 20 characters", "Failed");
								continue;
							}
							if(!customerUtil.isValidPostalCode(postalCode)) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"Specify a valid Postal Code", "Failed");
								continue;
							}
							customerInfo.put("POSTALCODE", postalCode);
						}
						if(inputCustomerObj.has("state")&& inputCustomerObj.get("state") != null) {
							String state = (String) inputCustomerObj.get("state");
							if(state.length()>50) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"State cannot exceed 50 characters", "Failed");
								continue;
							}
							if(!customerUtil.isSafeString(state)) {
								setMessageDetails(customerArray,inputCustomerObj, iterator, I18N.getMsg("dc.rest.api.customer.import.safe_string_1",new Object[] {"state"}), "Failed");
								continue;
							}
							customerInfo.put("STATE", state);
						}
						if(inputCustomerObj.has("street")&& inputCustomerObj.get("street") != null) {
							String street = (String) inputCustomerObj.get("street");
							if(street.length()>50) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"Street cannot exceed 50 characters", "Failed");
								continue;
							}
							if(!customerUtil.isSafeString(street)) {
								setMessageDetails(customerArray,inputCustomerObj, iterator, I18N.getMsg("dc.rest.api.customer.import.safe_string_1",new Object[] {"street"}), "Failed");
								continue;
							}
							customerInfo.put("STREET", street);
						}
						// The key "website" is stored as WEB_URL. It is a cast to String, so a
						// numeric value fails the entry through the per-entry catch.
						if(inputCustomerObj.has("website")&& inputCustomerObj.get("website") != null) {
							String website = (String) inputCustomerObj.get("website");
							if(website.length()>100) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"Website cannot exceed 100 characters", "Failed");
								continue;
							}
							if(!customerUtil.isSafeString(website)) {
								setMessageDetails(customerArray,inputCustomerObj, iterator, I18N.getMsg("dc.rest.api.customer.import.safe_string_1",new Object[] {"website"}), "Failed");
								continue;
							}
							customerInfo.put("WEB_URL", website);
						}
						if (inputCustomerObj.has("computer_limit") && inputCustomerObj.get("computer_limit")!= null) {
							// On a free license any computer limit is refused, including 0.
							if (LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"Computers limit cannot be allocated in a Free Edition", "Failed");
								continue;
							}
							// A non-numeric limit throws NumberFormatException, which fails this
							// entry.
							int noOfComputer = Integer.parseInt(inputCustomerObj.get("computer_limit").toString());
							// The licensed total is a string that may be "unlimited". It is parsed
							// to an int only after that case is ruled out in the condition below.
							String totalCmptrs = LicenseProvider.getInstance().getNoOfComutersManaged();
							DCLicenseImplMSP dcl = new DCLicenseImplMSP();
							int noOfAllocatedComp = dcl.getTotalComputersAllocated();
							// The capacity check is skipped on an evaluation license, for a limit
							// of 0, and for an unlimited total. Example: total 100 and 80 already
							// allocated leave 20 remaining, so a limit of 25 fails and 20 passes.
							if (!LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense() && ((noOfComputer != 0) && ( !totalCmptrs.equalsIgnoreCase("unlimited")))) {
								int totalCmpInt = Integer.parseInt(totalCmptrs);
								int remainingComp = totalCmpInt - noOfAllocatedComp;
								if (noOfComputer > remainingComp) {
									setMessageDetails(customerArray,inputCustomerObj, iterator,"Mentioned Computer Limit is invalid", "Failed");
									continue;
								}
							}
							// Stores the parsed int converted back to text, so an input of "05" is
							// saved as "5".
							customerInfo.put("NO_OF_COMPUTERS", String.valueOf(noOfComputer));
						}
						if (inputCustomerObj.has("mobile_device_limit") && inputCustomerObj.get("mobile_device_limit")!= null) {
							if (LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) {
								setMessageDetails(customerArray,inputCustomerObj, iterator,"Mobile devices limit cannot be allocated in a Free Edition", "Failed");
								continue;
							}
							// Parsed the same way as the computer limit: a non-numeric value
							// throws, and the per-entry catch marks the entry Failed.
							int noOfMobileDevice = Integer.parseInt(inputCustomerObj.get("mobile_device_limit").toString());
	
							String totalDevices = LicenseProvider.getInstance().getNoOfMobileDevicesManaged();
							MDMLicenseImplMSP mdmLicenseMSP = new MDMLicenseImplMSP();
							int noOfAllocatedDevices = mdmLicenseMSP.getTotalDeviceAllocatedOrManaged();
							// Same rule as for computers. Example: 50 licensed devices with 45 in
							// use leave 5, so a limit of 6 is refused.
							if (!LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense() && ((noOfMobileDevice != 0) && (!totalDevices.equalsIgnoreCase("unlimited")))) {
								int totDeviceInt = Integer.parseInt(totalDevices);
								int remainingDevice = totDeviceInt - noOfAllocatedDevices;
								if (noOfMobileDevice > remainingDevice) {
									setMessageDetails(customerArray,inputCustomerObj, iterator,"Mentioned Mobile device limit is invalid", "Failed");
									continue;
								}
							}
							// Unlike the computer limit, this stores the raw input value, so a
							// string "05" is kept as "05".
							customerInfo.put("NO_OF_DEVICES", String.valueOf(inputCustomerObj.get("mobile_device_limit")));
						}
						// Only a name for which this lookup returns -1 is added. Any other id is
						// treated as an existing customer.
						Long customerIDLong = CustomerInfoUtil.getInstance().getCustomerProperty(customerName);
						if (customerIDLong.equals(new Long(-1L))) {
							// A result of -1 or -2 from the add is treated as failure in the check
							// below.
							customerIDLong = CustomerInfoUtil.getInstance().addCustomer(customerName, customerInfo);
							// customer_id is set before the result is checked, so a failed entry
							// also carries the -1 or -2 it got back.
							inputCustomerObj.put("customer_id", customerIDLong);
							if (!customerIDLong.equals(-1L) && !customerIDLong.equals(-2L)){
								String i18n = "desktopcentral.webclient.admin.CustomerInfoAction.Customer.Added";
								Object remarksArgs = customerName;
								// A missing "username" parameter is logged as "null", since the
								// customer is already persisted.
								DCEventLogUtil.getInstance().addEvent(2801, String.valueOf(parameterList.get("username")), null, i18n, remarksArgs, true, customerIDLong);
								inputCustomerObj.put("customer_id", customerIDLong);
								inputCustomerObj.put("status", "Success");
								customerArray.put(iterator, inputCustomerObj);
							}else {
								String i18n = "desktopcentral.webclient.admin.CustomerInfoAction.Customer.exist";
								Object remarksArgs = customerName;
								// Here username is read with toString(). If it is missing this
								// throws, and the per-entry catch gives the entry the same "Error
								// Occured" message.
								DCEventLogUtil.getInstance().addEvent(2802, parameterList.get("username").toString(), null, i18n, remarksArgs, true, customerIDLong);
								setMessageDetails(customerArray,inputCustomerObj, iterator,"Error Occured while adding customer", "Failed");
							}
						}else {
							// An existing name fails only this entry. The loop then carries on
							// with the next element.
							setMessageDetails(customerArray,inputCustomerObj, iterator,"Customer Already exists", "Failed");
						}
					}else {
						setMessageDetails(customerArray,inputCustomerObj, iterator,"Customer Email ID is mandatory","Failed");
					}
				}else {
					setMessageDetails(customerArray,inputCustomerObj, iterator,"Customer name is mandatory","Failed");
				}
				} catch (Exception ex) {
					ex.printStackTrace();
					setMessageDetails(customerArray,inputCustomerObj, iterator,"Error Occured while adding customer", "Failed");
				}
			}
			// Every entry, whether added or failed, comes back in one array. The call itself
			// reports no error even if all entries failed, so callers must check each entry's
			// status.
			customerObj.put("customers",customerArray);
			return customerObj;
		}
		catch(Exception e) {
		e.printStackTrace();
		// Only failures outside the per-entry try reach here, such as a missing or non-array
		// "customers" value. The response then holds just code 7001 and no per-entry results.
		customerObj = setErrorDetails("7001","Unknown error occurred while creating the customers");
		}
		return customerObj;
	}
	
	/**
	 * Builds a two-key object with error_code and error_description. If a put throws, whatever was
	 * set so far is returned.
	 */
	public JSONObject setErrorDetails(String errorCode, String errorMessage) {
		JSONObject jsonObject = new JSONObject();
		try
			{
			jsonObject.put("error_code", errorCode);
			jsonObject.put("error_description", errorMessage);
			}
		catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
		}
	/**
	 * Writes status and message onto the entry object itself and stores it back at its index in
	 * the array. A later call for the same entry overwrites both keys.
	 */
	public void setMessageDetails(JSONArray jsonArray, JSONObject jsonObject, int iterator, String message,String status)
	{
		try
		{
			jsonObject.put("status", status);
			jsonObject.put("message", message);
			// org.json's indexed put replaces the element at that index, so the array keeps one
			// result per input entry in input order.
			jsonArray.put(iterator, jsonObject);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
    
}
