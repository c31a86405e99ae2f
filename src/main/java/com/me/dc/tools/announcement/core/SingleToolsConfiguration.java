/*
 * One configuration entry: its looked-up config id and a one-slot array holding the handler primed
 * with its tool details.
 */
package com.me.dc.tools.announcement.core;

import com.me.dc.tools.announcement.api.v1.model.AnnouncementCollection;

public class SingleToolsConfiguration {

	public Integer configID;
	
	public Integer configOrder;
	
	public AnnouncementCollection[] configArray = new AnnouncementCollection[1];
}
