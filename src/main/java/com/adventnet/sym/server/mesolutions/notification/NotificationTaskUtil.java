/*
 * Pushes queued configuration-collection statuses from the StatusNotificationInfo table to the SDP
 * server and removes each queued row once its send is confirmed. updateStatus enters
 * sendCollectionStatusToSDP, which reads the queued IDs, checks the server and the authentication
 * key, then handles one ID per pass. In each pass, getCollectionStatus joins that ID's status
 * label, status code and callback URL into a map, changeStatusInSDP passes the map to
 * writeNotificationToSDP, and sendNotification posts the values as a small XML document. Rows are
 * deleted through deleteEntriesInDB only when the send returned a response stream or no map was
 * built for that ID, and passes are spaced half a second apart.
 */
package com.adventnet.sym.server.mesolutions.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.mesolutions.factory.IntegFactoryProvider;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DMSecurityUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NotificationTaskUtil {

	private static Logger logger = Logger.getLogger("SDPIntegrationLog"); //NO I18N
	/**
	 * Prefix put in front of every log message from this class.
	 */
	private static String className = "NotificationTaskUtil | ";//NO I18N

	/**
	 * Entry point that swallows every exception, so a caller never sees a failed run; the failure
	 * only shows in the log.
	 */
	public static void updateStatus() {
		logger.log(Level.INFO, className+" updateStatus is Called : ");
		try {
			sendCollectionStatusToSDP();
		} catch (Exception e) {
			logger.log(Level.WARNING, className+"Caught exception while add/update of updateStatus : "+e);
		}
	}
	
	/**
	 * This method is to update Status for the collection Ids in SDP. If Update is Success then Delete StatusNotificationInfo entry from DB.
	 */
	public static void sendCollectionStatusToSDP() {

		logger.log(Level.INFO, className+" sendCollectionStatusToSDP is Called : ");
		try {
			// getCollectionIds returns an empty list rather than throwing when the table can't be
			// read, so a read failure also ends the run here.
			List<Long> collnIds = getCollectionIds();
			if (collnIds.size() == 0){
				logger.log(Level.INFO, className+" No collection status available for sending status");
				return;
			}
			
			Properties props = SolutionUtil.getInstance().getServerSettings("HelpDesk");
			String baseURL = "";
			boolean isSDPServerRunning = isSDPServerRunning(baseURL);
			if (!isSDPServerRunning) {
			logger.log(Level.INFO, className + " SDP  Server is not running : ");
				return;
			}
			// Decoded key, or an empty string when the HelpDesk settings hold no
			// AUTHENDICATION_KEY.
			String key = getServiceDeskKey(props);
			String errorMessage = SolutionUtil.getInstance().validateKey("",key);//To check the Authendication Key in ServiceDesk is correct or not 
			// validateKey returns null for an accepted key; any message ends the run with every
			// queued row left in place.
			if (errorMessage != null) {
				logger.log(Level.INFO, className + " SDP  Server Authendication KEY : "+errorMessage);
				return;
			}
			logger.log(Level.INFO, className + " SDP  Server collnIds : "+collnIds);
			// The list is consumed from the front, and both the success branch and the exception
			// branch remove element 0, so there is exactly one pass per queued ID.
			while(!collnIds.isEmpty()){
				List<Long> collectionToDelete = new ArrayList<Long>();
				Long collnId = null;
				Map collMap = null;
				// A fresh map per pass means each changeStatusInSDP call carries at most one
				// collection.
				Map collectionAllMap = new Hashtable();
				collnId = collnIds.get(0);// collnId retriving from StatusNotificationInfo table for update status to SDP
				try{
				Column col = new Column("StatusNotificationInfo", "COLLECTION_ID");
				Criteria crit = new Criteria(col, collnId, QueryConstants.EQUAL);
				DataObject dataObject = getCollectionStatus(crit);// getting the status from ConfigStatusDefn by using the criteria
				logger.log(Level.INFO, className+" StatusNotificationInfo retrieved for updating the configuration status : "+dataObject);
				String status = null;
				// With inner joins, a queued ID with no status definition or no callback URL row
				// gives an empty result, so no map is built but the ID is still queued for
				// deletion below.
				if(!dataObject.isEmpty()){
					status = (String)dataObject.getFirstValue("ConfigStatusDefn","LABEL");
					// The LABEL column holds an I18N message key, which is resolved here to the
					// display text sent to SDP.
					status=I18N.getMsg(status,new Object[0]);
					String callbackUrl = (String) dataObject.getFirstValue("SDPCollectionToCallbackUrl", "CALLBACK_URL");
					int statusid  = (Integer)dataObject.getFirstValue("ConfigStatusDefn", "STATUS_ID");
					collMap = new HashMap();
					collMap.put("CODE",String.valueOf(statusid));
					// The STAUS key must match the spelling read back in writeNotificationToSDP.
					collMap.put("STAUS", status);
					collMap.put("COLLECTION_ID",collnId);
					collMap.put("CALLBACK_URL", callbackUrl);
					collMap.put("BASE_URL", baseURL);
					// The map is logged before KEY is added, so the decoded key never reaches the
					// log.
					logger.log(Level.INFO, className+" collectionAllMap : {0} ",new Object[] {collMap});
					collMap.put("KEY",key);
					collectionAllMap.put(collnId, collMap);
				}
				// Reached only without an exception; when one is thrown, the list stays empty and
				// the row remains for the next run.
				collectionToDelete.add(collnId);
				collnIds.remove(0);
				}catch(Exception ex){
					collnIds.remove(0);
					logger.log(Level.WARNING, className+"Caught exception while updating status inSDP : "+collnId ,ex);
				}
				// Called on every pass; after an exception both arguments are empty, and deleting
				// an empty list does nothing.
				changeStatusInSDP(collectionAllMap, collectionToDelete);
				
				try {
					// An interrupt is logged, the flag is restored and the run ends.
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					logger.log(Level.WARNING, className+"InterruptedException exception while updating status inSDP : " ,ex);
					Thread.currentThread().interrupt();
					return;
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, className+"Caught exception while updating status inSDP : ",e);
		}
	}
	
	/**
	 * This method is to get List of collection Ids from the StatusNotificationInfo table.
	 */
	public static List<Long> getCollectionIds() throws Exception {
		List<Long> collnIds = new ArrayList<Long>();
		try {
			String tblName = "StatusNotificationInfo";
			// A null criteria fetches every queued row; a duplicate COLLECTION_ID appears twice in
			// the list.
			DataObject collDO = SyMUtil.getPersistence().get(tblName, (Criteria) null);
			if (!collDO.isEmpty()) {
				Iterator rows = collDO.getRows(tblName);
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					collnIds.add((Long) row.get("COLLECTION_ID"));
				}
			}
		} catch (Exception ex) {
			logger.log(Level.WARNING, className+"Error while retrieving collection ids." + ex);
		}
		return collnIds;
	}
	
	/**
	 * This method is to send the collections status to SDP for the collections available in StatusNotificationInfo Table
	 * @param collectionAllMap
	 * @param collectionIdDelete
	 * @return boolean
	 */
	public static boolean changeStatusInSDP(Map collectionAllMap, List collectionIdDelete) {

		logger.log(Level.INFO, className + " changeStatusInSDP is Called : ");
		boolean status = false;
		// A null map returns at once and nothing is deleted.
		if (collectionAllMap == null ) {
			return status;
		}
		try {
				// Always called first, so with an empty map it returns false and deletion then
				// depends on the isEmpty test.
				boolean result = writeNotificationToSDP(collectionAllMap);
				if(collectionAllMap.isEmpty() || result) {// Once the Success Response from SDP for all Collection Ids or No Collection Ids
					deleteEntriesInDB(collectionIdDelete);
				}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return status;
	}
	
	/**
	 * This method is to create status as Properties and Write status to SDP using HTTP Connection
	 * @param collectionAllMap
	 * @return boolean
	 */
	
	public static boolean writeNotificationToSDP(Map collectionAllMap){
		logger.log(Level.INFO, className+" writeNotificationToSDP is Called : ");
		boolean result=false;
		try{
			// result turns true once any send returns a stream and is never reset, so with the
			// single-entry maps built by sendCollectionStatusToSDP it reports that one send.
			Iterator itr = collectionAllMap.keySet().iterator();
			while(itr.hasNext()){
				Long collectionID = (Long)itr.next();
				Map collectionMap = (Map)collectionAllMap.get(collectionID);
				// Fetching Properties from collectionMap
				String baseUrl = (String)collectionMap.get("BASE_URL");
				String callbackUrl = (String) collectionMap.get("CALLBACK_URL");
				// A missing base URL ends the whole method with the current result, skipping any
				// remaining entries.
				if(baseUrl == null){
					logger.log(Level.INFO, className+" base url is null . Check the SDP Server setting : ");
					return result;
				}
				// The request path is the callback URL with a leading slash, for example
				// "cb/update" becomes "/cb/update".
				String servletStr = "/" + callbackUrl;//No I18N
				logger.log(Level.INFO, className+" Response URL for Collection Status update : {0}",new Object[] {servletStr});
				String sdpBuildNumber = SolutionUtil.getInstance().getSDPBuildNumber();
				Long buildno = null;
				if (sdpBuildNumber != null) {
					// A non-numeric build number throws here; the outer catch then returns false,
					// so nothing is deleted.
					buildno = Long.parseLong(sdpBuildNumber);
				}
				// For example, build 13001 gets the key appended while 13002 does not; an unknown
				// build never gets it.
				if (sdpBuildNumber != null && buildno <= 13001){
					servletStr = servletStr + "&KEY=" + collectionMap.get("KEY");
				}// older SDP builds take the key as a URL parameter
				StringBuffer urlStr = new StringBuffer(servletStr);
				
				String str = urlStr.toString();
				// Writing StatsusProps in OutputStream

				Properties statusProps = new Properties();
				statusProps.setProperty("collectionId", ""+collectionMap.get("COLLECTION_ID"));
				statusProps.setProperty("status", ""+collectionMap.get("STAUS"));
				String code = (String)collectionMap.get("CODE");
				statusProps.setProperty("code", code);
				// sendNotification reads the status properties and the two element names from this
				// same map.
				collectionMap.put("statusProps", statusProps);

				collectionMap.put("rootAttribute","DCConfigStatus");//NO OUTPUTENCODING 
				collectionMap.put("childAttribute","Collection");//NO OUTPUTENCODING 

				InputStream is = sendNotification(str,collectionMap);
				// A non-null stream counts as success; it is closed without reading the response
				// body.
				if(is != null){
					result=true;
					is.close();
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.log(Level.WARNING, className+"Exception while writing in to SDP:",e);
		}
		return result;
	}
	
	/**
	 * This Method to Check whether SDP Server is Running or Not by sending Test Request  to Server
	 * @return
	 */
	public static boolean isSDPServerRunning(){
		boolean sdpServerStatus = false;
		try {
			String baseURL = SDPNotificationUtil.getInstance().getServiceDeskBaseURL();
			sdpServerStatus = isSDPServerRunning(baseURL);
			
		} catch (Exception e) {
			logger.log(Level.WARNING, className + "  Exception : ",e);
		}
		return sdpServerStatus;

	}
	/**
	 * This Method to Check whether SDP Server is Running or Not by sending Test Request  to Server
	 * @param urlStr
	 * @return
	 */
	public static boolean isSDPServerRunning(String urlStr) throws Exception {
		return IntegFactoryProvider.getNotificationUtilObj().isSDPServerRunning(urlStr);
	}
	
	/**
	 * Posts <DCConfigStatus><Collection collectionId=".." status=".." code=".."/></DCConfigStatus>
	 * and returns the response stream, which the caller must close; a null URL, missing properties
	 * or any exception gives null.
	 */
	public static InputStream sendNotification(String urlStr, Map collectionMap){
		logger.log(Level.INFO, className+" sendNotification is Called : ");
		BufferedInputStream is = null;
		ByteArrayOutputStream bos = null;
		try{
			Properties statusProps = (Properties)collectionMap.get("statusProps");
			if (urlStr == null || statusProps == null){
				return null;
			}
			URLConnection uc = SDPNotificationUtil.getInstance().createSDPURLConnection(urlStr,"text/xml; charset=\"UTF-8\"",true,true,true);//No I18N	
			String authenticationKey = SolutionUtil.getInstance().getServerSettings("HelpDesk").getProperty("AUTHENDICATION_KEY");
			if(authenticationKey != null){
				// The stored key is decoded from base and sent in the AUTHTOKEN header as well as
				// any URL parameter.
				uc.setRequestProperty("AUTHTOKEN", Encoder.convertFromBase(authenticationKey));		
			}

			OutputStream out = uc.getOutputStream();
			// A null stream makes createDocument build an empty document instead of parsing one.
			Document doc = createDocument(null);
			
			String rootAttribute = (String)collectionMap.get("rootAttribute");			
			Element root = doc.createElement(rootAttribute);
			String childAttribute = (String)collectionMap.get("childAttribute");
			Element e = doc.createElement(childAttribute);
			// Each status property becomes one attribute of the child element; attribute order
			// carries no meaning in XML.
			Iterator itr = statusProps.keySet().iterator();
			while(itr.hasNext()){
				String key = (String)itr.next();
				String value = statusProps.getProperty(key);
				e.setAttribute(key,value);
			}
			root.appendChild(e);
			doc.appendChild(root);
			// The body is written before the response is requested, since the request is sent only
			// when the response stream is fetched.
			writeDocToStream(doc,out);

			//reading response from server
			uc.connect();
			// Any error raised while fetching the response goes to the catch below, which returns
			// null and so counts as a failed send.
			InputStream ic = uc.getInputStream();
			return ic;

		}catch(Exception ex){
			ex.printStackTrace();
			logger.log(Level.WARNING, className+"Exception while creating URL connection to SDP:",ex);
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
				if (bos != null) {
					bos.close();
				}
			}
			catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		return null;
	}

	public static String getServiceDeskKey() throws Exception{
		Properties props = SolutionUtil.getInstance().getServerSettings("HelpDesk");
		return getServiceDeskKey(props);
	}
	/**
	 * Returns an empty string when props is null or lacks the key, otherwise the base-decoded key.
	 */
	public static String getServiceDeskKey(Properties props) throws Exception{
		String authKey = "";
		if ((props != null) && (props.getProperty("AUTHENDICATION_KEY") != null)){
			authKey = props.getProperty("AUTHENDICATION_KEY");
			authKey = Encoder.convertFromBase(authKey);
		}
		return authKey;
		}
	
	/**
	 * This method to delete the collection Ids entries from Database once Success Response from SDP which is send via HTTP 
	 * @param collnToDelete
	 */
	private static void deleteEntriesInDB(List collnToDelete) {

		try {
			String tblName = "StatusNotificationInfo";
			// Each ID is deleted on its own, so one failed delete is logged and the rest still
			// run.
			int size = collnToDelete.size();
			logger.log(Level.INFO, className + " DeleteEntries in DB  : " + size + " collnToDelete " + collnToDelete);
			for (int s = 0; s < size; s++) {
				Long collnId = (Long) collnToDelete.get(s);
				try {
				Column col = new Column(tblName,"COLLECTION_ID" );
				Criteria crit = new Criteria(col,collnId,QueryConstants.EQUAL);
				// Deleting by criteria removes every queued row with that ID, so duplicate entries
				// go together.
				SyMUtil.getPersistence().delete(crit);
				}catch(Exception ex){
					logger.log(Level.WARNING, className+"Exception in DeQueue for StatusNotificationInfo for collectionId.............: "+collnId);
				}
			}
		} catch(Exception ex) {
			logger.log(Level.WARNING, className+"Exception in DeQueue for StatusNotificationInfo ...............: "+ex);
		}
	}
	
	/**
	 * This method is to create a Document
	 * @param ic
	 * @return Document
	 */
	
	private static Document createDocument(InputStream ic) {
		Document doc = null;
		try {
			DocumentBuilder builder = DMSecurityUtil.getDocumentBuilder();
			// Without a stream a blank document is made; on a builder or parse failure null is
			// returned, and sendNotification then fails inside its own catch.
			if(ic==null){
				doc = builder.newDocument();
			}
			else{
				doc = builder.parse(ic);
			}
		} catch(Exception ex) {
			logger.log(Level.WARNING, className+"Exception in creating a document ...............: "+ex);
		}
		return doc;
	}

	private static void writeDocToStream(Document doc,OutputStream out){
		try{
			Transformer trans = XMLUtils.getTransformerInstance();
			// Output is indented and declared as UTF-8, matching the charset in the content type
			// set in sendNotification.
			trans.setOutputProperty("indent","yes");//No I18N
			trans.setOutputProperty("encoding","UTF-8");//No I18N
			// Only the document element is transformed.
			DOMSource domSource = new DOMSource(doc.getDocumentElement());
			StreamResult result = new StreamResult(out);
			trans.transform(domSource,result);
		}catch(Exception e){
			logger.log(Level.WARNING, className+"Exception in creating Stream  .........: "+e);
		}
	}
	/**
	 * This method is to get all the StatusNotificationInfo, ConfigStatusDefn and 
	 * SDPCollectionToCallbackUrl informations for the given criteria
	 * @param crit
	 * @return DataObject
	 * @throws SyMException
	 */
	
	public static DataObject getCollectionStatus(Criteria crit) throws SyMException{
		
		// Starting from ConfigStatusDefn, inner joins keep a queued row only when it has both a
		// matching status definition and a callback URL row.
		SelectQuery query = new SelectQueryImpl(new Table("ConfigStatusDefn"));
		query.addJoin(new Join("ConfigStatusDefn","StatusNotificationInfo",new String[]{"STATUS_ID"},
		    new String[]{"STATUS"},Join.INNER_JOIN)); 
		query.addJoin(new Join("StatusNotificationInfo","SDPCollectionToCallbackUrl",
			new String[]{"COLLECTION_ID"},new String[]{"COLLECTION_ID"},Join.INNER_JOIN));
		query.setCriteria(crit);
		// Selecting all columns of all three tables lets the caller read LABEL, STATUS_ID and
		// CALLBACK_URL from the one result.
		query.addSelectColumn(new Column(null, "*"));
		DataObject resultDO = null;
		try {
			resultDO = SyMUtil.getPersistence().get(query);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, className+"Caught exception while retrieving Status : ",ex);
			// The rethrown SyMException is caught per ID in sendCollectionStatusToSDP, so that ID
			// is skipped for this run but stays queued.
			throw new SyMException(1002, ex.getMessage(), ex);
		}
		return resultDO;
	}
}
