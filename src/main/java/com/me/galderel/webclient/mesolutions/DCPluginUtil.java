/*
 * Handles servlet requests from an integrated product. It can look up a customer, save SMTP
 * settings, add or update customers and their remote offices, and keep the rows that link each
 * local customer or office to its id in that product. Request parameters, often a JSON array in
 * accountDetail, are read through getDecodeValue. Each entry then goes to a per-entry add, update
 * or delete method that reads and writes the IntegratedProductCustomerMapping and
 * IntegratedProductRemoteOfficeMapping tables through IntegrationDBUtil. Every request is answered
 * with a small XML document that gives a status, a message and an error code. Customer-level
 * mapping changes cascade to all of the customer's remote offices through getROForCustomer.
 */
package com.me.galderel.webclient.mesolutions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mesolutions.util.DCGeneralUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.BranchOfficeUtil;
import com.adventnet.sym.server.util.DCEventLogUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.webclient.admin.som.ReplicationPolicyUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.integration.core.IntegrationDBUtil;
import com.me.dc.som.core.RemoteOfficeDAOUtil;
import com.me.galderel.server.admin.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.logger.seconelinelogger.SecurityOneLineLogger;
import com.me.devicemanagement.onpremise.webclient.settings.SettingsUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Extends the framework class of the same simple name and adds servlet endpoints and mapping logic
 * on top of it. Callers reach it through the shared instance held in dcpluginUtil.
 */
public class DCPluginUtil extends com.me.devicemanagement.framework.server.util.DCPluginUtil
{
    /**
     * Stays null until the first getInstance call creates the instance. After that it holds the
     * same object for the life of the class.
     */
    protected static DCPluginUtil dcpluginUtil = null;
    /**
     * Every log line in this class, warnings and severe errors included, goes to the logger named
     * SDPIntegrationLog.
     */
    private static Logger logger = Logger.getLogger("SDPIntegrationLog");

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DCPluginUtil getInstance()
    {
        if (dcpluginUtil == null)
        {
            dcpluginUtil = new DCPluginUtil();
        }
        return dcpluginUtil;
    }

    /**
     * Looks up the customer named by the customerName parameter with getCustomerProperty. It
     * answers with CustomerDetails/CustomerInfo XML holding the name, the id and a status text.
     * The method is synchronized on the shared instance, so two calls to it never run at once. Any
     * exception is printed and turned into HTTP 500 only; no XML body is built on that path.
     */
    public synchronized void getCustomerID(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            DCPluginUtil util = DCPluginUtil.getInstance();
            String customerName = util.getDecodeValue(request, "customerName");
            ServletOutputStream out = response.getOutputStream();
            // -1 stands for "not found". A null or empty name skips the lookup, so the answer
            // reports id -1 and "Customer is not Available".
            Long customerId = new Long(-1);
            // Check for Customer in DB
            if (!(customerName == null || customerName.equals("")))
            {
                customerId = CustomerInfoUtil.getInstance().getCustomerProperty(customerName);
            }

            DCGeneralUtil genealUtil = DCGeneralUtil.getInstance();
            Document responseDoc = DCGeneralUtil.getInstance().createDocument(null);
            Element root = responseDoc.createElement("CustomerDetails");
            Element e = responseDoc.createElement("CustomerInfo");
            e.setAttribute("customerName", customerName);
            e.setAttribute("customerId", customerId.toString());
            // Check for Customer in DB Ends
            if (!customerId.equals(new Long(-1)))
            {
                e.setAttribute("status", "Available");
            } else
            {
                e.setAttribute("status", "Customer is not Available");
            }
            root.appendChild(e);
            responseDoc.appendChild(root);
            response.setContentType("text/xml");
            genealUtil.writeDocToStream(responseDoc, out);
        } catch (Exception ex)
        {
            ex.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Converts every request parameter into a Properties entry and hands the result to
     * SettingsUtil.saveSmtpConfig. It then writes DCConfigStatus/DCStatus XML whose status is
     * "success" or "Failure". The conversion runs outside the try block. A smtpPort value that is
     * not a number therefore throws NumberFormatException out of this method, and no XML is
     * written.
     */
    public synchronized void updateMailserverDetailsFromBaseserver(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
		Properties props = convertParmsToMailProperty(request);
		String status = "success";
		try
		{
			SettingsUtil.saveSmtpConfig(props);
		} catch (Exception e)
		{
			e.printStackTrace();
			// A failed save is only printed. The client still receives a normal XML answer, with
			// status "Failure".
			status = "Failure";
		}
		ServletOutputStream out = response.getOutputStream();
		DCGeneralUtil genealUtil = DCGeneralUtil.getInstance();
		Document responseDoc = DCGeneralUtil.getInstance().createDocument(null);
		Element root = responseDoc.createElement("DCConfigStatus");
		Element e = responseDoc.createElement("DCStatus");
		e.setAttribute("status", status);
		root.appendChild(e);
		responseDoc.appendChild(root);
		response.setContentType("text/xml");
		genealUtil.writeDocToStream(responseDoc, out);
    }

    /**
     * Maps each request parameter to one property under its name, with the case the parameter had.
     * needAuthentication, smtpsEnabled and tlsEnabled, matched ignoring case, become Boolean.
     * smtpPort becomes Integer, and every other parameter stays a String. Boolean.valueOf gives
     * true only for the text "true" in any case. So "TRUE" gives true, and "yes" or an empty value
     * gives false.
     */
    private Properties convertParmsToMailProperty(HttpServletRequest request)
    {
		Properties parmsProperties = new Properties();
		Enumeration paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements())
		{
			String paramName = (String) paramNames.nextElement();
			String[] paramValues = request.getParameterValues(paramName);
			String paramValue = "";
			// The names come from the same request's getParameterNames, so each name has a values
			// array here.
			if (paramValues.length == 1)
			{
				paramValue = paramValues[0];
			} else
			{
				// multiple values are joined with commas
				for (int i = 0; i < paramValues.length; i++)
				{
					paramValue = paramValue + paramValues[i];
					if (i < paramValues.length - 1)
					{
						paramValue = paramValue + ",";
					}
				}
			}
			if (paramName.equalsIgnoreCase("needAuthentication") || paramName.equalsIgnoreCase("smtpsEnabled")|| paramName.equalsIgnoreCase("tlsEnabled"))
			{
				// A flag sent twice is joined first. For example, "true,true" is not the text
				// "true", so it is stored as false.
				parmsProperties.put(paramName, Boolean.valueOf(paramValue));
			} 
			else if(paramName.equalsIgnoreCase("smtpPort"))
			{
				// Integer.valueOf needs a plain integer. "587" gives 587, while a repeated port
				// such as "25,25" or any non-numeric text throws NumberFormatException.
				parmsProperties.put(paramName,  Integer.valueOf(paramValue));
			}
			else
			{
				parmsProperties.put(paramName, paramValue);
			}
		}
		return parmsProperties;
    }
    
    /**
     * Adds one customer for each accountName value, all with the same supportEmail. The success
     * answer is written only after every name is added. The first failure stops the loop, and the
     * names before it stay added. The answer then carries "Failure" and error code 2000. If no
     * accountName is sent, the values array is null, so the loop throws and the failure answer is
     * sent.
     */
    public void addCustomer(HttpServletRequest request, HttpServletResponse response)
    {
		String[] customerNames = request.getParameterValues("accountName");
		DCPluginUtil util = DCPluginUtil.getInstance();
		String emailID = util.getDecodeValue(request, "supportEmail");
		// One Properties object is reused for every name. The email is stored once and is the same
		// for all entries.
		Properties customerInfo = new Properties();
		try
		{
		    for (int i = 0; i < customerNames.length; i++)
		    {
				String customerName = customerNames[i];
				if (emailID != null)
				{
				    customerInfo.put("CUSTOMER_EMAIL", emailID);
				}
				CustomerInfoUtil.getInstance().addCustomer(customerName, customerInfo);
		    }
		    this.gerateResponseToBaseSserver(request, response, "addCustomer", "success", "sucess", -1);
		} catch (Exception ex)
		{
		    ex.printStackTrace();
		    try
		    {
		    	this.gerateResponseToBaseSserver(request, response, "addCustomer", "Failure", "Failure", 2000);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
    }

    /**
     * Takes one of two request formats. With format=json, accountDetail holds a JSON array, and
     * each entry's accountName, oldAccountName and supportEmail go to the four-argument
     * addOrUpdateCustomer. Without it, those three values are read as plain request parameters and
     * handled once. Both paths answer with code -1 on success and 2000 on failure.
     */
    public void addOrUpdateCustomer(HttpServletRequest request, HttpServletResponse response)
    {
		// String.valueOf turns a missing parameter into the text "null". A request without format
		// therefore takes the form-parameter branch and never throws here.
		String format = String.valueOf(request.getParameter("format"));
		if(format.equals("json"))
		{
	    	DCPluginUtil util = DCPluginUtil.getInstance();
			DataInputStream dis=null;
	    	
			String customerDetail = util.getDecodeValue(request, "accountDetail");
			JSONArray customerDetailArray  = null ;
	    
			try {
				// A missing accountDetail is answered as success, with nothing changed.
				if(customerDetail==null)
				{
					gerateResponseToBaseSserver(request, response, "addCustomer", "success", "sucess", -1);
					return;
				}
				try {
					customerDetailArray = new JSONArray(customerDetail);
							for (int i = 0; i < customerDetailArray.length(); i++)
							{					
								JSONObject accountJSON = customerDetailArray.getJSONObject(i);
								String integratedCustomerId = accountJSON.optString("integratedCustomerId", null);
								// The first entry that carries an integratedCustomerId hands the
								// whole request to the integrated-product handler, which parses
								// accountDetail again and writes the answer. Entries before it in
								// this loop have already been saved by the four-argument call, and
								// the handler processes them again.
								if(integratedCustomerId !=null)
								{
									addorupdateCustomersForIntegratedProducts(request, response);
									return;
								}
								String customerName = accountJSON.optString("accountName", null);
								String oldCustomerName =  accountJSON.optString("oldAccountName", null);
								String emailID = accountJSON.optString("supportEmail", null);
								addOrUpdateCustomer(request, oldCustomerName, customerName, emailID);
							}
							// Reached only if every entry succeeds. An entry that throws ends the
							// loop at the inner catch, so later entries are skipped and earlier
							// ones stay saved.
							gerateResponseToBaseSserver(request, response, "addCustomer", "success", "sucess", -1);						
				}
				catch (Exception ex)		
				{
				    ex.printStackTrace();			    
				    try
				    {
				    	this.gerateResponseToBaseSserver(request, response, "addCustomer", "Failure", "Failure", 2000);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			catch (Exception e)
			{
				// Only exceptions that escape the inner handling land here, for example a failure
				// while writing the early success answer. They are logged as a warning, and no
				// answer is written.
				logger.log(Level.WARNING, "Exception while getting customer Names from SDP");
			}
			finally
			{
				try
				{
					if(dis!=null)
					{
						dis.close();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
	
		}
		else
		{
			// getDecodeValue returns the raw parameter, so these reads give the same values as the
			// direct getParameter call for supportEmail.
			DCPluginUtil util = DCPluginUtil.getInstance();
			String customerNames = util.getDecodeValue(request, "accountName");
		
			DCPluginUtil util1 = DCPluginUtil.getInstance();
			String oldCustomerName = util1.getDecodeValue(request, "oldAccountName");
			String emailID = request.getParameter("supportEmail");
			try
			{
					addOrUpdateCustomer(request, oldCustomerName, customerNames, emailID);
					this.gerateResponseToBaseSserver(request, response, "addCustomer", "success", "sucess", -1);
			} catch (Exception ex)
			{
			    ex.printStackTrace();			    
			    try
			    {
			    	this.gerateResponseToBaseSserver(request, response, "addCustomer", "Failure", "Failure", 2000);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		
		}
		
    }
    /**
     * Parses the accountDetail array and passes each entry, with the logged-in user's name, to the
     * JSON overload. It collects each integratedCustomerId with the local id returned for it in
     * customerIdMap. The accountName of each entry that returned -1 is appended to the message.
     * The answer's responseMap attribute carries both the map and the message as JSON. The name is
     * read from the request once, before the loop.
     */
    public void addorupdateCustomersForIntegratedProducts(HttpServletRequest request, HttpServletResponse response) {
		
    	DCPluginUtil util = DCPluginUtil.getInstance();
		String customerDetail = util.getDecodeValue(request, "accountDetail");
		Map resultMap = new HashMap();		
		Map customerIdMap = new HashMap();
		Long customerID = -1L;
		try {
			if(customerDetail==null)
			{
				resultMap.put("message", "Customer Details should not be empty");
				this.gerateResponseToBaseSserver(request, response, "addCustomer", "success", "sucess", -1,resultMap);
				return;
			}
			JSONArray customerDetailArray = new JSONArray(customerDetail);
			String loginName = SYMClientUtil.getCurrentlyLoggedInUserName(request);	
			String message="";
			for (int i = 0; i < customerDetailArray.length(); i++) {
				JSONObject customerJSON = customerDetailArray.getJSONObject(i);
				// An exception from any entry ends the loop and sends the failure answer with code
				// 2000. Entries already processed keep their database changes.
				customerID = addorupdateCustomersForIntegratedProducts(customerJSON,loginName);				
				// A Long compared with == to an int literal is unboxed, so this compares values.
				// It matches each case where the entry was rejected.
				if (customerID == -1) {					
					String customerName = customerJSON.optString("accountName", null);
					message = message + customerName+" ";					
				}
				String integratedCustomerId = customerJSON
						.optString("integratedCustomerId", null);
				// Keys are the id text as sent. If two entries carry the same integrated id, the
				// later entry's local id replaces the earlier one.
				customerIdMap.put(integratedCustomerId, customerID);					
			}
			// For example, if entry "A" fails and entry "B" succeeds, the message becomes "A
			// Failed to Map with DC MSP.Check Dc Logs". The status attribute is still "success",
			// so callers have to read the message and the map to see rejections.
			if(message.isEmpty()) {
				message="success";
			}else {
				message = message+" Failed to Map with DC MSP.Check Dc Logs";
			}
			resultMap.put("customerIdMap", customerIdMap);
			resultMap.put("message", message);

			// The nested customerIdMap becomes a JSON object inside the serialized responseMap.
			this.gerateResponseToBaseSserver(request, response, "addCustomer", "success", message, -1,resultMap);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in add/update customer for other products ");
			resultMap.put("message", "failed");
			try {
				this.gerateResponseToBaseSserver(request, response, "addCustomer", "Failure", "Failure", 2000,resultMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Decides, for one entry, whether to create, rename or link a local customer. It first looks
     * up a local customer by accountName and a mapping by the integrated customer id for this
     * product. Each case returns the local customer id, or -1 when the name already belongs to a
     * customer mapped to another integrated id.
     */
    public Long addorupdateCustomersForIntegratedProducts(JSONObject customerJSON,String loginName) throws Exception {
    		Long customerID = -1L;
			String customerName = customerJSON.optString("accountName", null);
			String integratedCustomerName = customerJSON.optString("integratedCustomerName", null);
			// When both checks hold, mapping rows store integratedCustomerName. Otherwise they
			// store the local accountName. Every mapping write below uses this choice.
			boolean isMSPBundle = CustomerInfoUtil.getInstance().isMSP() && SolutionUtil.getInstance().isBundledIntegration();
    			
			String emailID = customerJSON.optString("supportEmail", null);
			// Long.valueOf(null) throws NumberFormatException, so an entry without
			// integratedCustomerId fails here. The caller's catch then sends the failure answer.
			Long integratedCustomerId = Long.valueOf(customerJSON.optString("integratedCustomerId", null));
			String productName = customerJSON.optString("productName", null);
			Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(productName);
			Properties customerInfo = new Properties();
			if (emailID != null) {
				customerInfo.put("CUSTOMER_EMAIL", emailID);
			}
			// getCustomerId returns -1 when no customer has this name. The checks below branch on
			// that value.
			customerID = CustomerInfoUtil.getInstance().getCustomerId(customerName);	
			// When isScopeAvailable reports true for argument 2, SCOPE is set to 2 in the
			// properties later given to updateCustomer or addCustomer.
			if (CustomerInfoUtil.getInstance().isScopeAvailable(customerID,2)) {
				customerInfo.put("SCOPE", 2);
			}
			// Only the integrated customer id and the product are given, so this finds whichever
			// local customer, if any, the integrated id is already linked to.
			DataObject mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(null,integratedCustomerId, integratedProductId, null,null);
			String remarks= "Customer "+customerName+ " has been modified by "+ productName;
			Object remarksArgs = customerName;
			DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
			// The integrated id is already linked and the name exists locally. Look at what that
			// local customer is linked to for this product.
			if (mappingObject.containsTable("IntegratedProductCustomerMapping")) {
				if(customerID != -1) {
					mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(customerID,null, integratedProductId, null,null);
					if(mappingObject.containsTable("IntegratedProductCustomerMapping")) {
						Row mappingRow = mappingObject.getFirstRow("IntegratedProductCustomerMapping");
						Long oldMappingIntegratedCustomerId = (Long) mappingRow.get("INTEGRATED_CUSTOMER_ID");
						// Same integrated id on both sides, so this is a plain update. The
						// customer keeps its id, and the mapping's name and status are refreshed.
						if(oldMappingIntegratedCustomerId.equals(integratedCustomerId)) {
							customerID = CustomerInfoUtil.getInstance().updateCustomer(customerID, customerName, customerInfo);
							//updating integratedCustomerName as well
							Boolean customerState=true;
							// The status defaults to active. When the entry names a remote office,
							// the mapping's current IS_ACTIVE is kept instead, so an inactive
							// mapping stays inactive.
							if(customerJSON.optString("remoteOfficeName", null) != null) {
								customerState = (Boolean) mappingRow.get("IS_ACTIVE");
							}
							// Besides the customer row, this sets the same status on every
							// remote-office mapping of the customer for this product.
							updateNameAndStatusOfCustomerProductDataMapping(customerID ,integratedCustomerId,integratedProductId,customerState,isMSPBundle ? integratedCustomerName : customerName);
							
						org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
						jsonObject.put("REMARK", remarks);
		
						SecurityOneLineLogger.log("DC_Integration", "DC_SDP_MSP", jsonObject, Level.INFO);
						}
						
						else {
							// The local customer is linked to a different integrated id, so the
							// entry is rejected with -1. The inactive check below only changes
							// which warning text is logged.
							mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(customerID,null, integratedProductId, Boolean.FALSE,null);
							if(mappingObject.containsTable("IntegratedProductCustomerMapping")) {
								logger.log(Level.WARNING,"{0}- New Customer Name ({1}) already mapped to some other customer name but mapping not active",new Object[] { productName, customerName });
								customerID = -1L;
							}
							else {
								logger.log(Level.WARNING,
										"{0}- New Customer Name ({1}) already mapped to some other customer name ",
										new Object[] { productName, customerName });
								customerID = -1L;
							}
						}
						}					
					else {
						// The local customer has no mapping yet. The integrated id's old link to
						// some other local customer, and that customer's office mappings, are
						// deleted first, so the integrated id ends up linked to one customer only.
						deleteMappingForCustomers(integratedCustomerId,integratedProductId);
						IntegrationDBUtil.addCustomerProductDataMapping(customerID, integratedCustomerId, integratedProductId,isMSPBundle ? integratedCustomerName : customerName,true);
					}
				}
				else {
					// The integrated id is linked but no local customer has the new name. The
					// linked customer is renamed to accountName.
					Row mappingRow = mappingObject.getFirstRow("IntegratedProductCustomerMapping");
					// Going through String.valueOf lets this parse CUSTOMER_ID whatever numeric
					// type the row returns.
					Long oldMappedCustomerID = Long.valueOf(String.valueOf(mappingRow.get("CUSTOMER_ID")));
					customerID = CustomerInfoUtil.getInstance().updateCustomer(oldMappedCustomerID, customerName, customerInfo);
					// Updating integratedCustomerName as well.
					updateNameAndStatusOfCustomerProductDataMapping(oldMappedCustomerID,
							integratedCustomerId, integratedProductId,true,isMSPBundle ? integratedCustomerName : customerName);
					
					String i18n = "dc.webclient.admin.som.customer_mod_success";
					logger.log(Level.WARNING, "{0} - customer Modified AccountName {1} ",
							new Object[] { productName, customerName });
					org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();
					// Event 2805 is logged with the modification message key, against the renamed
					// customer's id.
					dcEventLogUtil.addEvent(2805, loginName, null, i18n, remarksArgs, false, oldMappedCustomerID);
					jsonObject.put("REMARK", remarks);
					SecurityOneLineLogger.log("DC_Integration", "DC_SDP_MSP", jsonObject, Level.INFO);
				}			
			} else {		
				// The integrated id is not linked to anyone. A local customer with this name may
				// be linked only if it has no mapping for this product yet.
				if(customerID != -1) {					
					mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(customerID,null, integratedProductId, null,null);
					if(mappingObject.containsTable("IntegratedProductCustomerMapping")) {
						mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(customerID,null, integratedProductId, Boolean.FALSE,null);
						if(mappingObject.containsTable("IntegratedProductCustomerMapping")) {
							logger.log(Level.WARNING,"{0}- New Customer Name ({1}) already mapped to some other customer name but mapping not active",new Object[] { productName, customerName });
							customerID = -1L;
						}
						else {
							logger.log(Level.WARNING,
									"{0}- New Customer Name ({1}) already mapped to some other customer name ",
									new Object[] { productName, customerName });
							customerID = -1L;
						}							
					}
					else {
						IntegrationDBUtil.addCustomerProductDataMapping(customerID, integratedCustomerId, integratedProductId,isMSPBundle ? integratedCustomerName : customerName,true);
					}
				}
				else {
					// Neither side exists. A new customer is created and given its root
					// certificate before any logging or mapping happens.
					customerID = CustomerInfoUtil.getInstance().addCustomer(customerName, customerInfo);
					CustomerInfoUtil.getInstance().generateRootCertificateForCustomer(customerID);
					String i18n = "dc.webclient.admin.som.customer_added_success";
					logger.log(Level.WARNING, "{0} - customer Addition {1} ",
							new Object[] { productName, customerName });
					org.json.simple.JSONObject jsonObject = new org.json.simple.JSONObject();				
					jsonObject.put("REMARK", "Customer "+customerName+ " has been added by "+ productName);
					SecurityOneLineLogger.log("DC_Integration", "DC_SDP_MSP", jsonObject, Level.INFO);
					dcEventLogUtil.addEvent(2801, loginName, null, i18n, remarksArgs, false, customerID);
					// Also update customer-product mapping
					IntegrationDBUtil.addCustomerProductDataMapping(customerID, integratedCustomerId,integratedProductId,isMSPBundle ? integratedCustomerName : customerName,true);
				}
			}
			return customerID;
    }
    /**
     * For each entry it updates one mapping and also sets it inactive. Entries with integratedROId
     * change only that office mapping and its name. Other entries change the customer mapping,
     * which also sets every office mapping of that customer inactive. Entries with no matching
     * mapping are skipped without notice.
     */
    public void updateMapping(HttpServletRequest request, HttpServletResponse response) {
		DCPluginUtil util = DCPluginUtil.getInstance();
		String customerDetail = util.getDecodeValue(request, "accountDetail");
		Map resultMap = new HashMap();
		try {
			if(customerDetail==null)
			{
				resultMap.put("message", "Customer Details should not be empty");
				this.gerateResponseToBaseSserver(request, response, "updateMapping", "success", "sucess", -1,resultMap);
				return;
			}
			JSONArray customerDetailArray = new JSONArray(customerDetail);
			for (int i = 0; i < customerDetailArray.length(); i++) {
				JSONObject customerJSON = customerDetailArray.getJSONObject(i);		
				String integratedCustomerName = customerJSON.optString("accountName", null);
				// Parsed before the branch, so even office entries need a numeric
				// integratedCustomerId. Otherwise NumberFormatException aborts the whole request
				// with code 2000.
				Long integratedCustomerId = Long.valueOf(customerJSON.optString("integratedCustomerId", null));
				// String.valueOf of a missing value gives the text "null". That is why the check
				// below compares with "null" and not with null.
				String integratedROId = String.valueOf(customerJSON.optString("integratedROId", null));
				String integratedROName = String.valueOf(customerJSON.optString("remoteOfficeName", null));
				String productName = customerJSON.optString("productName", null);
				Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(productName);
				if(!"null".equals(integratedROId)) {
					DataObject mappingObject = IntegrationDBUtil.getROProductDataMapping(null, Long.valueOf(integratedROId), integratedProductId, null, null);
					if (mappingObject.containsTable("IntegratedProductRemoteOfficeMapping")) {
						Row mappingRow = mappingObject.getFirstRow("IntegratedProductRemoteOfficeMapping");
						Long branchOfficeID = (Long) mappingRow.get("BRANCH_OFFICE_ID");
						updateNameAndStatusOfROProductDataMapping(branchOfficeID , Long.valueOf(integratedROId), integratedProductId,false,integratedROName);
				}
		}
				else {
					DataObject mappingObject = IntegrationDBUtil.getCustomerProductDataMapping(null, integratedCustomerId,integratedProductId, null, null);
					if(mappingObject.containsTable("IntegratedProductCustomerMapping")) {
						Row mappingRow = mappingObject.getFirstRow("IntegratedProductCustomerMapping");
						Long customerId = (Long) mappingRow.get("CUSTOMER_ID");
						updateNameAndStatusOfCustomerProductDataMapping(customerId , integratedCustomerId,integratedProductId,false,integratedCustomerName);
					}
				}
			}
			this.gerateResponseToBaseSserver(request, response, "updateMapping", "success", "sucess", -1,resultMap);
		}
		catch(Exception ex) {
			logger.log(Level.SEVERE, "Exception in add/update Mapping for other products ");
			resultMap.put("message", "failed");
			try {
				this.gerateResponseToBaseSserver(request, response, "updateMapping", "Failure", "Failure", 2000,resultMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }

	/**
	 * Deletes mappings entry by entry. An entry with integratedROId loses only that office
	 * mapping. Any other entry loses its customer mapping, and the mappings of all that customer's
	 * offices for the product. The first failure stops the loop, and earlier deletions stay done.
	 */
	public void deleteMapping(HttpServletRequest request, HttpServletResponse response) {
		DCPluginUtil util = DCPluginUtil.getInstance();
		String customerDetail = util.getDecodeValue(request, "accountDetail");
		Map resultMap = new HashMap();
		try {
			if (customerDetail == null) {
				resultMap.put("message", "Customer Details should not be empty");
				this.gerateResponseToBaseSserver(request, response, "deleteMapping", "success", "sucess", -1,
						resultMap);
				return;
			}
			JSONArray customerDetailArray = new JSONArray(customerDetail);
			for (int i = 0; i < customerDetailArray.length(); i++) {
				JSONObject customerJSON = customerDetailArray.getJSONObject(i);
				Long integratedCustomerId = Long.valueOf(customerJSON.optString("integratedCustomerId", null));
				String integratedROId = customerJSON.optString("integratedROId", null);
				String productName = customerJSON.optString("productName", null);
				Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(productName);
				// Both a missing key and a JSON null count as no office, since optString returns
				// the text "null" for a JSON null value.
				if (integratedROId != null && !"null".equals(integratedROId)) {
					deleteMappingForRO(Long.valueOf(integratedROId), integratedProductId);	
				}
				else {
					deleteMappingForCustomers(integratedCustomerId,integratedProductId);		
				}
			}
			this.gerateResponseToBaseSserver(request, response, "deleteMapping", "success", "sucess", -1, resultMap);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in delete Mapping for other products ");
			resultMap.put("message", "failed");
			try {
				this.gerateResponseToBaseSserver(request, response, "deleteMapping", "Failure", "Failure", 2000,
						resultMap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the link of one integrated customer id for a product, then cascades to the office
	 * mappings. Nothing happens when the integrated id has no mapping.
	 */
	public void deleteMappingForCustomers(Long integratedCustomerId, Long integratedProductId) throws Exception {
		DataObject customerMappingDO = IntegrationDBUtil.getCustomerProductDataMapping(null, integratedCustomerId, integratedProductId, null, null);
		if (customerMappingDO.containsTable("IntegratedProductCustomerMapping")) {
			Row mappingRow = customerMappingDO.getFirstRow("IntegratedProductCustomerMapping");
			// The local customer id is read before the delete because the row is gone afterwards,
			// and the cascade below needs it.
			Long customerId = (Long) mappingRow.get("CUSTOMER_ID");
			Criteria criteria = IntegrationDBUtil.getCriteriaForProductCustomerMapping(null, integratedCustomerId, integratedProductId, null, null);
			SyMUtil.getPersistence().delete(criteria);
			// remove the mappings of the customer's remote offices as well
			List customerList = new ArrayList();
			customerList.add(customerId);
			// Every office of the customer is listed, including offices with no mapping. The
			// containsTable check skips those. Each found mapping is deleted by its integrated
			// office id.
			for (Long officeId : getROForCustomer(customerList)) {
				DataObject roMappingDO = IntegrationDBUtil.getROProductDataMapping(officeId, null, integratedProductId, null, null);
				if (roMappingDO.containsTable("IntegratedProductRemoteOfficeMapping")) {
					Row roMappingRow = roMappingDO.getFirstRow("IntegratedProductRemoteOfficeMapping");
					Long integratedOfficeId = (Long) roMappingRow.get("INTEGRATED_BRANCH_OFFICE_ID");
					deleteMappingForRO(integratedOfficeId, integratedProductId);
				}
			}
		}
	}

	/**
	 * Does the same as deleteMappingForCustomers, but selects the mapping by the local customer id
	 * instead of the integrated id.
	 */
	public void deleteMappingForECCustomers(Long customerId, Long integratedProductId) throws Exception {
		DataObject customerMappingDO = IntegrationDBUtil.getCustomerProductDataMapping(customerId, null, integratedProductId, null, null);
		if (customerMappingDO.containsTable("IntegratedProductCustomerMapping")) {
			Criteria criteria = IntegrationDBUtil.getCriteriaForProductCustomerMapping(customerId, null, integratedProductId, null, null);
			SyMUtil.getPersistence().delete(criteria);
			List customerList = new ArrayList();
			customerList.add(customerId);
			for (Long officeId : getROForCustomer(customerList)) {
				DataObject roMappingDO = IntegrationDBUtil.getROProductDataMapping(officeId, null, integratedProductId, null, null);
				if (roMappingDO.containsTable("IntegratedProductRemoteOfficeMapping")) {
					Row roMappingRow = roMappingDO.getFirstRow("IntegratedProductRemoteOfficeMapping");
					Long integratedOfficeId = (Long) roMappingRow.get("INTEGRATED_BRANCH_OFFICE_ID");
					deleteMappingForRO(integratedOfficeId, integratedProductId);
				}
			}
		}
	}

	/**
	 * Loads the mapping rows that match the given ids and sets IS_ACTIVE and the stored name on
	 * the row returned by getRow. It then sets the same IS_ACTIVE on each office mapping of the
	 * customer for this product. Office names are left alone because null is passed as the name.
	 * The office cascade runs even when no customer row was found.
	 */
	public void updateNameAndStatusOfCustomerProductDataMapping(Long customerId, Long integratedCustomerId,
			Long integratedProductId, Boolean isActive, String integratedCustomerName) throws Exception {
		Criteria criteria = IntegrationDBUtil.getCriteriaForProductCustomerMapping(customerId, integratedCustomerId, integratedProductId, null, null);
		DataObject dataObject = SyMUtil.getPersistence().get("IntegratedProductCustomerMapping", criteria);
		Row cmMappingRow = dataObject.getRow("IntegratedProductCustomerMapping");
		if (cmMappingRow != null) {
			cmMappingRow.set("IS_ACTIVE", isActive);
			cmMappingRow.set("INTEGRATED_CUSTOMER_NAME", integratedCustomerName);
			dataObject.updateRow(cmMappingRow);
			SyMUtil.getPersistence().update(dataObject);
		}
		// the customer's remote offices follow the customer's status
		List customerList = new ArrayList();
		customerList.add(customerId);
		for (Long officeId : getROForCustomer(customerList)) {
			updateNameAndStatusOfROProductDataMapping(officeId, null, integratedProductId, isActive, null);
		}
	}

	/**
	 * Sets IS_ACTIVE false on every customer mapping of the product whose integrated customer id
	 * is not in otherProductIds, and on those customers' office mappings. For example, with list
	 * [5, 7] and mappings for 5, 7 and 9, only 9 and its offices are disabled. Office updates are
	 * written as they go, and the customer rows are written once at the end.
	 */
	public void disableCustomerMappingForIntegratedProducts(List otherProductIds, Long integratedProductId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("IntegratedProductCustomerMapping", "INTEGRATED_CUSTOMER_ID"),
				otherProductIds.toArray(), QueryConstants.NOT_IN, false);
		criteria = criteria.and(IntegrationDBUtil.getCriteriaForProductCustomerMapping(null, null, integratedProductId, null, null));
		DataObject dataObject = SyMUtil.getPersistence().get("IntegratedProductCustomerMapping", criteria);
		Iterator itr = dataObject.getRows("IntegratedProductCustomerMapping");
		List customerList = new ArrayList();
		while (itr.hasNext()) {
			Row mappingRow = (Row) itr.next();
			mappingRow.set("IS_ACTIVE", Boolean.FALSE);
			// A customer with several rows is added more than once. The IN lookup in
			// getROForCustomer still returns each office once.
			customerList.add((Long) mappingRow.get("CUSTOMER_ID"));
			dataObject.updateRow(mappingRow);
		}
		for (Long officeId : getROForCustomer(customerList)) {
			updateNameAndStatusOfROProductDataMapping(officeId, null, integratedProductId, Boolean.FALSE, null);
		}
		SyMUtil.getPersistence().update(dataObject);
	}

	/**
	 * Returns the BRANCH_OFFICE_ID of every office whose CUSTOMER_ID is in the list, as Long
	 * values. It returns an empty list when none match.
	 */
	public List<Long> getROForCustomer(List customerList) throws Exception {
		List remoteOfficeList = new ArrayList();
		Criteria criteria = new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"), customerList.toArray(), QueryConstants.IN);
		DataObject dataObject = SyMUtil.getPersistence().get("BranchOfficeDetails", criteria);
		Iterator itr = dataObject.getRows("BranchOfficeDetails");
		while (itr.hasNext()) {
			Row mappingRow = (Row) itr.next();
			remoteOfficeList.add((Long) mappingRow.get("BRANCH_OFFICE_ID"));
		}
		return remoteOfficeList;
	}

	/**
	 * Sets IS_ACTIVE false on every office mapping of the product whose integrated office id is
	 * not in otherROIds. Unlike the customer version, nothing cascades, and all changed rows are
	 * written in one update.
	 */
	public void disableROIntegratedProducts(List otherROIds, Long integratedProductId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("IntegratedProductRemoteOfficeMapping", "INTEGRATED_BRANCH_OFFICE_ID"),
				otherROIds.toArray(), QueryConstants.NOT_IN, false);
		criteria = criteria.and(IntegrationDBUtil.getCriteriaForProductROMapping(null, null, integratedProductId, null, null));
		DataObject dataObject = SyMUtil.getPersistence().get("IntegratedProductRemoteOfficeMapping", criteria);
		Iterator itr = dataObject.getRows("IntegratedProductRemoteOfficeMapping");
		while (itr.hasNext()) {
			Row mappingRow = (Row) itr.next();
			mappingRow.set("IS_ACTIVE", Boolean.FALSE);
			dataObject.updateRow(mappingRow);
		}
		SyMUtil.getPersistence().update(dataObject);
	}

	/**
	 * The office-level version of the customer decision tree, limited to the offices of
	 * customerId. It looks up a local office by remoteOfficeName and a mapping by integratedROId,
	 * then renames, links or creates an office. It returns the local office id, or -1 when the
	 * office is already linked to another integrated id or could not be created.
	 */
	public Long addorupdateROForIntegratedProducts(JSONObject customerJSON, String loginName, Long customerId) throws Exception {
		Long branchId = -1L;
		String officeName = customerJSON.optString("remoteOfficeName", null);
		// Long.valueOf(null) throws NumberFormatException when integratedROId is missing.
		Long integratedROId = Long.valueOf(customerJSON.optString("integratedROId", null));
		String productName = customerJSON.optString("productName", null);
		Long integratedProductId = IntegrationDBUtil.getIntegrationIdOfIntegrationName(productName);
		branchId = BranchOfficeUtil.getBranchOfficeID(officeName, customerId);
		DataObject mappingObject = IntegrationDBUtil.getROProductDataMapping(null, integratedROId, integratedProductId, null, null);
		Object remarksArgs = officeName;
		if (mappingObject.containsTable("IntegratedProductRemoteOfficeMapping")) {
			if (branchId != -1) {
				mappingObject = IntegrationDBUtil.getROProductDataMapping(branchId, null, integratedProductId, null, null);
				if (mappingObject.containsTable("IntegratedProductRemoteOfficeMapping")) {
					Row mappingRow = mappingObject.getFirstRow("IntegratedProductRemoteOfficeMapping");
					Long oldMappingIntegratedROId = (Long) mappingRow.get("INTEGRATED_BRANCH_OFFICE_ID");
					// Same integrated id on both sides. The office is written back under the same
					// name and its mapping is made active.
					if (oldMappingIntegratedROId.equals(integratedROId)) {
						branchId = updateSdpBranchOffice(customerId, branchId, officeName, loginName);
						updateNameAndStatusOfROProductDataMapping(branchId, integratedROId, integratedProductId, Boolean.TRUE, officeName);
					}
					else {
						mappingObject = IntegrationDBUtil.getROProductDataMapping(branchId, null, integratedProductId, Boolean.FALSE, null);
						if (mappingObject.containsTable("IntegratedProductRemoteOfficeMapping")) {
							logger.log(Level.WARNING, "{0}- New RO Name ({1}) already mapped to some other RO name  but mapping not active",
									new Object[] { productName, officeName });
							branchId = -1L;
						}
						else {
							logger.log(Level.WARNING, "{0}- New RO Name ({1}) already mapped to some other RO name ",
									new Object[] { productName, officeName });
							branchId = -1L;
						}
					}
				}
				else {
					// The office has no mapping yet. The integrated office's old link is removed
					// first, so each integrated office id maps to one office.
					deleteMappingForRO(integratedROId, integratedProductId);
					IntegrationDBUtil.addROProductDataMapping(branchId, integratedROId, integratedProductId, officeName, Boolean.TRUE);
				}
			}
			else {
				// the integrated RO is already mapped: rename the mapped office
				Row mappingRow = mappingObject.getFirstRow("IntegratedProductRemoteOfficeMapping");
				Long oldMappedOfficeID = Long.valueOf(String.valueOf(mappingRow.get("BRANCH_OFFICE_ID")));
				// The integrated office is linked but no local office has the new name. The linked
				// office is renamed and its mapping made active.
				branchId = updateSdpBranchOffice(customerId, oldMappedOfficeID, officeName, loginName);
				updateNameAndStatusOfROProductDataMapping(oldMappedOfficeID, integratedROId, integratedProductId, Boolean.TRUE, officeName);
			}
		}
		else if (branchId != -1) {
			mappingObject = IntegrationDBUtil.getROProductDataMapping(branchId, null, integratedProductId, null, null);
			if (mappingObject.containsTable("IntegratedProductRemoteOfficeMapping")) {
				mappingObject = IntegrationDBUtil.getROProductDataMapping(branchId, null, integratedProductId, Boolean.FALSE, null);
				if (mappingObject.containsTable("IntegratedProductRemoteOfficeMapping")) {
					logger.log(Level.WARNING, "{0}- New RO Name ({1}) already mapped to some other RO name  but mapping not active",
							new Object[] { productName, officeName });
					branchId = -1L;
				}
				else {
					logger.log(Level.WARNING, "{0}- New RO Name ({1}) already mapped to some other RO name ",
							new Object[] { productName, officeName });
					branchId = -1L;
				}
			}
			else {
				IntegrationDBUtil.addROProductDataMapping(branchId, integratedROId, integratedProductId, officeName, Boolean.TRUE);
			}
		}
		else {
			// Neither side exists. The office is created with the customer's default replication
			// policy and is mapped only if creation returned an id.
			branchId = addSdpBranchOffice(customerId, officeName, loginName, Long.valueOf(-1L));
			if (branchId != -1) {
				IntegrationDBUtil.addROProductDataMapping(branchId, integratedROId, integratedProductId, officeName, Boolean.TRUE);
			}
		}
		return branchId;
	}

	/**
	 * Creates an office for customerId with fixed defaults: description "--", no distribution
	 * server, no proxy, compression "1", colour quality "16" and no OS deployment. The office id
	 * is then looked up by name again, so the result is the id of any office with that name, or
	 * -1. Exceptions inside the try are only logged, and the last branchId is returned.
	 */
	public Long addSdpBranchOffice(Long customerId, String branchOfficeName, String loginName, Long replicationId) throws Exception
	{
		Long branchId = -1L;
		// The name is fetched only for log messages. It sits outside the try, so a failure here
		// reaches the caller.
		String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerId);
		try
		{
			if (customerId != -1)
			{
				Map result = new HashMap();
				// Creation is attempted even when this lookup finds an existing office, and the
				// value is replaced by the lookup after creation.
				branchId = BranchOfficeUtil.getBranchOfficeID(branchOfficeName, customerId);
				Boolean opStatusResult = true;
				Map replicationDetails = new HashMap();
				Map remoteSettings = new HashMap();
				Map branchDetails = new HashMap();
				branchDetails.put("remoteOfficeName", branchOfficeName);
				branchDetails.put("description", "--");
				branchDetails.put("hasDS", false);
				branchDetails.put("isProxyDefined", false);
				// -1 means the customer's default replication policy
				Long replicationPolicyId;
				// Unboxed comparison. For example, -1 picks the customer's default policy, and any
				// other id, such as 12, is used as given.
				if (replicationId == -1)
				{
					replicationPolicyId = ReplicationPolicyUtil.getDefaultRepPolicyId(customerId);
				}
				else
				{
					replicationPolicyId = replicationId;
				}
				remoteSettings.put("compression", "1");
				remoteSettings.put("colorQuality", "16");
				branchDetails.put("remoteControlSettings", remoteSettings);
				replicationDetails.put("replicationPolicyID", replicationPolicyId.toString());
				branchDetails.put("replicationPolicy", replicationDetails);
				branchDetails.put("hasOSDeployment", false);
				result = new RemoteOfficeDAOUtil().addOrUpdateRemoteOffice(branchDetails, null, customerId);
				opStatusResult = (Boolean) result.get("status");
				String messageStr = (String) result.get("message");
				branchId = BranchOfficeUtil.getBranchOfficeID(branchOfficeName, customerId);
				// A null status in the result would throw on unboxing. That exception is caught
				// below and logged like any other.
				if (opStatusResult == false)
				{
					logger.log(Level.WARNING, "addSdpBranchOffice() Error in Adding '{0}' For CustomerName = {1} " +
							" Error Message = {2}", new Object[]{branchOfficeName, customerName, messageStr});
				}
				else
				{
					logger.log(Level.INFO, "addSdpBranchOffice() Successfully Added Site '{0}' For " +
							"CustomerName = {1}", new Object[]{branchOfficeName, customerName});
				}
			}
			else
			{
				logger.log(Level.WARNING, "addSdpBranchOffice() Cannot Add '{0}' due to CustomerName " +
						"= {1} does not Exists", new Object[]{branchOfficeName, customerName});
			}
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "addSdpBranchOffice() Exception in Adding '{0}' For CustomerName = {1}",
					new Object[]{branchOfficeName, customerName});
			logger.log(Level.WARNING, "addSdpBranchOffice() - Exception ", ex);
		}
		return branchId;
	}

	/**
	 * Reads the office's current details as the user SDP-SYSTEM-USER and converts the numeric
	 * fields to the text form the save call expects. It sets the new name and saves with branchId,
	 * which updates the existing office. The save status is only logged, and branchId is returned
	 * unchanged.
	 */
	public Long updateSdpBranchOffice(Long customerId, Long branchId, String remoteCurrentName, String loginName) throws Exception
	{
		Map result1 = new RemoteOfficeDAOUtil().getRemoteOffice(branchId, DMUserHandler.getUserID("SDP-SYSTEM-USER"), customerId);
		Map dsDetails = (Map) result1.get("dsDetails");
		if (dsDetails != null)
		{
			ArrayList dsIP = new ArrayList(Collections.singletonList(dsDetails.get("dsIPAddress")));
			String dsIPString = dsIP.toString();
			dsIPString = dsIPString.replace("[", "").replace("]", "").replace(" ", "");
			dsDetails.put("dsIPAddress", dsIPString);
		}
		result1.put("dsDetails", dsDetails);
		result1.put("remoteOfficeName", remoteCurrentName);
		// numeric settings are sent back as strings
		Map remote = (Map) result1.get("remoteControlSettings");
		Map replication = (Map) result1.get("replicationPolicy");
		// The casts expect Long and Integer values. Any other type throws ClassCastException out
		// of this method.
		replication.put("replicationPolicyID", ((Long) replication.get("replicationPolicyID")).toString());
		result1.put("remoteControlSettings", replication);
		remote.put("compression", ((Integer) remote.get("compression")).toString());
		remote.put("colorQuality", ((Integer) remote.get("colorQuality")).toString());
		result1.put("remoteControlSettings", remote);
		Map result = new RemoteOfficeDAOUtil().addOrUpdateRemoteOffice(result1, branchId, customerId);
		// A null result skips only the log line. The method still returns branchId.
		if (result != null)
		{
			boolean modifiesResult = (Boolean) result.get("status");
			String message = (String) result.get("message");
			logger.log(Level.WARNING, "Modifying '{0}' Status {1} Message {2}",
					new Object[]{remoteCurrentName, modifiesResult, message});
		}
		return branchId;
	}

	/**
	 * Sets IS_ACTIVE on the office mapping row returned by getRow for the given ids. The stored
	 * office name changes only when integratedROName is non-null. Nothing is written when no row
	 * matches.
	 */
	public void updateNameAndStatusOfROProductDataMapping(Long officeId, Long integratedROId, Long integratedProductId,
			Boolean isActive, String integratedROName) throws Exception {
		Criteria criteria = IntegrationDBUtil.getCriteriaForProductROMapping(officeId, integratedROId, integratedProductId, null, null);
		DataObject dataObject = SyMUtil.getPersistence().get("IntegratedProductRemoteOfficeMapping", criteria);
		Row cmMappingRow = dataObject.getRow("IntegratedProductRemoteOfficeMapping");
		if (cmMappingRow != null) {
			cmMappingRow.set("IS_ACTIVE", isActive);
			if (integratedROName != null) {
				cmMappingRow.set("INTEGRATED_BRANCH_OFFICE_NAME", integratedROName);
			}
			dataObject.updateRow(cmMappingRow);
			SyMUtil.getPersistence().update(dataObject);
		}
	}

	/**
	 * Deletes the office mappings selected by integrated office id and product.
	 * deleteMappingForRemoteOffice below selects by the local office id instead.
	 */
	public void deleteMappingForRO(Long integratedROId, Long integratedProductId) throws Exception {
		Criteria criteria = IntegrationDBUtil.getCriteriaForProductROMapping(null, integratedROId, integratedProductId, null, null);
		SyMUtil.getPersistence().delete(criteria);
	}

	public void deleteMappingForRemoteOffice(Long officeId, Long integratedProductId) throws Exception {
		Criteria criteria = IntegrationDBUtil.getCriteriaForProductROMapping(officeId, null, integratedProductId, null, null);
		SyMUtil.getPersistence().delete(criteria);
	}

        /**
         * Resolves the customer by name and creates an office only when none with that name
         * exists, using the default replication policy. It returns the existing or new office id.
         * The incoming branchId is returned unchanged only when the customer is not found, or when
         * an exception is thrown before the lookup.
         */
        public Long addSdpBranchOffice(String customerName,String branchOfficeName, Long branchId) throws Exception
        {           
            try
            {
            	Long customerId = CustomerInfoUtil.getInstance().getCustomerProperty(customerName);
            	if (customerId != -1)
		        {
		        	Map result = new HashMap();
		            branchId = BranchOfficeUtil.getBranchOfficeID(branchOfficeName,customerId);
		            Boolean opStatusResult = true;
		            if (branchId == -1)
		            {
			            Map replicationDetails = new HashMap();
			            Map remoteSettings = new HashMap();
			            Map branchDetails = new HashMap();
			            branchDetails.put("remoteOfficeName",branchOfficeName);
			            branchDetails.put("description", "--");
			            branchDetails.put("hasDS", false);
			            branchDetails.put("isProxyDefined", false);
			            Long replicationPolicyId = ReplicationPolicyUtil.getDefaultRepPolicyId(customerId.longValue());
			            remoteSettings.put("compression", "1");
			            remoteSettings.put("colorQuality", "16");
			            branchDetails.put("remoteControlSettings",remoteSettings);
			            replicationDetails.put("replicationPolicyID", replicationPolicyId.toString());
			            branchDetails.put("replicationPolicy",replicationDetails);
			            branchDetails.put("hasOSDeployment", false);
			            result = new RemoteOfficeDAOUtil().addOrUpdateRemoteOffice(branchDetails, null, customerId);
			            opStatusResult = (Boolean)result.get("status");
			            String messageStr = (String) result.get("message");
			            branchId = BranchOfficeUtil.getBranchOfficeID(branchOfficeName,customerId);
			            if (opStatusResult == false)
			            {
			                logger.log(Level.WARNING, "addSdpBranchOffice() Error in Adding '{0}' For CustomerName = {1} " +
			                        "Error Message = {2}",new Object[]{branchOfficeName, customerName,messageStr});
			            }
			            else
			            {
			                logger.log(Level.INFO, "addSdpBranchOffice() Successfully Added Site '{0}' For " +
			                        "CustomerName = {1}",new Object[]{branchOfficeName, customerName});
			            }
		            }
		        }
		        else
		        {
		            logger.log(Level.WARNING, "addSdpBranchOffice() Cannot Add '{0}' due to CustomerName " +
		                    "= {1} does not Exists",new Object[]{branchOfficeName, customerName});
		        }
            }
            catch (Exception ex)
            {
                logger.log(Level.WARNING, "addSdpBranchOffice() Exception in Adding '{0}' For CustomerName = {1}", 
                		new Object[]{branchOfficeName, customerName});
                logger.log(Level.WARNING, "addSdpBranchOffice() - Exception ",ex);
            }          
            return branchId;
        }
        
        /**
         * Finds the customer by oldCustomerName, or by customerName if the old name is unknown. If
         * found, it renames the customer and updates its email, unless another customer already
         * has the new name, in which case it only logs. If not found, it creates the customer with
         * a root certificate. For example, with old "North" and new "North East", an existing
         * North is renamed, an existing North East is updated, and otherwise North East is
         * created.
         */
        public Long addOrUpdateCustomer(HttpServletRequest request,String oldCustomerName, String customerName, String emailID) throws Exception
    	{
    		String sourceMethod = "CustomerInfoUtil::addOrUpdateCustomer";
    		// Only creation assigns this variable. The update and name-clash paths return -2, and
    		// creation returns the new id.
    		Long customerId = new Long(-2);
    		Properties customerInfo = new Properties();
    		DCEventLogUtil dcEventLogUtil = DCEventLogUtil.getInstance();
    		try
    		{
    			if(emailID != null)
    			{
    				customerInfo.put("CUSTOMER_EMAIL", emailID);
    			}
    			
                Long oldCustomerID = CustomerInfoUtil.getInstance().getCustomerId(oldCustomerName);
                if(oldCustomerID.equals(new Long(-1))){
                	oldCustomerID = CustomerInfoUtil.getInstance().getCustomerId(customerName);
                }                
                String loginName = SYMClientUtil.getCurrentlyLoggedInUserName(request);
                Object remarksArgs = customerName;
                if(!oldCustomerID.equals(new Long(-1))) 
                {
                	if (!CustomerInfoUtil.getInstance().anotherCustomerHasSameName(oldCustomerID, customerName)) 
                	{
                		CustomerInfoUtil.getInstance().updateCustomer(oldCustomerID, customerName, customerInfo);
                		String i18n = "dc.webclient.admin.som.customer_mod_success";
                		dcEventLogUtil.addEvent(2805, loginName, null, i18n, remarksArgs, false, oldCustomerID);
                		logger.log(Level.WARNING, "addSdpCustomer() SDP customer Modified AccountName {0}", new Object[] { oldCustomerName });
                		org.json.simple.JSONObject jsonObject = new  org.json.simple.JSONObject();
                		jsonObject.put("REMARK", "Customer "+customerName+ " has been modified by ServiceDesk Plus.");
                		SecurityOneLineLogger.log("DC_Integration", "DC_SDP_MSP", jsonObject, Level.INFO);
                	} 
                	else {
                        logger.log(Level.WARNING, "{0} New Customer Name already mapped to some other customer name {1} ", new Object[] { sourceMethod, customerName });
                	}
                } else {
            		customerId = CustomerInfoUtil.getInstance().addCustomer(customerName, customerInfo);
        			CustomerInfoUtil.getInstance().generateRootCertificateForCustomer(customerId);
            		String i18n = "dc.webclient.admin.som.customer_added_success";

            		dcEventLogUtil.addEvent(2801, loginName, null, i18n, remarksArgs, false, customerId);
            		logger.log(Level.WARNING, "addSdpCustomer() New SDP customer Addition AccountName {0}", new Object[] { oldCustomerName });
            		org.json.simple.JSONObject jsonObject = new  org.json.simple.JSONObject();
            		jsonObject.put("REMARK", "Customer "+customerName+ " has been added by ServiceDesk Plus.");
            		SecurityOneLineLogger.log("DC_Integration", "DC_SDP_MSP", jsonObject, Level.INFO);
                } 
                
                return customerId;
                
	    	}
	    		catch(Exception ex)
	    		{
	    			// Any failure is logged as event 2802 for the current login and rethrown as
	    			// SyMException 1001. The caller's catch then sends the failure answer.
	    			dcEventLogUtil.addEvent(2802,ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null,"Exception while creating Customer '"+customerName+"'.",true,customerId );
	    			logger.log(Level.WARNING, "{0} --> Exception while adding customer to DB ",new Object[]{sourceMethod});
	    			logger.log(Level.WARNING, "addOrUpdateCustomer() - Exception ", ex);
	    			throw new SyMException(1001,ex);
	    		}
    	}
        
        
        /**
         * Sends the standard answer with error code -1.
         */
        public void gerateResponseToBaseSserver(HttpServletRequest request, HttpServletResponse res, String operation, String status, String message) throws Exception {
        	gerateResponseToBaseSserver(request, res, operation, status, message, -1);
        }
    
        /**
         * Writes DCUserStatus/DCStatus XML with status, message, error code, userID and the
         * operation as module. For a POST whose jsonParamMap attribute has action addPlugInUser,
         * userID comes from that map, or is null if the map has none. In every other case it is
         * the userID request parameter.
         */
        public void gerateResponseToBaseSserver(HttpServletRequest request, HttpServletResponse res, String operation, String status, String message, int errorcode) throws Exception
    	{
    		ServletOutputStream out = res.getOutputStream();
    		
    		DCGeneralUtil genealUtil=DCGeneralUtil.getInstance();
    		Document responseDoc= DCGeneralUtil.getInstance().createDocument(null);
    		Element root = responseDoc.createElement("DCUserStatus");
    		Element e = responseDoc.createElement("DCStatus");
    		e.setAttribute("status",  status);
    		e.setAttribute("message",  message);
    		e.setAttribute("errorcode",  String.valueOf(errorcode));
			Map jsonParamMap = new HashMap();
			if(request.getMethod().equalsIgnoreCase("POST") && request.getAttribute("jsonParamMap") != null){
				jsonParamMap= (Map) request.getAttribute("jsonParamMap");
			}
    		e.setAttribute("userID", jsonParamMap.containsKey("action") && jsonParamMap.get("action").equals("addPlugInUser") ? (jsonParamMap.containsKey("userID") ? jsonParamMap.get("userID").toString() : null) : request.getParameter("userID"));
    		e.setAttribute("module", operation);
    		root.appendChild(e);
    		responseDoc.appendChild(root);
    		res.setContentType("text/xml");
    		genealUtil.writeDocToStream(responseDoc, out);
   		
    	}
        
        /**
         * Writes the same XML as the six-argument form and adds responseMap, serialized as JSON
         * text. userID always comes from the request parameter here.
         */
        public void gerateResponseToBaseSserver(HttpServletRequest request, HttpServletResponse res, String operation, String status, String message, int errorcode,Map<String, String> responseMap) throws Exception
    	{
    		ServletOutputStream out = res.getOutputStream();		
    		DCGeneralUtil genealUtil=DCGeneralUtil.getInstance();
    		Document responseDoc= DCGeneralUtil.getInstance().createDocument(null);
    		Element root = responseDoc.createElement("DCUserStatus");
    		Element e = responseDoc.createElement("DCStatus");
    		e.setAttribute("status",  status);
    		e.setAttribute("message",  message);
    		e.setAttribute("errorcode",  String.valueOf(errorcode));
    		e.setAttribute("userID", request.getParameter("userID"));
    		e.setAttribute("module", operation);
    		e.setAttribute("responseMap", String.valueOf(new JSONObject(responseMap)));
    		root.appendChild(e);
    		responseDoc.appendChild(root);
    		res.setContentType("text/xml");
    		genealUtil.writeDocToStream(responseDoc, out);   		
    	}
        
        /**
         * Writes APIKeyStatus/APIStatus XML with status, message and module only. It has no error
         * code or userID.
         */
        public void sendResponse(HttpServletRequest request, HttpServletResponse res, String operation, String status, String message) throws Exception
    	{
    		ServletOutputStream out = res.getOutputStream();
    		
    		DCGeneralUtil genealUtil=DCGeneralUtil.getInstance();
    		Document responseDoc= DCGeneralUtil.getInstance().createDocument(null);
    		Element root = responseDoc.createElement("APIKeyStatus");
    		Element e = responseDoc.createElement("APIStatus");
    		e.setAttribute("status",  status);
    		e.setAttribute("message",  message);
    		e.setAttribute("module", operation);
    		root.appendChild(e);
    		responseDoc.appendChild(root);
    		res.setContentType("text/xml");
    		genealUtil.writeDocToStream(responseDoc, out);   		
    	}
                   
        /**
         * Returns the request parameter exactly as the container gives it, with no further
         * decoding here. The result is null when paramName is null, when the parameter is absent,
         * or when reading it throws.
         */
        public static String getDecodeValue(HttpServletRequest request, String paramName)
    	{
    		String paramValue = null;
    		try
    		{
       		 if(paramName != null)
         	{
    			paramValue = request.getParameter(paramName);
         	}
    		}
    		catch (Exception e)
    		{
    			logger.log(java.util.logging.Level.WARNING, "synchronizePluginUser() Exception ",e);
    		}
           return paramValue;
    	}
        
        /**
         * Maps a login to the name used on the other side. Only a local user, one with a null
         * domain, named "admin" in any letter case becomes "administrator". For example, "Admin"
         * with no domain gives "administrator", while "admin" with a domain comes back unchanged.
         */
        public static String getSDPMappedUserName(String loginName, String domainName) 
        {
        if(domainName == null)
        {
        	//domain none means local user
        	 if(loginName != null && loginName.equalsIgnoreCase("admin"))
        	 {
        		 loginName = "administrator"; 
        	 }
        }
		return loginName;
    }
}
