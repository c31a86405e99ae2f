package com.me.dc.common.api.v1.service;

import com.adventnet.i18n.I18N;
import com.me.dc.common.api.v1.model.DCQuickLink;
import com.me.dc.common.api.v1.model.DCQuickLinkGroup;
import com.me.dc.common.core.HelpLinksUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.server.quicklaunch.core.QuickLaunchUtil;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.simple.parser.JSONParser;

/**
 * The quick links of a module's page, read from conf/quicklinks.json under the server home:
 * {"&lt;module&gt;": {"&lt;page number&gt;": [{"key": group name key, "links": [{"key", "link",
 * "products"}]}]}}. Names are message keys; placeholders in a link ("{buildnumber}") take the
 * product's values and a link that lists products applies only to those, as in the help links.
 * Whether a user shows or hides a page's links is kept in the user's parameters ("show" unless
 * hidden).
 */
public class DCQuickLinkService {

	static final String SHOW = "show";
	static final String HIDE = "hide";

	private static String quickLinksFile() {
		return SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "quicklinks.json"; // NO I18N
	}

	private static String statusParamName(String moduleName, Long pageNumber) {
		return "QUICKLINK_STATUS_" + moduleName + "_" + pageNumber; // NO I18N
	}

	public DCQuickLink getQuickLinks(String moduleName, Long pageNumber, Long userID) throws Exception {
		DCQuickLink quickLink = new DCQuickLink();
		quickLink.setModuleName(moduleName);
		quickLink.setPageNumber(pageNumber);
		String status = SyMUtil.getUserParameter(userID, statusParamName(moduleName, pageNumber));
		quickLink.setShowHideStatus(HIDE.equalsIgnoreCase(status) ? HIDE : SHOW);
		List<DCQuickLinkGroup> groups = new ArrayList<>();
		Map<String, Object> modules;
		try (Reader reader = new FileReader(quickLinksFile())) {
			modules = (Map<String, Object>) new JSONParser().parse(reader);
		}
		Map<String, Object> pages = (Map<String, Object>) modules.get(moduleName);
		List<Map<String, Object>> pageGroups = pages == null ? null : (List<Map<String, Object>>) pages.get(String.valueOf(pageNumber));
		if (pageGroups != null) {
			Map<String, String> productProperties = SyMUtil.getProductLoaderProperties();
			Pattern regexPattern = Pattern.compile("\\{(.*?)}"); // NO I18N
			for (Map<String, Object> pageGroup : pageGroups) {
				List<Map<String, Object>> links = new ArrayList<>();
				List<Map<String, Object>> groupLinks = (List<Map<String, Object>>) pageGroup.get("links");
				for (Map<String, Object> groupLink : groupLinks == null ? new ArrayList<Map<String, Object>>() : groupLinks) {
					if (!(boolean) QuickLaunchUtil.isApplicable(groupLink, null).get("isApplicable")) {
						continue;
					}
					Map<String, Object> link = new HashMap<>();
					link.put("displayName", I18N.getMsg((String) groupLink.get("key")));
					link.put("url", HelpLinksUtil.replacePlaceholders((String) groupLink.get("link"), productProperties, regexPattern));
					links.add(link);
				}
				DCQuickLinkGroup group = new DCQuickLinkGroup();
				group.setGroupName(I18N.getMsg((String) pageGroup.get("key")));
				group.setLinks(links);
				groups.add(group);
			}
		}
		quickLink.setQuickLinkContent(groups);
		return quickLink;
	}

	/** Keeps whether the user shows ("show") or hides ("hide") the page's quick links. */
	public void updateShowHideStatus(String moduleName, Long pageNumber, Long userID, String showHideStatus) throws com.me.devicemanagement.framework.server.exception.SyMException {
		SyMUtil.updateUserParameter(userID, statusParamName(moduleName, pageNumber), HIDE.equalsIgnoreCase(showHideStatus) ? HIDE : SHOW);
	}
}
