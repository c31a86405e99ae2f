/*
 * Starts, stops and queries a remote-control Windows service on managed computers, and tracks live
 * remote-control meetings. When AgentRequestHandler reports NIO enabled, start and stop go to the
 * agent as named commands. Otherwise they go through native methods from the SyMNative library,
 * trying each comma-separated address of the computer in turn with credentials loaded by
 * DomainInfo. Meeting state is kept per resource ID in the cache hash
 * "REMOTE_CONTROL_MEETINGS_STATUS". updateMeetingDOInCache fills that hash from the
 * RCOnGoingMeetings table, and checkRDSStatus, checkMeetingsStatus and the meeting key, user and
 * status getters read it. The service name passed to every native call made here is one static
 * field, so setRCServiceName changes it for all callers at once.
 */
package com.adventnet.sym.server.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.admin.SoMComputerUtil;
import com.adventnet.sym.server.agent.request.AgentRequestHandler;
import com.adventnet.sym.server.toolsgateway.rds.RDSSession;
import com.adventnet.sym.server.util.SyMUtil;
import com.adventnet.sym.winaccess.RDSTerminationHandler;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.dc.server.factory.SoMApiFactoryProvider;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.websockets.GatewaySessionManager;
import com.me.devicemanagement.framework.winaccess.DomainInfo;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mixes static helpers, which need no instance, with instance methods reached through getInstance;
 * the only state is the static logger, singleton reference and service name.
 */
public class ServiceUtil implements Serializable {

	/**
	 * Output goes to the shared logger named RDSLogger, not to one named after this class, so
	 * these messages appear alongside the other RDS components using that name.
	 */
	private static Logger log = Logger.getLogger("RDSLogger");

	/**
	 * Holds the singleton handed out by getInstance; null until the first call.
	 */
	private static ServiceUtil serviceUtil = null;

	private static final Integer MEETINGS_DO_IN_ACCESS = new Integer(1);

	/**
	 * Service name handed to each native start, stop and status call below; static, so one value
	 * serves the whole JVM.
	 */
	private static String rcService = "ManageEngine UEMS Central - Remote Control";

	private static final String LIBRARY_NAME = "SyMNative";
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static ServiceUtil getInstance() {
		if (serviceUtil == null) {
			serviceUtil = new ServiceUtil();
		}
		return serviceUtil;
	}
	static {
		if (!CustomerInfoUtil.isSAS) {
			System.loadLibrary(LIBRARY_NAME);
		}
	}
	
	/**
	 * Although called on an instance, this writes the static rcService field, so every later
	 * native call from any caller uses the new name.
	 */
	public void setRCServiceName(String rcServiceName) {
		this.rcService = rcServiceName;
	}

	/**
	 * Starts the RemoteControlService
	 * 
	 * @param strNetBIOSName
	 *            The NetBios Name of the domain
	 * @param computerName
	 *            The ComputerName
	 * @return boolean true if the service is successfully started
	 * @throws SyMException
	 */
	 public boolean startRDSService(final Long resourceID, final String strNetBIOSName, final String computerName,final Long userID) throws SyMException,
			Exception {
		boolean isStarted = false;

		// The NIO path sends only the RDS_START command for resourceID and ignores the domain,
		// computer and user arguments. Without NIO, the domain-credential overload below receives
		// the names and tries each address. The result is true only if the chosen path reports
		// success.
		if (AgentRequestHandler.getInstance().isNIOEnabled()) {
			log.info("ServiceUtil:startRDSService -> Sending RDS_START to agent");
			isStarted = SoMApiFactoryProvider.getRemoteResourceUtilApi().executeApplicationNIO(resourceID, "RDS_START", null);

		}
		else{
			isStarted = startRDSService(strNetBIOSName, computerName,userID);
		}
		

		log.info("ServiceUtil:startRDSService -> Is RDS service Started - " + isStarted);

		return isStarted;

	}

	 /**
	  * Counterpart of the resource-based start, choosing the stop command on the NIO path and
	  * otherwise falling back to the static, synchronized address-by-address stop.
	  */
	 public boolean stopRDSService(final Long resourceID, final String strNetBIOSName, final String computerName) throws SyMException,
	 Exception {
		 boolean isStopped = false;
	
		 if (AgentRequestHandler.getInstance().isNIOEnabled()) {
			
			boolean isSAS = CustomerInfoUtil.isSAS();
			int osPlatform = RDSUtil.getInstance().getOSPlatform(resourceID);
			
			log.info("ServiceUtil:startRDSService -> Sending RDS_STOP to agent");
			 // The cloud stop command is chosen only when both isSAS() is true and the platform
			 // read for the resource equals 3. Any other combination sends RDS_STOP.
			 if(isSAS && osPlatform == 3){
				 isStopped = SoMApiFactoryProvider.getRemoteResourceUtilApi().executeApplicationNIO(resourceID, "CLOUD_RDS_STOP", null);
			 }
			 else{
				 isStopped = SoMApiFactoryProvider.getRemoteResourceUtilApi().executeApplicationNIO(resourceID, "RDS_STOP", null);
			 }
		 }
		 else{
			 isStopped = stopRDSService(strNetBIOSName, computerName);
		 }
		
	
		 log.info("ServiceUtil:stopRDSService -> Is RDS service Stopped - " + isStopped);
	
		 return isStopped;
	
	 }
	 
	 /**
	  * Returns whether the agent accepted the RDS_USERLIST_REFRESH command, not a logon status
	  * itself. Without NIO nothing is sent and the method returns false.
	  */
	 public boolean getAgentUserLogonStatus(final Long resourceID) throws SyMException,
				Exception {
			boolean isStarted = false;

			if (AgentRequestHandler.getInstance().isNIOEnabled()) {
				isStarted = SoMApiFactoryProvider.getRemoteResourceUtilApi().executeApplicationNIO(resourceID, "RDS_USERLIST_REFRESH", null);
			}

			log.info("ServiceUtil:getAgentUserLogonStatus -> Is UserRefreshList is Started - " + isStarted);

			return isStarted;

		}
	/**
	 * Starts the RemoteControlService
	 * 
	 * @param computerName
	 *            The ComputerName
	 * @return boolean true if the service is successfully started
	 * @throws SyMException
	 */
	public static boolean startRDSService(final String computerName) throws SyMException {
		// Passes computerName to the two-argument native start as one string, with no credentials
		// and no comma splitting, unlike the overloads that try each address.
		log.info("Before calling startService --> Service Name : " + rcService);

		return (startService(computerName, rcService));
	}

	/**
	 * Starts the RDSService
	 * 
	 * @param strNetBIOSName
	 *            The NetBios Name of the domain
	 * @param computerName
	 *            The ComputerName
	 * @return boolean true if the service is successfully started
	 * @throws SyMException
	 */
	public boolean startRDSService(final String strNetBIOSName, final String computerName,Long userID)
	throws SyMException {
		final String function = "ServiceUtil::startRDSService";
		log.info(function + " -------------- Starting RDSService ----------------");
		log.info(function + " -> Computer : " + computerName + " Domain : " + strNetBIOSName);

		// Null arguments are rejected with error code 1001 before any domain lookup or native call
		// is made.
		if (computerName == null) {
			log.warning("Computer Name cannot be null.");

			throw new SyMException(1001, new Exception(
					"Computer Name cannot be null!!"));
		} else if (strNetBIOSName == null) {
			log.warning("Domain name cannot be null");

			throw new SyMException(1001, new Exception(
					"DomainName cannot be null!!"));
		} else {
			// Credentials come from the fields DomainInfo loads for the NetBIOS name. A failed
			// validation is only logged, and the native call still receives whatever those fields
			// hold.
			final DomainInfo domainObj = new DomainInfo(strNetBIOSName);
			if (domainObj.validateDomainInfoObject()) {
				log.fine(function + " -> " + strNetBIOSName
						+ " domain details are present in DB.");
			} else {
				log.warning(function + " -> Domain information for " + strNetBIOSName
						+ " is absent in DB.");
			}

			final StringTokenizer tokenobj = new StringTokenizer(computerName, ",");
			int count = tokenobj.countTokens();
			log.info(function + " -> Total no. of IPs : " + count);

			// loop starts here

			boolean bResult = false;
			String connectionIP = "";
			// Stops at the first address that reports success. An address that returns false
			// without throwing just moves the loop on to the next one.
			while (tokenobj.hasMoreTokens()) {
				connectionIP = tokenobj.nextToken();
				connectionIP = connectionIP.trim();
				log.fine(function + " -> Trying to connect with IP : " + connectionIP);
				try {
					log.info(function + " -> Service Name : " + rcService);
					bResult = ServiceUtil.startService(connectionIP, rcService,
							domainObj.strUserName, domainObj.strPassword,
							domainObj.strNetBIOSName);

					if (bResult) {
						log.info(function + " -> Successfully started Remote Control Service using : "
								+ connectionIP);
					}

				} catch (final SyMException exp) {
					// Failures on earlier addresses are logged and swallowed so later addresses
					// still get a try. Only the last address's exception is rethrown, with its
					// error code, its trimmed message and no cause.
					if (!tokenobj.hasMoreTokens()) {
						final int errorCode = exp.getErrorCode();
						final String temp = exp.getMessage();
						throw new SyMException(errorCode, temp.trim(), null);
					}
					log.info(function + " -> Connection establishment failed with : "
							+ connectionIP);
					log.info(function + " -> Error : " + exp.getMessage().trim());
					bResult = false;
				}
				if (bResult) {
					break;
				}
			}
			log.info(function + " ----------- Ends ----------");
			return (bResult);
		}
	}
	
	/**
	 * Answers from the cached meeting map alone, reading its LOGIN_ID entry. A cache miss returns
	 * null. A null resourceID fails on toString inside the try and surfaces as SyMException 1001.
	 */
	public Long getCurrentRDSessionUserID(Long resourceID) throws SyMException {
		String sourceMethod = "ServiceUtil::getCurrentRDSessionUserID";
		log.fine(sourceMethod + " -> Started!!");
		log.fine(sourceMethod + " -> resourceID : " + resourceID);
		Long userID = null;
		try {
			Optional<Map> liveMeetingsOptMap = getRCMeetingsForResFromCache(resourceID.toString());
			if (!liveMeetingsOptMap.isPresent()) {
				return userID;
			}
			Map<String, Object> rcMeetingMap = liveMeetingsOptMap.get();
			userID = (Long) rcMeetingMap.get("LOGIN_ID");
			log.fine(sourceMethod + " ->  UserID: " + userID);
		} catch (Exception ex) {
			log.warning(sourceMethod + " -> Exception occured : " + ex);
			throw new SyMException(1001, ex);
		}

		return userID;
	}

	/**
	 * * Stops the RDSService
	 * 
	 * @param strNetBIOSName
	 *            NetBIOSName of the domain
	 * @param computerName
	 *            The ComputerName
	 * @return boolean true if the service is successfully stopped
	 * @throws SyMException
	 */
	public static synchronized boolean stopRDSService(final String strNetBIOSName,
			final String computerName) throws SyMException {
		// Static synchronized, so concurrent calls of this stop queue on the class lock. The
		// resource-based and start methods take no such lock.
		String function = "ServiceUtil::stopRDSService";
		log.info(function + " -------- Stopping RDSService Starts --------");
		log.info(function + " -> Domain : " +  strNetBIOSName + " Computer : " + computerName);
		// Same argument rule as the start path: a null computer or domain name throws SyMException
		// 1001 before DomainInfo is built.
		if (computerName == null) {
			log.warning("Computer Name cannot be null.");

			log.fine(function + " -> Ended!!");
			throw new SyMException(1001, new Exception(
					"Computer Name cannot be null!!"));
		} else if (strNetBIOSName == null) {
			log.warning("Domain name cannot be null");
			log.fine(function + " -> Ended!!");
			throw new SyMException(1001, new Exception(
					"DomainName cannot be null!!"));
		} else {
			DomainInfo domainObj = new DomainInfo(strNetBIOSName);
			if (domainObj.validateDomainInfoObject()) {
				log.fine("Given domain name is valid.");
			} else {
				log.warning("Domain information cannot be found for given domain name in DB.");
			}

			// loop starts here
			final StringTokenizer tokenobj = new StringTokenizer(computerName, ",");
			int count = tokenobj.countTokens();
			log.fine(function + " -> Total no. of IPs : " + count);

			String connectionIP = "";
			boolean result = false;

			// Same address fallback as starting: the first success ends the loop. An exception on
			// a non-last address is logged and the loop continues. On the last address the
			// exception is rethrown with its code and trimmed message.
			while (tokenobj.hasMoreTokens()) {
				connectionIP = tokenobj.nextToken();
				connectionIP = connectionIP.trim();
				log.info(function + " -> Trying to stop service with IP : " + connectionIP);
				try {

					log.info(function + " -> Service Name : " + rcService);
					result = ServiceUtil.stopService(connectionIP, rcService,
							domainObj.strUserName, domainObj.strPassword,
							domainObj.strNetBIOSName);
				} catch (final SyMException exp) {
					if (!tokenobj.hasMoreTokens()) {
						final int errorCode = exp.getErrorCode();
						final String temp = exp.getMessage();
						throw new SyMException(errorCode, temp.trim(), null);
					}
					log.info(function + " -> stopService failed with : " + connectionIP);
					log.info(function + " -> Error : " + exp.getMessage().trim());
					result = false;
				}
				if (result) {
					break;
				}
			}
			log.info(function + " ---------------- Ends ---------------------------");
			return (result);
		}
	}

	/**
	 * * Checks the RDS status of the given computer
	 * 
	 * @param strNetBIOSName
	 *            NetBIOSName of the domain
	 * @param computerName
	 *            The ComputerName
	 * @return boolean true when the same user is reconnecting or the viewer is alive
	 *         while the service is started in DB
	 * @throws SyMException
	 */
	public boolean checkRDSStatus(final String strNetBIOSName, final String computerName,String ipAddress,final Long userID,final Long customerId,final String uniqueValue,final Integer osPlatform)
	throws SyMException {
		String function = "ServiceUtil::checkRDSStatus";
		log.info(function + "################### Checking RDS Status ########################");
		log.fine(function + " -> customerId : " + customerId);
		log.fine(function + " -> Domain : " + strNetBIOSName);
		log.info(function + " -> Computer : " + computerName);
		log.fine(function + " -> ipAddress : " + ipAddress);

		if (computerName == null) {
			log.warning("Computer Name cannot be null.");

			log.fine(function + " -> Ended!!");
			throw new SyMException(1001, new Exception(
					"Computer Name cannot be null!!"));
		} else if (strNetBIOSName == null) {
			log.warning("Domain name cannot be null");
			log.fine(function + " -> Ended!!");
			throw new SyMException(1001, new Exception(
					"DomainName cannot be null!!"));
		} else {
			
			try{
				// Looks up the managed resource ID from the name, domain, customer, unique value
				// and platform. That ID is the key for the cache lookups further down.
				Computer computerObj =  new Computer(computerName,strNetBIOSName,customerId,uniqueValue,osPlatform);
				Long resourceID = SoMComputerUtil.getInstance().getManagedCompResourceId(computerObj);
				log.fine(function + " -> resourceID " +  resourceID);
				
				boolean isWANResource = false;
				
				// Only NIO counts as a WAN resource here. The DB status is still read first, but
				// when NIO is off the method returns false before any viewer or cache check.
				if(AgentRequestHandler.getInstance().isNIOEnabled()  ){
					isWANResource = true;
				}
				
				boolean isServiceStartedInDB = false;
				// Only the values 1 and 5 from RDSUtil count as started in the DB. Any other value
				// leaves isServiceStartedInDB false.
				int servicestatus = RDSUtil.getInstance().getRDSServiceStatusFromDB(strNetBIOSName, computerName, userID);
				if (servicestatus == 1
						|| servicestatus == 5
						) {
					isServiceStartedInDB = true;
				}
				
				log.info(function + " -> Is RDSService is Started in DB : " + isServiceStartedInDB);
				
				if(!isWANResource){
					return (false);
				}
				log.fine(function + " -> isWANResource " +  isWANResource);
				// Comes from the cache, not the table. It is null when the resource has no cached
				// meeting, and the viewer check then receives that null.
				String meetingKey = getMeetingKey(resourceID);
				log.info(function + " #################### Checking Viewer Alive #####################");
				boolean isViewerAlive = DCApiFactoryProvider.getDCRemoteAccessAPI().isViewerAlive(meetingKey);
				
				// When no viewer is alive and the DB shows the service not started, the cached
				// connection ID for the key is cleared before the same-user check runs.
				if( !isViewerAlive && !isServiceStartedInDB ){
					RDSUtil.getInstance().clearConnectionIdFromCacheForMeetingKey(meetingKey);
				}
				
				boolean isSameUserConnecting = isSameUserForIsAlive(resourceID, customerId, userID);
				
				// Only two cases return true. The first is no live viewer, no started service and
				// the same user reconnecting inside the timeout. The second is a live viewer with
				// the service started in the DB. For example, a live viewer with the DB status not
				// started returns false, and so does a dead viewer whatever the DB says unless the
				// first case applies.
				if((!isViewerAlive && isSameUserConnecting && !isServiceStartedInDB)){
					
					return true;
					
				} else if(isViewerAlive && !isServiceStartedInDB){
					
					return false;
					
				} else if(!isViewerAlive && isServiceStartedInDB){
					
					return false;
					
				} else if(!isViewerAlive){
					
					return false;
					
				}

				else {
					return (true);
				}
				
			}catch (DataAccessException ex) {
				log.warning(function + " -> DataAccessException occured : " + ex);
				throw new SyMException(1001, ex);
			} catch (SyMException ex) {
				log.warning(function + " -> SyMException occured : " + ex);
				final String temp = ex.getMessage();
				throw new SyMException(ex.getErrorCode(), temp.trim(), null);
			} catch (Exception ex) {
				log.warning(function + " -> Exception occured : " + ex);
				throw new SyMException(1001, ex);
			}

			
		}
	}
	
	
	/**
	 * Delegates to the Tomcat gateway sender.
	 */
	public boolean sendMessageToViewer(final String message, final long resourceID) throws SyMException {
				
		return sendMessageToViewerInTomcatGateway(message, resourceID);
	}
	
	/**
	 * Send a message to viewer using tomcat gateway
	 * 
	 * @param message
	 * @param resourceID
	 * @return
	 * @throws SyMException
	 */
	
	private boolean sendMessageToViewerInTomcatGateway(final String message, final long resourceID) throws SyMException {
		
		String sourceMethod = "sendMessageToViewerInTomcatGateway";
		log.info(sourceMethod + " has been Called");

		boolean result = false;		
		log.info(sourceMethod + " Sending status to viewer - Message : " + message);
		// The meeting key here is read from the RCOnGoingMeetings table, not from the cache. The
		// session is looked up in GatewaySessionManager with type 1, and the message is broadcast
		// to every viewer attached to that session.
		RDSSession session = (RDSSession) GatewaySessionManager.getInstance().getSessionObject(1,getMeetingKeyFromDB(resourceID));
		session.broadcastMessageToViewers(message);
		
		return result;
	}
	
	/**Function to check whether any connection is alive in the meetings cache
	 * If exists, it checks whether the connection is alive and terminates the connection if it is not alive. 
	 *
	 * @return
	 * @throws SyMException
	 */
	public boolean checkMeetingsStatus() throws SyMException {
		
		// Used as one pass of a periodic liveness check. It returns true when the meetings hash
		// exists in the cache, even if the hash holds no entries. It returns false when the hash
		// is absent, which the log treats as the signal to stop the isAlive polling.
		String sourceMethod = "checkMeetingsStatus";
		boolean result = false;
		
		log.info(sourceMethod + " Checking Live connections cache status");
		
		try{
			Optional<Map> liveMeetingsOptMap = getRCMeetingsMapFromCache();
			if(liveMeetingsOptMap.isPresent())
			{
				log.finest(sourceMethod + " liveMeetingsMapFromCache ->" +  liveMeetingsOptMap.get().toString());
				Map<String, Object> liveMeetingsMap = liveMeetingsOptMap.get();
				for(Map.Entry<String,Object> rcMeetingEntry : liveMeetingsMap.entrySet())
				{
					// Each value is expected to be a per-resource map as written by
					// addRCMeetingToCache. A value of another type throws ClassCastException,
					// which ends the whole walk as SyMException 1001 and leaves the remaining
					// meetings unchecked.
					Map<String,Object> rcMeetingMap = (Map<String,Object>) rcMeetingEntry.getValue();
					Long resourceID = ((Long)rcMeetingMap.get("RESOURCE_ID"));
					String meetingKey = (String) rcMeetingMap.get("MEETING_KEY");
					Long loginID = (Long) rcMeetingMap.get("LOGIN_ID");
					Long time = (Long)rcMeetingMap.get("MEETING_STARTUP_TIME");
					// A start time of -1 skips the check. So does any meeting younger than 60 000
					// ms: one started 45 000 ms ago is skipped, one started 61 000 ms ago is
					// checked. A missing start time fails when unboxed and aborts the walk as
					// SyMException 1001.
					if(time!=-1L && (System.currentTimeMillis() - time) > (1 * 60 * 1000)){
						log.fine(sourceMethod + " - Checking Rds Session Status for resourceId - " + resourceID);	
						// Whether the session is terminated is decided by RDSTerminationHandler
						// from the meeting key and login ID. This method only logs the outcome.
						boolean terminated = RDSTerminationHandler.getInstance().checkAndTerminateRdsSession(meetingKey, loginID);
						if(terminated){
							log.info(sourceMethod + " - Connection terminated for Resource Id - " + resourceID);
						}
						else{
							log.fine(sourceMethod + " - Viewers still communicating gateway for Resource Id - " + resourceID);
						}
						
					}else{
						log.info(sourceMethod + " - Connection has been running for lessthan 1 minute ... Skipping isAlive Check");
					}					
				}			
				result = true;
			}
			else
			{
				log.info(sourceMethod + " - RCMeetings in cache is empty - Stopping isAlive thread");
				result = false;
			}
		}catch(Exception ex){
			log.warning(sourceMethod + " - Exception while checking Meetings Status - " + ex);
			throw new SyMException(1001, ex);
		}
		
		log.fine(sourceMethod + " ############## CheckMeetingsStatus Returning - " + result + " ##############");
		return result;
	}

	/**Function to get the meeting key for the given resourceID from cache
	 *
	 * @param resourceID
	 * @return
	 */
	private String getMeetingKey(Long resourceID) {
		String function = "ServiceUtil::getSystemID";
		log.info(function + " -> resourceID - " + resourceID);
		String meetingKey = null;
		// Returns null on a cache miss or on any exception, including a null resourceID.
		// Exceptions are only logged here, so callers cannot tell a failure from a missing
		// meeting.
		try{
			Optional<Map> liveMeetingsOptMap = getRCMeetingsForResFromCache(resourceID.toString());
			if(liveMeetingsOptMap.isPresent()){
				Map<String,Object> rcMeetingMap = liveMeetingsOptMap.get();
				log.fine(function + " -> Meetings map : " + rcMeetingMap.toString());
				meetingKey = (String) rcMeetingMap.get("MEETING_KEY");
			}
			else{
				log.fine(function + " -> No meeting cache present for "+resourceID);
			}
		}catch(Exception ex){
			log.warning(function + " -> Exception occured while getting system id: " + ex);
		}
		log.info(function + " -> Meeting Key : " + meetingKey);
		return meetingKey;
	}

	/**Function to get the meeting key for the given resourceID from database
	 *
	 * @param resourceID
	 * @return
	 */
	public static String getMeetingKeyFromDB(Long resourceID) {
		String function = "ServiceUtil::getSystemIDFromDB";
		log.log(Level.INFO, "{0} -> resourceID - {1}", new Object[]{function, resourceID});
		String meetingKey = null;
		try{
			// Reads the RCOnGoingMeetings table directly, bypassing the cache. It returns the
			// MEETING_KEY of the row matching the resource, or null when no row matches or the
			// query fails. Both kinds of failure are logged and not rethrown.
			Criteria criteria = new Criteria(new Column("RCOnGoingMeetings", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL, false);
			DataObject dobj = SyMUtil.getPersistence().get("RCOnGoingMeetings", criteria);
			if(!dobj.isEmpty()){
				Row row = dobj.getRow("RCOnGoingMeetings", criteria);
				meetingKey = (String) row.get("MEETING_KEY");
			}
		}catch(DataAccessException ex){
			log.warning(function + " -> DataAccessException occured while getting system id: " + ex);
		}catch(Exception ex){
			log.warning(function + " -> Exception occured while getting system id: " + ex);
		}
		log.info(function + " -> SystemID : " + meetingKey);
		return meetingKey;
	}
	
	/**
	 * To check RdsService is already running.
	 */
	public static boolean isRDSServiceAlreadyRunning(final String strNetBIOSName,
			final String computerName) throws SyMException {
		final String function = "ServiceUtil::isRDSServiceAlreadyRunning";
		log.info(function + " -> Check whether RDSService is running in " + computerName);
		log.fine(function + " -> Domain : " + strNetBIOSName);
		log.fine(function + " -> Computer : " + computerName);
		// Unlike start and stop, there is no null check on the arguments. A null computerName
		// reaches the StringTokenizer constructor, which throws NullPointerException outside any
		// catch here.
		final DomainInfo domainObj = new DomainInfo(strNetBIOSName);
		if (domainObj.validateDomainInfoObject()) {
			log.fine("Given domain name is valid.");
		} else {
			log.warning("Domain information cannot be found for given domain name in DB.");
		}
		final StringTokenizer tokenobj = new StringTokenizer(computerName, ",");
		final int count = tokenobj.countTokens();
		log.info(function + " -> Total no. of IPs -> " + count);
		boolean bResult = false;
		String connectionIP = "";

		// Queries each address in turn and stops at the first that reports the running status. If
		// no address does, the result stays false.
		while (tokenobj.hasMoreTokens()) {
			connectionIP = tokenobj.nextToken();
			connectionIP = connectionIP.trim();
			try {
				log.info(function + " -> Service Name : " + rcService);
				log.info(function + " -> Connection Ip : " + connectionIP);
				final int retVal = ServiceUtil.getServiceStatus(connectionIP, rcService,
						domainObj.strUserName, domainObj.strPassword,
						domainObj.strNetBIOSName);
				log.info(function + " -> RDS Service status in : " + computerName
						+ " in Domain : " + strNetBIOSName + " is : " + retVal);
				// status 4 means the service is running
				if (retVal == 4) {
					log.info(function + " -> RDS Service is already running in : "
							+ computerName + " in Domain : " + strNetBIOSName);
					log.fine(function + " -> Ended!!");
					bResult = true;
					break;
				}
				// On the last address this branch only logs the negative outcome; bResult is
				// already false at this point.
				if (!tokenobj.hasMoreTokens()) {
					log.info(function + " -> RDS Service is NOT running in : "
							+ computerName + " in Domain : " + strNetBIOSName);
					log.fine(function + " -> Ended!!");
					bResult = false;
				}
			} catch (final SyMException exp) {
				// A SyMException on an earlier address is logged and the next address is tried. On
				// the last address, code 1118 (logged as the agent being absent) yields false, and
				// any other code is rethrown with its trimmed message.
				if (!tokenobj.hasMoreTokens()) {
					final int errorCode = exp.getErrorCode();
					if (errorCode == 1118) {
						log.warning(function + " -> Agent is not in the computer : " + computerName);
						bResult = false;
					} else {
						final String temp = exp.getMessage();
						throw new SyMException(errorCode, temp.trim(), null);
					}
				}
				log.warning(function
						+ " -> Cannot get the service status from the computer : "
						+ computerName);
			} catch (final Exception ex) {
				// Non-SyMException failures follow the same pattern: logged on earlier addresses,
				// wrapped as SyMException 1001 on the last.
				if (!tokenobj.hasMoreTokens()) {
					log.warning(function + " -> Exception occured : " + ex);
					throw new SyMException(1001, ex);
				} else {
					log.warning(function
							+ " -> Exception occured while getting service status from the computer : "
							+ computerName);
				}
			}
		}
		return (bResult);
	}

	/**
	 * Check if the same user is reconnecting to the same resource within the
	 * timeout of the previous meeting start.
	 * 
	 * @param resourceID
	 *            The ResourceID of the computer
	 * @param customerID
	 *            The Customer ID of the user
	 * @param userID
	 *            The User ID
	 * @return The result which is true, When the same user is connecting.
	 * @throws SyMException
	 */
	private boolean isSameUserForIsAlive(final Long resourceID, final Long customerID,
			final Long userID) throws SyMException {

		String sourceMethod = "ServiceUtil::isSameUserForIsAlive";
		log.fine(sourceMethod + " -> resourceID : " + resourceID);
		log.fine(sourceMethod + " -> customerID : " + customerID);
		log.fine(sourceMethod + " -> userID : " + userID);

		boolean isSameUser = Boolean.FALSE;
		// A cached meeting whose MEETING_STATUS equals this value never counts as the same user
		// reconnecting, whatever its login and start time.
		int meetingStatusRDP = 8;

		try {
			Optional<Map> rcMeetingsOptMap = getRCMeetingsForResFromCache(resourceID.toString());
			if (rcMeetingsOptMap.isPresent()) {
				Map<String, Object> rcMeetingsMap = rcMeetingsOptMap.get();
				Long loginId = (Long) rcMeetingsMap.get("LOGIN_ID");
				Integer meetingStatus = (Integer) rcMeetingsMap.get("MEETING_STATUS");
				Long meetingStartTime = (Long) rcMeetingsMap.get("MEETING_STARTUP_TIME");

				// The reconnect window is 20 000 ms, widened to 30 000 ms when the customer has
				// prompting enabled. A null customerID fails when unboxed for isPromptRequired and
				// becomes SyMException 1001.
				long timeout = 20000L;
				if (isPromptRequired(customerID)) {
					timeout = 30000L;
				}
				// True when the cached meeting started within the window. With prompting off, a
				// start 15 000 ms ago passes and one 25 000 ms ago fails. With prompting on, 25
				// 000 ms passes.
				boolean isBetPrevMeetStartAndTimeout = meetingStartTime > (System.currentTimeMillis() - timeout);
				// A null userID makes equals return false. A null cached LOGIN_ID or
				// MEETING_STATUS throws NullPointerException, reported as SyMException 1001. No
				// cache entry for the resource returns false.
				if (loginId.equals(userID) && isBetPrevMeetStartAndTimeout
						&& !meetingStatus.equals(meetingStatusRDP)) {
					isSameUser = Boolean.TRUE;
					log.info(sourceMethod + " -> Same user is logging in to the resourceID : " + resourceID);
				}

			}

		} catch (Exception ex) {
			log.warning(sourceMethod + " --> Exception occured : " + ex);
			throw new SyMException(1001, ex);
		}

		log.fine(sourceMethod + " -> isSameUser : " + isSameUser);
		return isSameUser;
	}

	/**
	 * To check whether prompt is enabled.
	 */
	public static boolean isPromptRequired(long customerID) {
		// Returns true only when the RCSettings row for the customer has IS_PROMPT_ENABLED equal
		// to 1. No row, a null column value, or any query failure returns false, with the
		// exception only logged.
		String sourceMethod = "ServiceUtil::isPromptRequired";
		log.fine(sourceMethod + " -> called");
		boolean isPromptEnabled = Boolean.FALSE;
		try {
			SelectQuery query = new SelectQueryImpl(new Table("RCSettings"));
			query.addSelectColumn(new Column(null, "*"));
			Column col = new Column("RCSettings", "CUSTOMER_ID");
			Criteria crit = new Criteria(col, Long.valueOf(customerID), QueryConstants.EQUAL);
			query.setCriteria(crit);
			log.fine(sourceMethod + " -> query : " + query);

			DataObject dobj = SyMUtil.getPersistence().get(query);
			log.fine(sourceMethod + " -> DataObject : " + dobj);

			if (!dobj.isEmpty()) {
				Row row = dobj.getRow("RCSettings");
				log.fine(sourceMethod + " -> Retrieved row : " + row);
				if (row != null) {
					Integer isPromptEnabledDB = (Integer) row.get("IS_PROMPT_ENABLED");
					if (isPromptEnabledDB.intValue() == 1) {
						isPromptEnabled = Boolean.TRUE;
					}
				}
			}
		}catch (DataAccessException ex) {
			log.warning(sourceMethod + " -> DataAccessException occured in isPromptRequired : " + ex);		
		}
		catch (Exception ex) {
			log.warning(sourceMethod + " -> Exception occured in isPromptRequired : " + ex);
		}

		log.fine(sourceMethod + " -> isPromptEnabled : " + isPromptEnabled);

		return isPromptEnabled;
	}

	/**
	 * Checks whether RDSService is running
	 * 
	 * 
	 * @param strNetBIOSName
	 * @param computerName
	 * @return int
	 * @throws SyMException
	 */
	public static int getServiceStatus(final String strNetBIOSName, final String computerName)
	throws SyMException {
		// Parameters come domain first, while the native overload takes the computer first.
		// computerName is passed whole, without the comma splitting the running check does.
		final String function = "ServiceUtil::getServiceStatus";
		log.fine(function + " --> Started!!");
		log.fine(function + " --> Domain : " + strNetBIOSName);
		log.fine(function + " --> Computer : " + computerName);
		try {
			final DomainInfo domainObj = new DomainInfo(strNetBIOSName);
			if (domainObj.validateDomainInfoObject()) {
				log.fine("Given domain name is valid.");
			} else {
				log.warning("Domain information cannot be found for given domain name in DB.");
			}
			log.info(function + " -> Service Name : " + rcService);
			final int retVal = ServiceUtil.getServiceStatus(computerName, rcService,
					domainObj.strUserName, domainObj.strPassword,
					domainObj.strNetBIOSName);
			log.info(function + " -> RDS Service status in : " + computerName + " in Domain : "
					+ strNetBIOSName + " is : " + retVal);
			log.fine(function + " -> Ended!!");
			return retVal;
		} catch (final SyMException exp) {
			// The native SyMException is rebuilt with its code and a trimmed message but no cause.
			// Any other exception becomes code 1001.
			final int errorCode = exp.getErrorCode();
			final String temp = exp.getMessage();
			throw new SyMException(errorCode, temp.trim(), null);
		} catch (final Exception ex) {
			log.warning(function + " --> Exception occured : " + ex);
			throw new SyMException(1001, ex);
		}
	}

	/**
	 * This function is used to get the meeting status from the
	 * RCOnGoingMeetings table for the given resourceID.
	 * 
	 * @param resourceID
	 * @return MeetingStatus for the given resourceID
	 * @throws SyMException
	 */
	public Integer getMeetingStatusForResFromDB(Long resourceID) throws SyMException {
		// Reads MEETING_STATUS straight from RCOnGoingMeetings. Exceptions are logged and not
		// rethrown, so callers get null both when no row exists and when the query fails.
		String sourceMethod = "ServiceUtil::getMeetingStatusForResFromDB";
		log.fine(sourceMethod + " -> resourceID : " + resourceID);

		Integer meetingStatus = null;

		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("RCOnGoingMeetings"));
			Criteria crit = new Criteria(new Column("RCOnGoingMeetings",
					"RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
			selectQuery.setCriteria(crit);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

			log.fine(sourceMethod + " -> DataObject : " + dataObject);

			if (dataObject != null && !dataObject.isEmpty()) {
				Row meetingRow = dataObject.getRow("RCOnGoingMeetings");
				meetingStatus = (Integer) meetingRow.get("MEETING_STATUS");

				log.fine(sourceMethod + " -> meetingStatus in DB for ResourceId - " + resourceID + " is : " + meetingStatus);
			}

		} catch (Exception ex) {
			log.warning(sourceMethod + " -> Exception occured : " + ex);
		}

		log.info(sourceMethod + " -> Returning meetingStatus - " + meetingStatus);
		return meetingStatus;
	}

	/**
	 * This function is used to get the meetingStatus for the given resourceID
	 * from Cache
	 * 
	 * @param resourceID
	 * @return MeetingStatus for the given resourceID
	 * @throws SyMException
	 */
	public Integer getMeetingStatusForResFromCache(final Long resourceID) throws SyMException {
		// The cache counterpart of the DB read above. A miss gives null, while failures such as a
		// null resourceID or a non-Integer status are rethrown as SyMException 1001.
		String sourceMethod = "ServiceUtil::getMeetingStatusForResFromCache";
		log.fine(sourceMethod + " -> resourceID : " + resourceID);
		Integer meetingStatus = null;

		try {
			Optional<Map> rcMeetingOptMap = getRCMeetingsForResFromCache(resourceID.toString());
			if (rcMeetingOptMap.isPresent())
			{
				Map<String, Object> rcMeeting = rcMeetingOptMap.get();
				meetingStatus = (Integer) rcMeeting.get("MEETING_STATUS");
			}
		} catch (Exception ex) {
			log.warning(sourceMethod + " -> Exception occured : " + ex);
			throw new SyMException(1001, ex);
		}

		log.info(sourceMethod + " -> meetings status in cache for resourceID : " + resourceID + " is " + meetingStatus);
		return meetingStatus;
	}

	/**
	 * This function is used to update the MeetingDO in cache.
	 * 
	 * @param resourceID
	 * @param currentTime
	 * @param meetingStatus
	 */
	public void updateMeetingDOInCache(Long resourceID, Long currentTime, Integer meetingStatus) {
		// Rebuilds a resource's cache entry from the table. The inner join with Resource means a
		// meeting row without a matching Resource row yields nothing and leaves the cache as it
		// was.
		String sourceMethod = "ServiceUtil::updateMeetingDOInCache";

		try {
			SelectQuery selectQuery = new SelectQueryImpl(new Table("RCOnGoingMeetings"));
			Join resJoin = new Join("RCOnGoingMeetings", "Resource", new String[] { "RESOURCE_ID" },
					new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
			selectQuery.addJoin(resJoin);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			Criteria crit = new Criteria(new Column("RCOnGoingMeetings",
					"RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
			selectQuery.setCriteria(crit);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);

			log.fine(sourceMethod + " -> DataObject : " + dataObject);

			if (!dataObject.isEmpty()) {
				Row meetingRow = dataObject.getRow("RCOnGoingMeetings");

				if (meetingRow != null) {
					// The row becomes a fresh map. Non-null arguments replace its start time and
					// status, and null ones keep the DB values. For example, passing currentTime
					// 1700000000000 and a null status stores that time with the table's status.
					Map<String, Object> rcMeetingMap = ToolsCommonUtil.getInstance().convertRowToMap(meetingRow);

					if (currentTime != null) {
						rcMeetingMap.put("MEETING_STARTUP_TIME", currentTime);
					}
					if (meetingStatus != null) {
						rcMeetingMap.put("MEETING_STATUS", meetingStatus);
					}

					// Overwrites any earlier entry under the same resource key. That key is the
					// one the cache getters in this class read.
					addRCMeetingToCache(resourceID.toString(), rcMeetingMap);
				}
			}
		} catch (Exception ex) {
			log.warning(sourceMethod + " -> Exception occured : " + ex);
		}
	}

	/**
	 * Inner class to cache meetings
	 */
	class RemoteControlMeetings implements java.io.Serializable {
		DataObject meetingsDO = null;

		public RemoteControlMeetings(DataObject meetingsDO) {
			this.meetingsDO = meetingsDO;
		}
	}

	
	/**
	 * Returns the whole meetings hash, keyed by resource ID string with per-resource maps as
	 * values. It is empty only when the cache returns null; an existing but empty map is still
	 * present.
	 */
	public Optional<Map> getRCMeetingsMapFromCache() {
		String sourceMethod = "ServiceUtil::getRCMeetingsMapFromCache";
		Object rcMeetingsObj = ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("REMOTE_CONTROL_MEETINGS_STATUS", 2);
		if (rcMeetingsObj == null) {
			log.warning(sourceMethod + "-> RC Meeting cache empty");
			return Optional.empty();
		} else {
			Optional<Map> rcMeetings = Optional.of((Map) rcMeetingsObj);
			log.fine(sourceMethod + "-> meetingsMap : " + rcMeetings.get().toString());
			return rcMeetings;
		}
	}
	
	/**
	 * Fetches one resource's meeting map from the same hash. Callers pass the ID as a string,
	 * matching the keys addRCMeetingToCache writes.
	 */
	public Optional<Map> getRCMeetingsForResFromCache(String resourceID) {
		String sourceMethod = "ServiceUtil::getRCMeetingsFromCache";		
		Object rcMeetingsObj = ApiFactoryProvider.getCacheAccessAPI().getFromHashMap("REMOTE_CONTROL_MEETINGS_STATUS",resourceID,2);
		if (rcMeetingsObj == null) {
			log.warning(sourceMethod + "-> Cache miss for key : " + resourceID);
			return Optional.empty();
		} else {
			log.info(sourceMethod + "-> RCMeetings map" + rcMeetingsObj);
			return Optional.of((Map) rcMeetingsObj);
		}
	}

	
	/**
	 * Puts the meeting map under the resource key, replacing any existing entry. Every cache call
	 * in this class passes the same trailing argument, 2.
	 */
	private void addRCMeetingToCache(String resourceID, Map meetingDO) {
		log.fine("In addRCMeetingToCache-> meetings : " + meetingDO);
		ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap("REMOTE_CONTROL_MEETINGS_STATUS", resourceID,
				meetingDO, 2);
	}

	
	/**
	 * Removes the resource's entry without checking whether it existed. Afterwards the cache
	 * getters report a miss for that resource.
	 */
	public void deleteRCMeetingsForResFromCache(String resourceID) {
		log.fine("deleteRCMeetingForResourceFromCache -> ResID" + resourceID);
		ApiFactoryProvider.getCacheAccessAPI().removeMapKeyFromHashMap("REMOTE_CONTROL_MEETINGS_STATUS", resourceID,
				2);
		log.info("deleteRCMeetingForResourceFromCache -> removed rcOngoingMeetings cache for ResID" + resourceID);		
	}

	/**
	 * Implemented in the SyMNative library loaded in the static block. Failures arrive as
	 * SyMException, whose error code and message the callers above read and trim.
	 */
	public static native boolean startService(String computerName, String serviceName)
			throws SyMException;

	public static native boolean startService(String computerName, String serviceName,
			String userName, String password, String netBIOSName)
			throws SyMException;

	public static native boolean stopService(String computerName, String serviceName,
			String userName, String password, String netBIOSName)
			throws SyMException;

	/**
	 * Returns a numeric service status that isRDSServiceAlreadyRunning compares against its
	 * running value. The static two-argument getServiceStatus passes this result through to its
	 * caller.
	 */
	public static native int getServiceStatus(String computerName, String serviceName,
			String userName, String password, String netBIOSName)
			throws SyMException;
}
