/*
 * Builds the header banner message map for a user. Users with the SOM_Admin or CA_Admin role get a
 * single alert about old agent binaries, and a per-user flag stops it from appearing again. If
 * that alert is not produced, they may get a DS-auth notice instead. That notice is limited
 * through two per-user parameters, the last shown instant and a shown count; showBannerForDSAuth
 * reads both, and setNextScheduledTime writes them after each showing. Users without either role
 * get an empty map.
 */
package com.me.dcop.headerbanner.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.admin.SoMUtil;
import com.adventnet.sym.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.ems.onpremise.server.HeaderBanner.factory.HeaderBannerServiceAPI;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HeaderBannerServiceImpl implements HeaderBannerServiceAPI {

	public static Logger logger = Logger
			.getLogger(HeaderBannerServiceImpl.class.getName());

	@Override
	public Map<String, Object> getProductSpecificHeaderBannerDetail(User user)
			throws Exception {
		Map<String, Object> messageDetails = new HashMap<>();
		try {
			if(user.isUserInRole("SOM_Admin")||user.isUserInRole("CA_Admin")){
				String isOldAgentBinariesUsedStr= SoMUtil.getSoMParameter("isOldAgentBinariesUsed");
				// Examples: "true" gives true; "false", "yes", null, empty and "EncryptionChanged"
				// all give false.
				Boolean isOldAgentBinariesUsed = isOldAgentBinariesUsedStr != null && !isOldAgentBinariesUsedStr.isEmpty() && !isOldAgentBinariesUsedStr.equalsIgnoreCase("EncryptionChanged") ? Boolean.parseBoolean(isOldAgentBinariesUsedStr) : Boolean.FALSE;
				String isAlertDisplayedStr= SyMUtil.getUserParameter(user.getUserID(), "ALERT_STS");
				Boolean isAlertDisplayed = isAlertDisplayedStr != null && !isAlertDisplayedStr.isEmpty() ? Boolean.valueOf(isAlertDisplayedStr) : Boolean.FALSE;
				if (isOldAgentBinariesUsed && !isAlertDisplayed) {
					String message = I18N.getMsg("Agent files downloaded from Endpoint Central version(s) below 11.2.2310.1 cannot be used to onboard devices. Download the latest agent files to onboard devices.");
					messageDetails.put("isAlertMsgRequired",true);
					messageDetails.put("alertMsgContent", message);
					messageDetails.put("isMaintenanceMessage",true);
					messageDetails.put("showCloseOption", true);
					// Setting ALERT_STS to true means the check above is false on every later
					// call, so each admin sees this alert once.
					SyMUtil.updateUserParameter(user.getUserID(), "ALERT_STS", String.valueOf(Boolean.TRUE));
				}
				// The DS-auth notice is only considered when no old-agent alert was built during
				// this call.
				if(messageDetails == null || messageDetails.isEmpty()){
					if(showBannerForDSAuth()){
						messageDetails = getDsAuthEnabledMessage();
						// Runs whenever the timing allows a banner, even if DS auth is off and the
						// map above is empty, so the shown count still advances.
						setNextScheduledTime();
					}
				}
			}
			return messageDetails;
		} catch (Exception exception) {
			logger.log(Level.SEVERE,"Exception in dc core getAgentDownloadDetails: ",exception);
			// The same exception is rethrown after logging; this also covers the RuntimeException
			// that getDsAuthEnabledMessage throws when build versions cannot be read.
			throw exception;
		}
	}

	public static Map<String,Object> getDsAuthEnabledMessage(){
		// DS auth counts as on if either the URL property (default "false") or the ENABLE_DS_AUTH
		// SoM parameter parses as true; Boolean.valueOf gives false for null.
		Boolean dsAuthEnabled=Boolean.valueOf(ProductUrlLoader.getInstance().getValue("ds.auth.enable", Boolean.FALSE.toString())) || Boolean.valueOf(SoMUtil.getSoMParameter("ENABLE_DS_AUTH"));
		Map<String,Object> messageDetails = new HashMap<>();
		if(dsAuthEnabled){
			Map<String,Object> buildVersions;
			try {
				buildVersions = ApiFactoryProvider.getBuildVersionAPI().getBuildVersionDetails();
				buildVersions.get("productversion");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			String message = I18N.getMsg("dc.common.old_agent_binaries.message",buildVersions.get("productVersion"));
			messageDetails.put("isAlertMsgRequired",true);
			messageDetails.put("alertMsgContent", message);
			messageDetails.put("isMaintenanceMessage",false);
			messageDetails.put("showCloseOption", true);
			logger.info("DSAuthEnabled for users: "+ message);
		}
		return messageDetails;
	}

	@Override
	public boolean isHeaderBannerApplicable(){
		return !SyMUtil.isOEMMigratedBuild();
	}
	/**
	 * Uses the user id from the auth utility, not the User passed to the caller. Returns true when
	 * no time is stored, or when more than a day has passed and the count is not yet "3": with a
	 * stored instant T, a check at T+25h passes and one at T+23h does not. An unparseable time or
	 * any other error yields false.
	 */
	private Boolean showBannerForDSAuth(){
		try {
			Long userID= ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			String lastShownTime=SyMUtil.getUserParameter(userID, "LAST_BANNER_SHOWN_TIME");
			if(lastShownTime == null || lastShownTime.isEmpty()){
				return Boolean.TRUE;
			}
			if(Instant.now().isAfter(Instant.parse(lastShownTime).plus(Duration.ofDays(1)))){
				return Boolean.TRUE && !shownThreeTimes(userID);
			}
		} catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while getting user ID while getting last banner shown time");
		}
		return Boolean.FALSE;
	}

	private Boolean shownThreeTimes(Long userID){
		try {
			String count = SyMUtil.getUserParameter(userID, "DSAUTH_BANNER_SHOWN_COUNT");
			if (count == null || count.isEmpty()) {
				return Boolean.FALSE;
			}
			// Only the exact stored text "3" counts as reached.
			return count.equalsIgnoreCase("3");

		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting banner threshold for DS auth message");
			return Boolean.FALSE;
		}
	}

	private void setNextScheduledTime(){
		try {
			Long userID= ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
			String lastShownTime=SyMUtil.getUserParameter(userID, "LAST_BANNER_SHOWN_TIME");
			if(lastShownTime == null || lastShownTime.isEmpty()){
				SyMUtil.updateUserParameter(userID, "LAST_BANNER_SHOWN_TIME", String.valueOf(Instant.now()));
			}else{
				// The timestamp is renewed only after a full day, so repeated calls within the day
				// keep the first instant.
				if(Instant.now().isAfter(Instant.parse(lastShownTime).plus(Duration.ofDays(1)))){
					SyMUtil.updateUserParameter(userID, "LAST_BANNER_SHOWN_TIME", String.valueOf(Instant.now()));
				}
			}
			// Across calls the count goes 1, 2, 3, one step per day-apart showing; after the
			// third, shownThreeTimes stops the banner.
			setNoOfTimesShown(userID);
		}catch (Exception e){
			logger.log(Level.SEVERE, "Exception while getting user ID while getting last banner shown time");
		}
	}

	private void setNoOfTimesShown(Long userID){
		try {
			String count = SyMUtil.getUserParameter(userID, "DSAUTH_BANNER_SHOWN_COUNT");
			if (count == null || count.isEmpty()) {
				SyMUtil.updateUserParameter(userID, "DSAUTH_BANNER_SHOWN_COUNT", String.valueOf(1));
			} else {
				// A non-numeric stored count throws here, and the catch below leaves the stored
				// value unchanged.
				int noOfTimesShown = Integer.parseInt(count);
				noOfTimesShown = noOfTimesShown + 1;
				SyMUtil.updateUserParameter(userID, "DSAUTH_BANNER_SHOWN_COUNT", String.valueOf(noOfTimesShown));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while getting banner threshold for DS auth message");
		}
	}
}
