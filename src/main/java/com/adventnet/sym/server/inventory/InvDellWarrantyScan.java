/*
 * Turns a machine's service tag into a warranty lookup against the vendor's asset-entitlements
 * API, and reduces the JSON reply to a ship date and an expiry date in epoch milliseconds.
 * getPostPath builds the request URL and, on its first call, loads service descriptions from the
 * InvDellWarrantyServices table into a static cache. getResponse gets a bearer token and then the
 * raw reply text. parseDates takes the first asset and passes it to getDates or getErrorDetails.
 * The expiry choice reads that cached list, so getPostPath must have run once in the process
 * before listed services are preferred; until then every description counts as unlisted.
 */
package com.adventnet.sym.server.inventory;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.logger.SyMLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvDellWarrantyScan implements InvWarrantyScan {

    /**
     * Keys of the table that parseDates stores under "dates". When the reply is a fault, a single
     * ERROR entry takes the place of both date keys.
     */
    public static final String SHIPPING_DATE = "SHIPPING_DATE";
    public static final String EXPIRY_DATE = "EXPIRY_DATE";
    public static final String ERROR="ERROR";
    /**
     * Pattern for the reply's date strings, parsed in the JVM's default time zone.
     * SimpleDateFormat.parse reads only a matching prefix, so any trailing fraction or zone text
     * is ignored.
     */
    public static final String DELL_DATE_FORMAT="yyyy-MM-dd'T'HH:mm:ss";
    
    private static final String ASSET_HEADER_DATA="AssetHeaderData";
    
    private static Logger logger = Logger.getLogger("InventoryLog");
    private static String sourceClass = "InvWarrantyScanUtil";
    private static Exception exception = null;
    
    private static final String ENTITLEMENTS = "entitlements";
    private static final String FAULTS = "Fault";
    private static final String SHIP_DATE = "shipDate";
    private static final String END_DATE = "endDate";
    private static final String SERVICE_LEVEL_DESCRIPTION = "serviceLevelDescription";
    private static final String MESSAGE = "Message";
    /**
     * Descriptions loaded once from InvDellWarrantyServices by getPostPath and never reloaded. It
     * stays null until then, and checkExistance treats null as an empty list.
     */
    private static ArrayList dellDesList = null;
    
    /**
     * Reads only the first element of the response array. If the text is not a JSON array, the
     * returned table is empty and has no "dates" key. Otherwise "dates" maps to the ship/expiry
     * table, or to a table holding only ERROR when that element carries a Fault, and is empty when
     * it has neither.
     */
    @Override
    public Hashtable parseDates(StringBuilder sb)
    {
        String sourceMethod = "parseDates-InvDellWarrantyScan-overriden";
        Hashtable retHash = new Hashtable();
        Hashtable dates = new Hashtable();
        try {
            JSONArray jsonArray = new JSONArray(sb.toString());
            // An empty array makes getJSONObject throw JSONException, which leaves retHash empty.
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            // Entitlements win: an element with both keys is read as warranty data and its Fault
            // is ignored.
            if (jsonObject.has(ENTITLEMENTS)) {
                dates = getDates(jsonObject);
            } else if (jsonObject.has(FAULTS)) {
                dates = getErrorDetails(jsonObject);
            }   
            retHash.put("dates", dates);
        }
        catch (JSONException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException while parsing dates", e);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while parsing dates", e);
        }
        return retHash;
        
    }
    @Override
    public String getPostPath(Properties vendorProps,ArrayList vendorParams) 
    {
    	
    	String sourceMethod = "getPostPath-InvDellWarrantyScan-overriden";
        String POST_URL=null;
        try
        {
        	// The list is built in a local variable and assigned to the shared field only once it
        	// is complete; if the table read fails, the cache stays null and is retried on the
        	// next call.
        	if(dellDesList==null){
        		ArrayList desList = new ArrayList();
        		DataObject dataObject = DataAccess.get("InvDellWarrantyServices",(Criteria) null);
        		Iterator iterator = dataObject.getRows("InvDellWarrantyServices");
        		while(iterator.hasNext())
        		{
        			Row row = (Row)iterator.next();
        			// A null DESCRIPTION makes toString throw. The catch below then returns null
        			// and leaves the cache unset.
        			desList.add(row.get("DESCRIPTION").toString());
        		}
        		dellDesList = desList;
        	}
            
            SyMLogger.debug(logger, sourceClass, sourceMethod, "vendorProps : "+vendorProps);
        	SyMLogger.debug(logger, sourceClass, sourceMethod, "vendorParams : "+vendorParams);
        	
        	// Only the first parameter table is read. An empty vendorParams list throws
        	// IndexOutOfBoundsException, which is caught and yields null.
        	Hashtable ht =(Hashtable)vendorParams.get(0);
        	
        	if(!ht.isEmpty())
        	{
        		String service_tag = (String) ht.get("SERVICETAG");
        		
        		// A blank tag or the literal "--" counts as no tag, so no URL is built.
        		if((service_tag == null) || (service_tag.trim().length()==0) || (service_tag.equals("--")))
        		{
        			SyMLogger.debug(logger, sourceClass, sourceMethod, "postPath cannot be formed since service tag is not available.. ");
        			return null;
        		}
        		
        		// Encoding keeps characters such as spaces or '&' from breaking the query string;
        		// for example "AB C" becomes "AB+C".
        		service_tag=URLEncoder.encode(service_tag,"UTF-8");
        	    POST_URL="https://apigtwb2c.us.dell.com/PROD/sbil/eapi/v5/asset-entitlements?servicetags="+service_tag;
        	    SyMLogger.info(logger, sourceClass, sourceMethod, "postPath : "+POST_URL);
        	}
        	else
        	{
        		SyMLogger.info(logger, sourceClass, sourceMethod, "Post path cannot be constructed since service tag is not available for the dell machine.. Returning null..");
        		return null;
        	}
        }
        catch(Exception ex)
        {
        	SyMLogger.error(logger, sourceClass, sourceMethod, "",ex);
        }
        return POST_URL;
    }
    
    @Override
    public StringBuilder getResponse(String postPath, Properties proxyProps,String manufacturer,ArrayList vendorParams) 
    {

        String sourceMethod = "getResponse";
        HttpsURLConnection connection = null;
        BufferedReader rd  = null;
        StringBuilder sb = new StringBuilder();
        String line = null;
        URL serverAddress = null;
        DataOutputStream dos = null;
        int responseCode;
        
        try
        {
        	// The token is obtained before the connection is opened. It may come from the one-hour
        	// cache kept in inventory parameters rather than from a new request.
        	String authToken = InvDellWarrantyScanUtil.getInstance().getAuthTokenFromDell(proxyProps);
        	
        	serverAddress = new URL(postPath);
        	connection = (HttpsURLConnection) InvWarrantyScanUtil.prepareConnection(proxyProps, serverAddress);
        	connection.setRequestMethod("GET");
            connection.setDoOutput(true);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Authorization", "Bearer "+ authToken);
        	// getResponseCode sends the request and reads the status line, so updateResponseCode
        	// records the status of every reply before the body is touched.
        	responseCode=connection.getResponseCode();
        	InvWarrantyScanUtil.updateResponseCode(responseCode,manufacturer);
            // For a status of 400 or above other than 401, getInputStream throws IOException. That
            // lands in the IOException branch, leaving only the "IOException" marker.
            if (responseCode != 401) {
            
            // connect is ignored at this point, because getResponseCode has already opened the
            // connection.
            connection.connect();
              rd = new BufferedReader(
                      new InputStreamReader(connection.getInputStream()));

              while ((line = rd.readLine()) != null) {
                  // Each line keeps a trailing newline, so the body reaches the caller unchanged
                  // apart from line endings.
                  sb.append(line + '\n');
              }
            }
            else
            {
            	// A 401 body is never read. Instead a fault object carrying a Message is written,
            	// so the returned text still reports the authentication failure.
            	sb.append("{\"Fault\": {"
            			+ "\"Code\": \"eAPI-40102\","
            			+ "\"Url\": \"http://developer.dell.com/faults#eAPI-40102\","
            			+ "\"Message\": \"Failed to Authenticate User\","
            			+ "\"Reason\": \"User Identification failed in Key Management Service\","
            			+ "\"Source\": \"Gateway\"}}");
            }
        }
   catch(MalformedURLException e) {
	// On failure the body becomes a single marker word naming the kind of failure, and the
	// exception is kept in the static exception field.
	exception = e;
	// A URL with a scheme the JVM cannot handle gets the same "ProtocolException" marker as a real
	// ProtocolException.
	if(e.toString().contains("unknown protocol"))
	{
		sb.append("ProtocolException");
	}
	else
	{
		sb.append("MalformedURLException");
	}
    SyMLogger.error(logger, sourceClass, sourceMethod, "MalformedURLException : ", e);
    }
    
   	catch(ProtocolException e) {
      	exception = e;
      	sb.append("ProtocolException");
      	SyMLogger.error(logger, sourceClass, sourceMethod, "ProtocolException : ", e);
      }

    catch (IOException e) {
   	exception = e;
   	// Unresolvable hosts and unsupported services both map to "UnknownHostException"; every other
   	// I/O failure maps to "IOException". Runtime exceptions are not caught by these three blocks
   	// and reach the caller.
   	if( e.toString().contains("UnknownHostException") || e.toString().contains("UnknownServiceException") )
   	{
   		sb.append("UnknownHostException");
   	}
   	else
   	{
   		sb.append("IOException");
   	}
       SyMLogger.error(logger, sourceClass, sourceMethod, "IOException : ", e);
    }
    finally {
        // Any error while releasing the connection or reader is only logged, so the caller still
        // receives sb.
        try {
            if(connection != null){
                connection.disconnect();
            }
            if(dos != null) {
                dos.close();
            }
            if(rd != null) {
                rd.close();
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception : ", e);
        }
    }
    return sb;
}
    
    /**
     * Builds a one-entry table with ERROR set to the Fault's Message, or to "Unknown Error" when
     * there is no Message. If Fault is not a JSON object, the table comes back empty.
     */
    public static Hashtable getErrorDetails(JSONObject getAssetWarrantyResult) {
        Hashtable dates = new Hashtable();
        String sourceMethod = "getErrorDetails";

        try
        {
            JSONObject faults = getAssetWarrantyResult.getJSONObject(FAULTS);
            if(faults.has(MESSAGE)) {
                String errorMessage = faults.get(MESSAGE).toString();
                dates.put(ERROR, errorMessage);
            }
            else {
                dates.put(ERROR, "Unknown Error");
            }
        } 
        catch (JSONException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException while getting error details", e);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting error details", e);
        }

        return dates;    

    }

    /**
     * Both helpers catch their own exceptions, so the table always holds SHIPPING_DATE and
     * EXPIRY_DATE as Long values, with 0 where a date was missing or unreadable.
     */
    public static Hashtable getDates(JSONObject getAssetWarrantyResult) {
        Hashtable dates = new Hashtable();
        String sourceMethod = "getDates";

        try
        {
            dates.put(SHIPPING_DATE, getShipDate(getAssetWarrantyResult));
            dates.put(EXPIRY_DATE, getExpiryDate(getAssetWarrantyResult));

        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting dates from server response", e);
        }

        return dates;

    }

    /**
     * Reads shipDate from the asset's top level; returns 0 when the key is absent or its text does
     * not parse.
     */
    public static long getShipDate(JSONObject dellAsset) {

        long shipDate = 0;
        String sourceMethod = "getShipDate";

        try {

            if(dellAsset.has(SHIP_DATE)) {
                    shipDate = getDateFromLong(dellAsset.get(SHIP_DATE).toString());
            }

        } catch (JSONException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException while getting shipping date", e);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting shipping date", e);
        }

        return shipDate;

    }

    /**
     * Walks every entitlement, carrying the current choice as the pair (expiryDate,
     * serviceLevelDes), and returns the end date that getWarrantyValues finally keeps. An empty
     * array gives 0. So does a missing or non-array entitlements value: optJSONArray yields null,
     * length() throws, and the catch returns 0.
     */
    public static long getExpiryDate(JSONObject warranties) {

        long expiryDate = 0, endDate;
        String serviceLevelDes = "", serviceDes;
        Hashtable warrantyValues = new Hashtable();
        String sourceMethod = "getExpiryDate";

        try {

            JSONArray warranty = warranties.optJSONArray(ENTITLEMENTS);
            int arrayLength = warranty.length();

            for(int i = 0; i < arrayLength; i++) {

                JSONObject jsonObject = warranty.getJSONObject(i);
                    
                // Missing fields become "" and 0, so an entry without them can still be compared.
                serviceDes = jsonObject.has(SERVICE_LEVEL_DESCRIPTION) ? jsonObject.get(SERVICE_LEVEL_DESCRIPTION).toString() : ""; 
                endDate = jsonObject.has(END_DATE) ? getDateFromLong(jsonObject.get(END_DATE).toString()) : 0;

                // The same table goes back in on each round and holds the current choice. The
                // first round always fills it, because the starting pair (0, "") meets the first
                // condition, so the two gets below never find a missing key.
                warrantyValues = getWarrantyValues(serviceDes, endDate, serviceLevelDes, expiryDate, warrantyValues);
                expiryDate = (Long)warrantyValues.get(END_DATE);
                serviceLevelDes = warrantyValues.get(SERVICE_LEVEL_DESCRIPTION).toString();
               
            }

        } catch (JSONException e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "JSONException while getting expiry date", e);
        }
        catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while getting expiry date", e);
        }

        return expiryDate;

    }

    /**
     * Decides whether the new entitlement replaces the current choice. It replaces when nothing
     * real is chosen yet (end 0 and blank description), when both descriptions are listed services
     * and the new one ends later, when the current one is unlisted and the new one ends later, or
     * when the current one is unlisted and the new one is listed. Example: A unlisted end 100, B
     * listed end 50, C unlisted end 200. A is taken first, B replaces it by the last rule, and C
     * is refused because B is listed, so the result is 50.
     */
    private static Hashtable getWarrantyValues(String newServiceDes, long newEndDate, String oldServiceDes, long oldEndDate, Hashtable warrantyValues) {

        if(((oldEndDate == 0) && (oldServiceDes.trim().equalsIgnoreCase(""))) || (checkExistance(oldServiceDes) && checkExistance(newServiceDes) && (newEndDate > oldEndDate)) || (!checkExistance(oldServiceDes) && (newEndDate > oldEndDate)) || (!checkExistance(oldServiceDes)&& checkExistance(newServiceDes)) ) 
        {

            warrantyValues.put(END_DATE, newEndDate);
            warrantyValues.put(SERVICE_LEVEL_DESCRIPTION, newServiceDes);
        }

        return warrantyValues;
    }

    /**
     * True when the value contains any cached description as a case-insensitive substring; for
     * example "Premium Support Plus" matches a stored "support". Returns false when the cache is
     * empty or not yet loaded.
     */
    private static boolean checkExistance(String value)
    {//true if exist
    	if(dellDesList!=null){
	    	for(int i=0;i<dellDesList.size();i++){
	    		if(value.toLowerCase().contains(dellDesList.get(i).toString().toLowerCase()))
	    		{
	    			return true;
	    		}
	    	}
    	}
        return false;
    }

    /**
     * Converts a reply date string to epoch milliseconds with DELL_DATE_FORMAT. Any parse failure
     * is logged and gives 0, which callers treat as no date. A new formatter is created on each
     * call, so threads never share one.
     */
    private static long getDateFromLong(String date){

        long endDate = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(DELL_DATE_FORMAT);
        String sourceMethod = "getDateFromLong";

        try {

            Date newDate = sdf.parse(date);
            endDate = newDate.getTime();

        } catch (ParseException e) {

            SyMLogger.error(logger, sourceClass, sourceMethod, "ParseException while parsing the date to long", e);

        } catch (Exception e) {

            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while parsing the date to long", e);
        }

        return endDate;
    }
}
