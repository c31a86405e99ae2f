/*
 * Marks resources not applicable for a per-app VPN collection when apps it targets are not
 * installed on them. getNotApplicableDeviceList fetches a collection-to-resource-to-app-names map
 * from IOSPerAppVPNHandler, keeps it in a field, and returns the resource ids for the requested
 * collection. setNotApplicableStatus reads that same map, so it must follow the lookup on the same
 * instance.
 */
package com.me.mdm.server.profiles.ios.configNotApplicableHandler;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.sym.server.mdm.config.MDMCollectionStatusUpdate;
import com.me.mdm.server.profiles.MDMConfigNotApplicable;
import com.me.mdm.server.profiles.MDMConfigNotApplicableListener;
import com.me.mdm.server.profiles.ios.IOSPerAppVPNHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IOSPerAppVPNAppNotInstalledHandler implements MDMConfigNotApplicableListener {

	private static final Logger LOGGER = Logger.getLogger("MDMConfigLogger");
	/**
	 * Maps collection id to resource id to the names of apps that are not installed.
	 */
	private HashMap<Long, HashMap<Long, List<String>>> notApplicableMap;

	@Override
	public List<Long> getNotApplicableDeviceList(MDMConfigNotApplicable configNotApplicable) {
		try {

			List<Long> collectionIds = new ArrayList<Long>();
			collectionIds.add(configNotApplicable.collectionId);

			List<Long> resourceList = new ArrayList<Long>();
			IOSPerAppVPNHandler handler = new IOSPerAppVPNHandler();
			notApplicableMap = handler.getAppNotInstalledResourceForCollection(collectionIds, configNotApplicable.resourceList);
			// A collection absent from the map yields an empty list.
			if (notApplicableMap.containsKey(configNotApplicable.collectionId)) {
				resourceList.addAll(notApplicableMap.get(configNotApplicable.collectionId).keySet());
			}
			return resourceList;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in iOS per-app not applicable handler", e);
		}
		return new ArrayList<Long>();
	}

	@Override
	public void setNotApplicableStatus(List resourceIDList, Long collnId) {
		try {
			for (Object resourceId : resourceIDList) {
				// Each id passed must be a key under collnId with a non-empty app list. Otherwise
				// a runtime exception is thrown, which the DataAccessException handler does not
				// catch.
				List<String> notInstalledAppList = notApplicableMap.get(collnId).get((Long) resourceId);
				StringBuilder appListString = new StringBuilder();
				// Names are trimmed and joined with ", ", so ["Mail ", " Notes"] becomes "Mail,
				// Notes".
				appListString.append(notInstalledAppList.get(0).trim());
				for(int i = 1; i < notInstalledAppList.size(); i++) {
					appListString.append(", ");
					appListString.append(notInstalledAppList.get(i).trim());
				}
				// The remark lists that resource's own apps, so status code 16 is written one
				// resource at a time.
				MDMCollectionStatusUpdate.updateStatusForCollntoRes(new ArrayList<Long>() {{ add((Long) resourceId); }},
					collnId, 16, I18N.getMsg("mdm.profile.ios.perappvpn.apps_not_installed", new Object[]{appListString}));
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception in updating colln remarks - iOS per-app not applicable handler", e);
		}
	}
}
