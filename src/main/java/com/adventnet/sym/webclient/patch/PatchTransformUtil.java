/*
 * Formatting helpers for patch view transformers. They turn i18n keys, status codes, health values
 * and byte counts into display text, and build JSON payloads: value wrappers, KB or how-to links
 * with error codes, and download-status chart data. The class holds no fields, so every instance
 * behaves the same. The two remarks methods write "--" into the VALUE entry of the map they are
 * given when the remark is null, empty or "--".
 */
package com.adventnet.sym.webclient.patch;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.me.devicemanagement.framework.server.util.UrlReplacementUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Common transformer helpers for the patch views.
 *
 */
public class PatchTransformUtil {

	/**
	 * Each call builds a new object, since the class holds no state to share.
	 */
	public static PatchTransformUtil getInstance() {
		return new PatchTransformUtil();
	}

	private PatchTransformUtil() {

	}

	/**
	 * A null value gives "--"; a value that is not a String throws ClassCastException.
	 */
	public String transformI18N(Object data) throws Exception {
		String label = "--";
		if (data != null) {
			String key = (String) data;
			label = I18N.getMsg(key);
		}
		return label;
	}

	public JSONObject getValuePayload(Object value) throws Exception {
		return getValuePayload(value, null);
	}

	/**
	 * A null value is replaced by defaultValue before it is stored under "value".
	 */
	public JSONObject getValuePayload(Object value, Object defaultValue) throws Exception {
		JSONObject payload = new JSONObject();
		if (value == null) {
			value = defaultValue;
		}
		payload.put("value", value);
		return payload;
	}

	// To convert size to KB, MB and GB
	public String byteCountToDisplaySize(long size) {
		String hrSize = "";
		// The thresholds are strict. For example, 1536 gives k = 1.5 and becomes "1.5 KB", while
		// exactly 1024 gives k = 1 and falls through to "1024 Bytes".
		double k = size / 1024.0;
		double m = ((size / 1024.0) / 1024.0);
		double g = (((size / 1024.0) / 1024.0) / 1024.0);

		DecimalFormat dec = new DecimalFormat("#.##");
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		// The decimal point is always '.', whatever the default locale, and "#.##" rounds to at
		// most two decimals.
		dfs.setDecimalSeparator('.');
		dec.setDecimalFormatSymbols(dfs);
		if (g > 1) {
			hrSize = dec.format(g).concat(" GB");
		} else if (m > 1) {
			hrSize = dec.format(m).concat(" MB");
		} else if (k > 1) {
			hrSize = dec.format(k).concat(" KB");
		} else if (size >= 1) {
			hrSize = dec.format(size).concat(" Bytes");
		} else {
			// Reached only for zero or negative sizes.
			hrSize = "0 KB";
		}
		return hrSize;
	}

	public String getReboot(Object data) throws Exception{
		// Unboxing needs an Integer; null throws NullPointerException.
		int value = (int)data;
		return PatchUtil.getInstance().getRebootStatusText(value);
	}

	public String getUninstallStatus(Object data) throws Exception{
		// equals(1) compares with Integer 1, so a Long 1 or the String "1" counts as not
		// supported.
		if (data != null && data.equals(1)){
			return I18N.getMsg("dc.common.SUPPORTED");
		}
		else{
			return I18N.getMsg("dc.common.NOT_SUPPORTED");
		}	   
	}

	public String transformHealth(Object data) throws Exception{
		String health = "--";
		if(data != null){
			int status = (Integer) data;
			// Any non-null code other than 1, 2 or 3 gives the not-available text; null stays
			// "--".
			switch (status) {
			case 1:
				health = I18N.getMsg("dc.common.HEALTHY");
				break;
			case 2:
				health = I18N.getMsg("dc.common.VULNERABLE");
				break;
			case 3:
				health = I18N.getMsg("dc.common.HIGHLY_VULNERABLE");
				break;
			default:
				health = I18N.getMsg("dc.common.NOT_AVAILABLE");
				break;
			}
		}
		return health;
	}

	public JSONObject getRemarksKBPayload(TransformerContext tableContext, HashMap columnProperties, Object data) throws Exception{
		JSONObject payload = new JSONObject();
		if (data != null && !data.equals("") && !data.equals("--")) {
			String kbURL = (String) tableContext.getAssociatedPropertyValue("ErrorCodeToKBUrl.KB_URL");
			Integer errorCode = (Integer) tableContext.getAssociatedPropertyValue("InstallPatchStatus.ERROR_CODE");
			// The first non-null error code wins, checked in this order: install status, psl,
			// download, file download, BO download, config history. A psl code of 5007 is replaced
			// by the download code, which may be null and then lets the later lookups continue.
			if(errorCode == null){
				errorCode = (Integer) tableContext.getAssociatedPropertyValue("psl.ERROR_CODE");
				if(errorCode == null || errorCode == 5007) { 
					errorCode = (Integer) tableContext.getAssociatedPropertyValue("PatchDownloadToErrCode.ERROR_CODE");
				}
			}

			if(errorCode == null){
				errorCode = (Integer) tableContext.getAssociatedPropertyValue("FileDownloadToErrCode.ERROR_CODE");
			}			
			if(errorCode == null){
				errorCode = (Integer) tableContext.getAssociatedPropertyValue("BODownloadStatus.ERROR_CODE");
			}			
			if(errorCode == null){
				errorCode = (Integer) tableContext.getAssociatedPropertyValue("ConfigHistoryToErrCode.ERROR_CODE");
			}

			// While the remark is the localized download-in-progress text, neither the link nor
			// the error code is added; an error code of -1 is also left out.
			if (!data.equals(I18N.getMsg("dc.patch.apd.patch_download_inprogress"))) { 
				if (kbURL != null && !kbURL.equals("") && !kbURL.equals("--")) {
					kbURL = UrlReplacementUtil.replaceUrlAndAppendTrackCode(kbURL);
					payload.put("link", kbURL);
				}
				if (errorCode != null && errorCode != -1) {
					payload.put("error_code", errorCode);
				}
			}
			// For this remark key, a new payload holding only a fixed link is returned, dropping
			// any link or error code built above.
			if(data.equals("desktopcentral.server.patch.new_or_malicious_domain")){
				JSONObject payLoad=new JSONObject();
				String kbUrl = "https://kb.vendor.example/patch-management/knowledge-base/linux-dependency-patch-download-failure.html";
				payLoad.put("link", kbUrl);
				return payLoad;
			}

		}else {
			columnProperties.put("VALUE", "--");
		}
		return payload;
	}


	/**
	 * Builds one chart segment per state with a text, colour and count, passing the counts through
	 * unchanged, plus the IDs the client needs for follow-up calls.
	 */
	public JSONObject getDSDownloadStatusPayload(String patchID, Object successCount, Object failureCount, Object yetToDownloadCount, boolean isTestGroup, String collectionID) throws Exception{
		JSONObject payload = new JSONObject();
		JSONObject successPayload = new JSONObject();
		successPayload.put("text", I18N.getMsg("dc.common.SUCCESS"));
		successPayload.put("color", "#6ae57d");
		successPayload.put("count", successCount);

		JSONObject failurePayload = new JSONObject();
		failurePayload.put("text", I18N.getMsg("dc.db.config.status.failed"));
		failurePayload.put("color", "#ff9491");
		failurePayload.put("count", failureCount);

		JSONObject yetToStartPayload = new JSONObject();
		yetToStartPayload.put("text", I18N.getMsg("dc.patch.apd.graph.YET_TO_DOWNLOAD"));
		yetToStartPayload.put("color", "#cecece");
		yetToStartPayload.put("count", yetToDownloadCount);

		JSONArray jsonArray = new JSONArray();
		// The array order failure, yet-to-download, success sets the order in which the segments
		// are drawn.
		jsonArray.put(failurePayload);
		jsonArray.put(yetToStartPayload);
		jsonArray.put(successPayload);

		payload.put("dsstatus", jsonArray);
		JSONObject details = new JSONObject();
		details.put("patchID", patchID);
		details.put("isTestGroup", isTestGroup);
		details.put("collectionID", collectionID);
		payload.put("details", details);
		return payload;
	}
	
	/**
	 * Uses the same guard as the KB remarks method but adds only the how-to link, never an error
	 * code.
	 */
	public JSONObject getRemarksHOWTOURLPayload(TransformerContext tableContext, HashMap columnProperties, Object data) throws Exception{
		JSONObject payload = new JSONObject();
		if (data != null && !data.equals("") && !data.equals("--")) {
			String kbURL = (String) tableContext.getAssociatedPropertyValue("UploadPatchList.HOWTOURL");
			
			if (!data.equals(I18N.getMsg("dc.patch.apd.patch_download_inprogress"))) { 
				if (kbURL != null && !kbURL.equals("") && !kbURL.equals("--")) {
					kbURL = UrlReplacementUtil.replaceUrlAndAppendTrackCode(kbURL);
					payload.put("link", kbURL);
				}
			}

		}else {
			columnProperties.put("VALUE", "--");
		}
		return payload;
	}
	
	

}
