package com.adventnet.sym.server.tools;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.adventnet.sym.server.resource.ResourceDataProvider;
import com.adventnet.sym.server.tools.liveconnect.LiveConnectUtil;
import com.adventnet.sym.webclient.chat.DCChatUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.adventnet.sym.webclient.tools.chat.ChatConnectionHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This keeps remote desktop chat state in the shared "RDS_CHAT_CACHE" map. Each key has the form
 * resourceID + DC_CONSTANT + technician user ID, and each value is an RDSChatStatus. The status
 * moves from YET_TO_START to TO_BE_START in rdsChatViewerInit, then to STARTED in
 * updateChatSessionID. It goes back to YET_TO_START on stop while the meeting is alive, or when
 * the agent's console user changes.
 */
public class RDSChatHandler
{
	private static RDSChatHandler rdsChatHandler = null;
	public static final String RDSCHAT_YET_TO_START = "Yet_to_Start";
	public static final String RDSCHAT_TO_BE_START = "To_be_Start";
	public static final String RDSCHAT_STARTED = "Started";
	/**
	 * This is the separator inside cache keys. Several methods split keys on the same literal
	 * ":DC:", so the two must stay equal.
	 */
	public static final String DC_CONSTANT = ":DC:";
	public static final Long CONSOLE_LOGON_STATUS = 1l;
	private static Logger out = Logger.getLogger("RDSLogger");

	/*
	 * Guards reads and writes of the RDS chat cache.
	 */
	final Object lockObject = new Object();

	/**
	 * This method is to get the RDSChatHandler instance.
	 * @return rdsChatHandler object.
	 */
	public static synchronized RDSChatHandler getInstance()
	{
		if( rdsChatHandler == null )
		{
			rdsChatHandler = new RDSChatHandler();
		}
		return rdsChatHandler;
		
	}

	/**
	 * This method is used to either Add or Update the RDSChatCache.
	 * @param resourceTechID is one amoong the key in the Cache
	 * @param rdsChatStatus is the entry in the Cache.
	 */
	public void addOrUpdateRDSChatCache(String resourceTechID,RDSChatStatus rdsChatStatus)
	{
		String methodName = "RDSChatHandler::addOrUpdateRDSChatCache";
		try
		{
			synchronized(lockObject){
				// The whole map is read, changed and written back while holding lockObject. Two
				// concurrent updates through this handler therefore cannot both start from the
				// same map and lose one change. An absent cache starts as an empty map.
				HashMap resourceTechRDSChatCache = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("RDS_CHAT_CACHE",2);
				if( resourceTechRDSChatCache == null )
				{
					resourceTechRDSChatCache = new HashMap();
				}
				resourceTechRDSChatCache.put(resourceTechID,rdsChatStatus);
				ApiFactoryProvider.getCacheAccessAPI().putCache("RDS_CHAT_CACHE", resourceTechRDSChatCache, 2);
				out.log(Level.INFO,"{0} -> Updated for resourceTechID - {1}",new Object[]{methodName,resourceTechID});
			}
				
		}
		catch(Exception ex)
		{
			out.log(Level.SEVERE,"{0} -> Exception occured for - {1} - {2}",new Object[]{methodName,resourceTechID,ex});
		}
	}

	/**
	 * This method is used to update the active ConsoleUserID in the already cached RDSChatCache entries.
	 * @param resourceID id of the Agent whose active logged User is being updated
	 * @param agentActiveConsoleUserID ConsoleUserID of the Active LoggedIn User.
	 */
	public void updateUserNameRDSChatCache(Long resourceID, Long agentActiveConsoleUserID)
	{
		String methodName = "RDSChatHandler::updateUserNameRDSChatCache";
		try
		{
			synchronized(lockObject){
				out.log(Level.INFO,"############### Start Update ActiveLogin AgentUserName #############");
				RDSChatStatus rdsChatStatus = null;
				HashMap resourceTechRDSChatCache = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("RDS_CHAT_CACHE",2);
				if( resourceTechRDSChatCache != null)
				{
					Set<String> resIdTechIdKeys = resourceTechRDSChatCache.keySet();
					for(String resIdTechID : resIdTechIdKeys)
					{
						rdsChatStatus = (RDSChatStatus)resourceTechRDSChatCache.get(resIdTechID);
						Long resoureIDCache = rdsChatStatus.getResourceID();
						// One resource can have an entry per technician, so every entry with this
						// resource ID gets the new console user and goes back to YET_TO_START.
						if( resoureIDCache.equals(resourceID) ) //Once Matches Pair make its Status to "Yet_to_start" and continue with Update (reason: since the AgentUser Change, so revert it to Yet_to_Start)
						{
							rdsChatStatus.setAgentActiveConsoleUserID(agentActiveConsoleUserID);
							rdsChatStatus.setRDSChatStatus(RDSChatHandler.RDSCHAT_YET_TO_START);
							out.log(Level.INFO,"{0} ->Update UserID for resIdTechID - {1} AgentUserID - {2}",new Object[]{methodName,resIdTechID,agentActiveConsoleUserID});
							// Java monitors are reentrant, so this nested call can take lockObject
							// again while this thread already holds it. It only replaces the value
							// of an existing key, which is not a structural change to the map
							// being iterated.
							addOrUpdateRDSChatCache(resIdTechID, rdsChatStatus);
						}
					}
				}
				out.log(Level.INFO,"############### Ends Update ActiveLogin AgentUserName #############");
			}
		}
		catch(Exception ex)
		{
			out.log(Level.SEVERE,"{0} Exception occured for UserID - {1} - {2}",new Object[]{methodName,agentActiveConsoleUserID,ex});
		}
	}


	/**
	 * This method is to construct the RDSChatStatus instance, using the resourceTechId and rdsChatStatusHash.
	 * If RDSChatStatus instance for the resourceTechID is exists, update the required parameter of the passed
	 * rdsChatStatusHash.
	 * If not exist, then fresh RDSChatStatus object by setting all the parameter with corresponding rdsChatStatusHash
	 * entry parameters.
	 * @param resourceTechID the Key for the cache entry.
	 * @param rdsChatStatusHash have the details of the updated parameters which has to be set in the RDSChatStatus
	 * @return rdsChatStatus object with updated parameters.
	 */
	public RDSChatStatus getRDSChatInstance(String resourceTechID, HashMap rdsChatStatusHash)
	{
		// The entry is changed in place when it exists. Callers store the result with
		// addOrUpdateRDSChatCache.
		RDSChatStatus rdsChatStatus = null;
		rdsChatStatus = getInstance().getRDSChatStatusFromCache(resourceTechID);
		
		if( rdsChatStatus == null )
		{
			rdsChatStatus = new RDSChatStatus();
		}
		
		// Only keys whose value is non-null overwrite a field; a null value leaves the cached or
		// default value in place. Each value is cast, so RESOURCE_ID and ACTIVE_CONSOLE_USERID
		// must be Long and the rest String, or a ClassCastException reaches the caller. The key
		// "CHAT_SESSSIONID" must be spelt exactly as the writers in this class spell it.
		if( rdsChatStatusHash.get("RESOURCE_ID") != null )
		{
			Long resourceID = (Long)rdsChatStatusHash.get("RESOURCE_ID");
			rdsChatStatus.setResourceID(resourceID);
		}
		
		if( rdsChatStatusHash.get("ACTIVE_CONSOLE_USERID") != null )
		{
			Long activeConsoleUserId = (Long)rdsChatStatusHash.get("ACTIVE_CONSOLE_USERID");
			rdsChatStatus.setAgentActiveConsoleUserID(activeConsoleUserId);
		}

		if( rdsChatStatusHash.get("CHAT_SESSSIONID") != null )
		{
			String chatSessionId = (String)rdsChatStatusHash.get("CHAT_SESSSIONID");
			rdsChatStatus.setChatSessionID(chatSessionId);
		}

		if( rdsChatStatusHash.get("RESOURCE_TECHID") != null )
		{
			String resourceTechIdVal = (String)rdsChatStatusHash.get("RESOURCE_TECHID");
			rdsChatStatus.setResourceIdLoginId(resourceTechIdVal);
		}

		if( rdsChatStatusHash.get("CHAT_STATUS") != null)
		{
			String rdsChatStatusVal = (String)rdsChatStatusHash.get("CHAT_STATUS");
			rdsChatStatus.setRDSChatStatus(rdsChatStatusVal);
		}

		if( rdsChatStatusHash.get("REQUEST_SESID") != null )
		{
			String reqSessionID = (String)rdsChatStatusHash.get("REQUEST_SESID");
			rdsChatStatus.setTechSessionID(reqSessionID);
		}
		return rdsChatStatus;
	}
	
	/**
	 * This method is used to delete all the RDSChatCache entries belonging to the given resource.
	 * @param resourceID resource whose entries are removed from the cache.
	 */ 	
	public void deleteRDSChatCache(Long resourceID)
	{
		String methodName="RDSChatHandler::deleteRDSChatCache";
		synchronized(lockObject){
		RDSChatStatus rdsChatStatus = null;
		HashMap resourceTechRDSChatCache = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("RDS_CHAT_CACHE",2);
		if( resourceTechRDSChatCache != null)
		{
			// Removal goes through the iterator so the map can shrink during the loop without a
			// ConcurrentModificationException. Entries of every technician for the resource are
			// removed.
			Iterator<Map.Entry<String, String>> iterator = resourceTechRDSChatCache.entrySet().iterator();
			while (iterator.hasNext()) 
			{
				Map.Entry<String, String> entry = iterator.next();
				String resourceTechID = entry.getKey();
				rdsChatStatus = (RDSChatStatus)resourceTechRDSChatCache.get(resourceTechID);
				Long resourceIdFromCache = rdsChatStatus.getResourceID();
				if( resourceIdFromCache.equals(resourceID) )
				{
					iterator.remove();
					out.log(Level.INFO,"{0} -> Removed Cache Entry for resourceTechID - {1}",new Object[]{methodName,resourceTechID});
				}
			}
		}
		ApiFactoryProvider.getCacheAccessAPI().putCache("RDS_CHAT_CACHE", resourceTechRDSChatCache, 2);
		}
	}

	/**
	 * This method is used to get the RDSChatStatus instance for the key resourceTechId.
	 * @param resourceTechID id of the corresponding RDSChatCache entry.
	 * @return rdsChatStatus which has Status of the Cache enty. 
	 */
	public RDSChatStatus getRDSChatStatusFromCache(String resourceTechID)
	{
		RDSChatStatus rdsChatStatus = null;
		synchronized(lockObject)
		{
			HashMap resourceTechRDSChatCache = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("RDS_CHAT_CACHE",2);
			if( resourceTechRDSChatCache != null ) 
			{
				rdsChatStatus = (RDSChatStatus)resourceTechRDSChatCache.get(resourceTechID);
			}
		}
		return rdsChatStatus;
	}

	/**
	 * This method is used to create a Hash of three entries, RDSCHAT_YET_TO_START, RDSCHAT_TO_BE_START, RDSCHAT_STARTED,
	 * and all the required corresponding RDSChatStatus entries will be added in the corresponding hashes.
	 * @return rdsChatHashFull with entries added in the corresponding Hashes with hasKeys
	 * 			RDSCHAT_YET_TO_START, RDSCHAT_TO_BE_START and RDSCHAT_STARTED.
	 */
	public HashMap getRDSChatStatusForThread()
	{
		RDSChatStatus rdsChatStatus = null;
		HashMap rdsChatHashFull = new HashMap();
		synchronized(lockObject)
		{
			HashMap startedHash = new HashMap();
			HashMap tobeStartHash = new HashMap();
			HashMap yetToStartHash = new HashMap();
			HashMap resourceTechRDSChatCache = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("RDS_CHAT_CACHE",2);
			// When there is no cache the returned map is empty and has none of the three status
			// keys, so callers must allow a missing key. Entries whose status is none of the three
			// constants are left out.
			if( resourceTechRDSChatCache != null )
			{
				Set<String> resIdTechIdKeys = resourceTechRDSChatCache.keySet();
				for(String resIdTechID : resIdTechIdKeys)
				{
					rdsChatStatus = (RDSChatStatus)resourceTechRDSChatCache.get(resIdTechID);
					String chatStatus = rdsChatStatus.getRDSChatStatus();
					if( chatStatus.equals(RDSChatHandler.RDSCHAT_STARTED) )
					{
						startedHash.put(resIdTechID,rdsChatStatus);
					}
					else if( chatStatus.equals(RDSChatHandler.RDSCHAT_TO_BE_START) )
					{
						tobeStartHash.put(resIdTechID,rdsChatStatus);
					}
					else if(chatStatus.equals(RDSChatHandler.RDSCHAT_YET_TO_START) )
					{
						yetToStartHash.put(resIdTechID,rdsChatStatus);
					}
				}
				rdsChatHashFull.put(RDSChatHandler.RDSCHAT_STARTED,startedHash );
				rdsChatHashFull.put(RDSChatHandler.RDSCHAT_TO_BE_START,tobeStartHash);
				rdsChatHashFull.put(RDSChatHandler.RDSCHAT_YET_TO_START,yetToStartHash);
			}	
		}
		return rdsChatHashFull;
	}

	/**
	 * This method is used to Initialize the RDSChatStatus for the associated resourceTechId entry.
	 * A cached entry in YET_TO_START with an active console user is moved to TO_BE_START.
	 * @param viewerArguments is a List which contains following
	 * 								ResourceID,
	 * 								ViewerTechName
	 */	
	public void rdsChatViewerInit(List<String> viewerArguments)
	{
		String methodName = "RDSChatHandler::rdsChatViewerInit";
		try
		{
			out.log(Level.INFO," ################ Started ChatViewer Init ##############");
			String resourceId = viewerArguments.get(0);
			String techName = viewerArguments.get(1);
			out.log(Level.FINE,"Viewer Arguments - {0}",viewerArguments);
			Long techId = DCChatUtil.getInstance().getLoginUserIdFromDB(techName);
			// The key must be built the same way as in chatStartUpHandler, e.g. resource "1201"
			// and tech 5 give "1201:DC:5". If the DB lookup returns null, String.valueOf yields
			// "1201:DC:null", which matches no entry, so nothing changes.
			String resIdtechId = resourceId+DC_CONSTANT+String.valueOf(techId);
			RDSChatStatus rdsChatStatus = getInstance().getRDSChatStatusFromCache(resIdtechId);
			if( rdsChatStatus != null )
			{
				String cacheChatStatus = rdsChatStatus.getRDSChatStatus();
				Long cacheAgentActiveUserID = rdsChatStatus.getAgentActiveConsoleUserID();
				// Only an entry in YET_TO_START that already knows the agent's console user
				// advances to TO_BE_START. Entries in any other status, or without a console user,
				// are left as they are.
				if( cacheChatStatus.equals(RDSCHAT_YET_TO_START) )
				{
					if( cacheAgentActiveUserID != null )
					{
						rdsChatStatus.setRDSChatStatus(RDSChatHandler.RDSCHAT_TO_BE_START);
						getInstance().addOrUpdateRDSChatCache(resIdtechId, rdsChatStatus);
						out.log(Level.INFO,"{0} -> TO_BE_START updated for ResourceTechId - {1}",new Object[]{methodName,resIdtechId});
					}
					else
					{
						out.log(Level.INFO,"{0} -> No ActiveLoggedIn User in Agent resourceId - {1}",new Object[]{methodName,resourceId});
						out.log(Level.INFO,"{0} -> Thus Cannot Change the Chat Status - {1}",new Object[]{methodName,resourceId});
					}
				}
				else
				{
					out.log(Level.INFO,"{0} -> Already Chat Status - {1} for - {2}",new Object[]{methodName,cacheChatStatus,resIdtechId});
				}
			}
			out.log(Level.INFO,"################ Ended ChatViewer Init ##############");
		}
		catch(Exception ex)
		{
			out.log(Level.SEVERE,"{0} Exception occured for - {1} - {2}",new Object[]{methodName,viewerArguments.toString(),ex});
		}
	}
	
	/**
	 * This method is to handle the proper Stop of the ChatViewer Connection. If the meeting is still alive the
	 * current resourceTech chat entry is reset to YET_TO_START, otherwise all entries of the resource are removed.
	 * @param resourceTechId which is among key of the RDSChatCache hashMap
	 */
	public void rdsChatViewerStop(String resourceTechId)
	{
		String methodName = "RDSChatHandler::rdsChatViewerStop";
		try
		{
			out.log(Level.INFO,"################ Started ChatViewer Stop ##############");
			Integer meetingStatus=null;
			// The key is split on the literal ":DC:", which must stay equal to DC_CONSTANT. Index
			// 0 is the resource ID. A key without the separator or with a non-numeric part throws,
			// the exception is logged below, and the cache is left unchanged.
			String resourceTechArgs[] = resourceTechId.split(":DC:");
			Long resourceID = Long.parseLong(resourceTechArgs[0]);
			meetingStatus = ServiceUtil.getInstance().getMeetingStatusForResFromCache(resourceID);
			// Only meeting status 1 keeps the entry, reset to YET_TO_START with the placeholder
			// session "--". Any other value, or no status in the cache, removes the entries of
			// every technician on this resource, not just this key.
			if( meetingStatus != null && meetingStatus == 1 )
			{
				RDSChatStatus rdsChatStatus = getRDSChatStatusFromCache(resourceTechId);
				rdsChatStatus.setRDSChatStatus(RDSCHAT_YET_TO_START);
				rdsChatStatus.setChatSessionID("--");
				out.log(Level.INFO,"{0} -> Meeting alive for - {1}. Update ChatCache - {2}",new Object[]{methodName,resourceID,resourceTechId});
				addOrUpdateRDSChatCache(resourceTechId, rdsChatStatus);	
			}
			else
			{
				deleteRDSChatCache(resourceID);
				out.log(Level.INFO,"{0} -> Deleted Cache for resourceID - {1}",new Object[]{methodName,resourceID});
			}
			out.log(Level.INFO,"################ Ended ChatViewer Stop  ##############");
		}
		catch(Exception ex)
		{
			out.log(Level.SEVERE,"{0} Exception in Stop Handling for resourceTechId - {1} - {2}",new Object[]{methodName,resourceTechId,ex});
		}
	}
	
	/**
	 * This method is to get the ActiveConsoleUserID for the Agent logged into. This will be keep on getting updated
	 * when there are any change in ActiveConsoleUser logged into Agent.
	 * @param resourceID for which the Active logged user has to be find out
	 * @return activeConsoleUserId which is the active consoleUser logged into Agent resourceID.
	 */
	public Long getActiveConsoleUserId(Long resourceID)
	{
		synchronized(lockObject)
		{
			RDSChatStatus rdsChatStatus = null;
			Long activeConsoleUserId = null;
			HashMap resourceTechRDSChatCache = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("RDS_CHAT_CACHE",2);
			if( resourceTechRDSChatCache != null)
			{
				Set<String> resIdTechIdKeys = resourceTechRDSChatCache.keySet();
				for(String resIdTechID : resIdTechIdKeys)
				{
					rdsChatStatus = (RDSChatStatus)resourceTechRDSChatCache.get(resIdTechID);
					Long resoureIDCache = rdsChatStatus.getResourceID();
					// Every matching entry overwrites the result, so the value from whichever
					// entry HashMap iteration reaches last is returned. The result is null when
					// the resource has no entry.
					if( resoureIDCache.equals(resourceID) )
					{
						activeConsoleUserId = rdsChatStatus.getAgentActiveConsoleUserID();
					}
				}
			}
			return activeConsoleUserId;	
		}
	}
	
	/**
	 * This method is to check whether the Tech has already initiated the RDSView windows. 
	 * @param techID which is tech who has launched the RDSView/RDSSession.
	 * @param reqSessionID is RequestSessionID which is registered in the RDSChatCache
	 * @return isAlreadyRDSInitTech true/false to specify whether the Tech has already initiated the RDSView
	 */
	public boolean isTechAlreadyInitRDSChat(Long techID, String reqSessionID)
	{
		String sourceMethod = "RDSChatHandler::isTechAlreadyInitRDSChat";
		boolean isAlreadyRDSInitTech = false;
		try
		{
			HashMap resourceTechRDSChatCache = (HashMap)ApiFactoryProvider.getCacheAccessAPI().getCache("RDS_CHAT_CACHE",2);
			if( resourceTechRDSChatCache != null )
			{
				Set<String> resIdTechIdKeys = resourceTechRDSChatCache.keySet();
				for(String resIdTechID : resIdTechIdKeys)
				{
					// The tech ID is the part after ":DC:". The result is true if any entry of
					// this tech, on any resource, holds the same request session ID. A null
					// reqSessionID or a malformed key throws; the exception is logged and false is
					// returned.
					String cacheTechID[] = resIdTechID.split(":DC:");
					Long techIDVal = Long.parseLong(cacheTechID[1]);
					if( techIDVal.equals(techID) )
					{
						RDSChatStatus rdsChatStatus = (RDSChatStatus)resourceTechRDSChatCache.get(resIdTechID);
						String sessionID = rdsChatStatus.getTechSessionID();
						if( reqSessionID.equals(sessionID) )
						{
							isAlreadyRDSInitTech = true;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			out.log(Level.SEVERE,"{0} Exception in getting isTechAlreadyInitRDSChat - {1}",new Object[]{sourceMethod,ex});
		}
		return isAlreadyRDSInitTech;
	}
	
	/**
	 * This method is to handle update RDSChatCache with default start up values, YET_TO_START.
	 * @param resourceId will be Endpoint ResourceID 
	 * @param techSessionId request session ID initiated by tech
	 */
	public void chatStartUpHandler(Long resourceId,String techSessionId)
	{
		String sourceMethod = "RDSUtil::chatStartUpHandler";
		try
		{
			out.log(Level.INFO,"########### Starts RDSChatStartUp Handler ##########");
			Long userID = SyMUtil.getInstance().getLoggedInUserID();     
			String resourceTechId = String.valueOf(resourceId)+DC_CONSTANT+String.valueOf(userID);
			RDSChatStatus rdsChatStatusFromCache = getRDSChatStatusFromCache(resourceTechId);
			if( rdsChatStatusFromCache == null )
			{
				HashMap rdsChatStatusHash = new HashMap();
				rdsChatStatusHash.put("RESOURCE_ID",resourceId);
				rdsChatStatusHash.put("CHAT_SESSSIONID","--");
				rdsChatStatusHash.put("RESOURCE_TECHID",resourceTechId);
				rdsChatStatusHash.put("REQUEST_SESID",techSessionId);
				rdsChatStatusHash.put("CHAT_STATUS",RDSCHAT_YET_TO_START);
				// This runs before the new entry exists, so it can only find the console user from
				// another technician's entry for the same resource. If there is none it is null,
				// the field stays unset, and rdsChatViewerInit will keep this entry in
				// YET_TO_START.
				Long activeConsoleUserId = getActiveConsoleUserId(resourceId); //Get the activeConsoleUserId before proceeding with the RDSHandler
				rdsChatStatusHash.put("ACTIVE_CONSOLE_USERID",activeConsoleUserId);
				RDSChatStatus rdsChatStatus = getRDSChatInstance(resourceTechId,rdsChatStatusHash);
				addOrUpdateRDSChatCache(resourceTechId,rdsChatStatus);
			}
			else
			{
				// An existing entry only has its status reset. Its request session ID and console
				// user stay as they were.
				rdsChatStatusFromCache.setRDSChatStatus(RDSCHAT_YET_TO_START);
				addOrUpdateRDSChatCache(resourceTechId,rdsChatStatusFromCache);
			}
			out.log(Level.INFO,"########### Ended RDSChatStartUp Handler ##########");
		}
		catch(Exception ex)
		{
			out.log(Level.SEVERE,"{0} -> Exception occured while setting Cache - {1}",new Object[]{sourceMethod,ex});
		}
	}

	/**
	 * This method is to update the current chat session ID for corresponding technician and mark the chat as STARTED.
	 * @param resourceTechId key of the RDSChatCache entry
	 * @param sessionID chat session ID to be stored
	 */
	public void updateChatSessionID(String resourceTechId,String sessionID)
	{
		String methodName = "RDSChatHandler::updateChatSessionID";
		try
		{
			HashMap rdsChatHash = new HashMap();
			rdsChatHash.put("CHAT_SESSSIONID",sessionID);
			rdsChatHash.put("RESOURCE_ID",Long.parseLong(resourceTechId.split(":DC:")[0]));
			// If no entry exists for this key yet, getRDSChatInstance creates one holding the
			// resource ID from the key, the chat session ID and STARTED.
			rdsChatHash.put("CHAT_STATUS",RDSCHAT_STARTED);
			RDSChatStatus rdsChatStatus = getRDSChatInstance(resourceTechId,rdsChatHash);
			addOrUpdateRDSChatCache(resourceTechId,rdsChatStatus);
		}
		catch(Exception ex)
		{
			out.log(Level.SEVERE,"{0} -> Exception occured while updateChatSessionID - {1}",new Object[]{methodName,ex});
		}
	}
	
	/**
	 * This method is to set the chatProps for the Chat Session to be initialized.
	 * Sets userName of the tech, chatInitiatedFromRDS and resourceTechIDParam.
	 * @param chatInitiatedFrom reason which to identify whether some session has to be initiated from RDS
	 * @param resourceTechId contains Endpoint and Tech details.
	 * @param chatProps have the map prepared for chat to be initialized.
	 * @return chatProps
	 */
	public Properties setChatPropsForRDSChat(String chatInitiatedFrom ,String resourceTechId,Properties chatProps)
	{
		String methodName = "RDSChatHandler::setChatPropsForRDSChat";
		try
		{
			String resArguments[] = resourceTechId.split(":DC:");
			// The user name comes from the tech ID after ":DC:". If parsing or the lookup fails,
			// the exception is logged and chatProps is returned without the three entries.
			String userName = SYMClientUtil.getUserNameforUserID(new Long(resArguments[1]));
			chatProps.put("userName",userName);			
			chatProps.put("chatInitiatedFromRDS",chatInitiatedFrom);
			chatProps.put("resourceTechIDParam",resourceTechId);
		}
		catch(Exception ex)
		{
			out.log(Level.SEVERE,"{0} -> Exception occured while setting chatProps - {1}",new Object[]{methodName,ex});
		}
		return chatProps;
	}

	/**
	 * This method is to set isAlreadyConnectTech inside the validateServiceProps, telling whether the tech
	 * has already initiated an RDS session with the same session ID.
	 * @param validateServiceProps the Properties to be updated
	 * @param userID user ID of the tech
	 * @param techSessionId request session ID of the tech
	 * @return validateServiceProps is the Properties Hash
	 */
	public Properties setRDSPropsForRDSChat(Properties validateServiceProps, Long userID, String techSessionId)
	{
		boolean isAlreadyConnectedTech = isTechAlreadyInitRDSChat(userID, techSessionId); //Check whether the Tech has already initialized the Session
		// Properties holds the flag as the String "true" or "false". The Map overload below stores
		// a Boolean.
		validateServiceProps.put("isAlreadyConnectTech",String.valueOf(isAlreadyConnectedTech));
		return validateServiceProps;
	}

	/**
	 * This method is to set isAlreadyConnectTech inside the rdsConnectionInfoMap, telling whether the tech
	 * has already initiated an RDS session with the same session ID.
	 * @param rdsConnectionInfoMap the map to be updated
	 * @param userID user ID of the tech
	 * @param techSessionId request session ID of the tech
	 * @return rdsConnectionInfoMap
	 */
	public Map<String, Object> setRDSPropsForRDSChat(Map<String, Object> rdsConnectionInfoMap, Long userID, String techSessionId) {
		boolean isAlreadyConnectedTech = isTechAlreadyInitRDSChat(userID, techSessionId); //Check whether the Tech has already initialized the Session
		rdsConnectionInfoMap.put("isAlreadyConnectTech", isAlreadyConnectedTech);
		return rdsConnectionInfoMap;
	}
	
	/**
	 * This method is to get prepare JSONArray for the resources with status - TO_BE_START
	 * @param toBeStartHash is the HashMap which have the TO_BE_START Status ResourceId and its corresponding RDSChatStatus entry from cache
	 * @param currentTechName name of the current tech
	 * @param currentSessionID session ID of the current tech
	 * @return jsonArray with one entry per TO_BE_START resource.
	 */
	public JSONArray getJSONForToBeStartHash(HashMap toBeStartHash, String currentTechName,String currentSessionID)
	{
		String sourceMethod = "RDSChatHandler::getJSONForToBeStartHash";
		JSONArray jsonArray = new JSONArray();
		boolean flagSet=false;
		try
		{
			out.log(Level.INFO,"############## Start Get JSONArray for TO_BE_START #############");
			boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
			Set<String> tobeStartSet = toBeStartHash.keySet();
			for(String resourceTechIdKey : tobeStartSet)
			{
				RDSChatStatus rdsChatStatus = (RDSChatStatus)toBeStartHash.get(resourceTechIdKey);
				
				if( rdsChatStatus != null )
				{
					boolean isSameTechSession = false;
					String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
					// This lifts the customer filter for this thread only when the setup is MSP
					// and the flag is currently "false". flagSet records that this method changed
					// it, so the finally block restores "false" only then, and a "true" set by a
					// caller is kept. The flag is set inside the loop but restored once, after the
					// loop.
					if((isMSP) && (skipCustomerFilter!=null) && (skipCustomerFilter.equals("false")))
					{
					    CustomerInfoThreadLocal.setSkipCustomerFilter("true");
					    flagSet=true;
					}
					String chatStatusFromCache = rdsChatStatus.getRDSChatStatus();
					Long resourceId = rdsChatStatus.getResourceID();
					String sessionIDFromCache = rdsChatStatus.getTechSessionID(); 
					String domainName = LiveConnectUtil.getInstance().getDomainNameFromResourceID(resourceId);
					String compName = ResourceDataProvider.getResourceName(resourceId);
					String arguments[] = resourceTechIdKey.split(":DC:");
					String techNameForResource = SYMClientUtil.getUserNameforUserID(Long.parseLong(arguments[1]));
					// IS_SAME_TECH is "true" only when both the tech name and the request session
					// ID match the caller's.
					if( currentTechName.equals(techNameForResource) && sessionIDFromCache.equals(currentSessionID) )
					{
						isSameTechSession = true;
					}
					out.log(Level.INFO,"{0} -> Cache Session ID - {1}",new Object[]{sourceMethod,sessionIDFromCache});
					out.log(Level.INFO,"{0} -> Current Session ID - {1}",new Object[]{sourceMethod,currentSessionID});
					String agentActiveUserName = null;
					Long agentActiveUserId = rdsChatStatus.getAgentActiveConsoleUserID();
					if( agentActiveUserId != null )
					{
						agentActiveUserName = DCChatUtil.getInstance().getUserNameForResId(agentActiveUserId);
					}
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("RESOURCE_ID",resourceId);
					// Only the domain name is HTML-encoded before it goes into the JSON.
					jsonObj.put("DOMAIN_NAME",DMIAMEncoder.encodeHTML(domainName));
					jsonObj.put("COMPUTER_NAME",compName);
					jsonObj.put("CHAT_STATUS",chatStatusFromCache);
					jsonObj.put("RESOURCE_TECHID",resourceTechIdKey);
					jsonObj.put("ACTIVE_AGENT_USERNAME",agentActiveUserName);
					jsonObj.put("ACTIVE_AGENT_USERID",agentActiveUserId);
					jsonObj.put("IS_SAME_TECH",String.valueOf(isSameTechSession));
					jsonArray.put(jsonObj);
					out.log(Level.INFO,"{0} -> Chat Computers with TO_BE_START status - {1}",new Object[]{sourceMethod,jsonArray.toString()});
				}
			}
			out.log(Level.INFO,"############## Ended JSONArray for TO_BE_START #############");	
		}
		catch(Exception ex)
		{
			out.log(Level.SEVERE,"{0} -> Exception in creating JSON for TO_BE_START status - {1}",new Object[]{sourceMethod,ex});
		}
		finally
		{
			if(flagSet)
			{
				CustomerInfoThreadLocal.setSkipCustomerFilter("false");
			}
		}
		return jsonArray;
	}
	
	/**
	 * Handling the InitChat with in the SkipCustomerFilter
	 * @param nsrequestDO request data for the chat
	 * @param isMSP whether the setup is MSP; then the customer ID is added to chatProps
	 * @param chatProps chat properties holding the resourceID
	 * @return response of the chat initiation
	 */
	public boolean initChatBySkipCustFilt(DataObject nsrequestDO,Boolean isMSP,Properties chatProps)
	{
		boolean flagSet=false;
		boolean nioresponse = false;
		String methodName="RDSChathandler::initChatBySkipCustFilt";
		try
		{
			// A missing or non-numeric "resourceID" throws, the exception is logged, and false is
			// returned without starting a chat.
			Long resourceID = Long.parseLong(chatProps.get("resourceID").toString());
			String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
			// A customer ID is added only for MSP, under the key "customerId". The Map overload
			// uses "customerID", so readers must use the key of the overload they receive. The
			// filter flag is restored after initiateChat only if this method changed it.
			if(isMSP)
			{
				    if((skipCustomerFilter!=null) && (skipCustomerFilter.equals("false")) )
				    {
				        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
				        flagSet=true;
				    }
					Long customerId=CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
					chatProps.put("customerId",customerId.toString());
			}
			nioresponse=ChatConnectionHandler.getInstance().initiateChat(resourceID, nsrequestDO);
		}
		catch(Exception e)
		{
			out.log(Level.SEVERE,"{0} -> Exception occured in initChatBySkipCustFilt - {1}",new Object[]{methodName,e});
		}
		finally
		{
			if(flagSet)
			{
				CustomerInfoThreadLocal.setSkipCustomerFilter("false");
			}
		}
		return nioresponse;
	}
	
	/**
	 * Handling the InitChat with in the SkipCustomerFilter
	 * @param nsrequestDO request data for the chat
	 * @param isMSP whether the setup is MSP; then the customer ID is added to chatInfoMap
	 * @param chatInfoMap chat details holding the resourceID
	 * @return response of the chat initiation
	 */
	public boolean initChatBySkipCustFilt(DataObject nsrequestDO, Boolean isMSP, Map<String, Object> chatInfoMap) {
		boolean flagSet = false;
		boolean nioresponse = false;
		String methodName = "RDSChathandler::initChatBySkipCustFilt";
		try {
			Long resourceID = Long.parseLong(chatInfoMap.get("resourceID").toString());
			String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
			if (isMSP) {
				if ((skipCustomerFilter != null) && (skipCustomerFilter.equals("false"))) {
					CustomerInfoThreadLocal.setSkipCustomerFilter("true");
					flagSet = true;
				}
				Long customerId = CustomerInfoUtil.getInstance().getCustomerIDForResID(resourceID);
				chatInfoMap.put("customerID", customerId.toString());
			}
			nioresponse = ChatConnectionHandler.getInstance().initiateChat(resourceID, nsrequestDO);
		} catch (Exception e) {
			out.log(Level.SEVERE, "{0} -> Exception occured in initChatBySkipCustFilt - {1}",
					new Object[] { methodName, e });
		} finally {
			if (flagSet) {
				CustomerInfoThreadLocal.setSkipCustomerFilter("false");
			}
		}
		return nioresponse;
	}
}
