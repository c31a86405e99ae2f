/*
 * Returns the announcement implementation that ImplementationFactory selects from three class
 * names, given in standalone, probe, summary order. The cast requires the chosen class to
 * implement DCAPIAnnouncementInterface.
 */
package com.adventnet.sym.server.announcement.factory;

import com.me.ems.framework.server.factory.ImplementationFactory;

public class AnnouncementFactoryProvider {

	public static DCAPIAnnouncementInterface getDCAPIAnnouncementImpl() {
		return (DCAPIAnnouncementInterface) ImplementationFactory.getImplementationClass(
				AnnouncementFactoryConstants.STANDALONE_DC_API_ANNOUNCEMENT,
				AnnouncementFactoryConstants.PROBE_DC_API_ANNOUNCEMENT,
				AnnouncementFactoryConstants.SUMMARY_DC_API_ANNOUNCEMENT);

	}

}
