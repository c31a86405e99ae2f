/*
 * Supplies the security dashboard with the feed list from PatchGraphUtil, ignoring the content
 * properties passed in.
 */
package com.me.dc.patch.core.dashboard;

import com.adventnet.sym.server.patch.util.PatchGraphUtil;
import com.me.uems.dashboard.core.handler.SecurityFeedDataProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class PatchHTMLFeedProducerImpl extends SecurityFeedDataProvider
{
	
	@Override
	public List<HashMap> getSecurityFeeds(Properties htmlContentProperties)
	{
		List<HashMap> feeds = PatchGraphUtil.getInstance().getSecurityFeeds();
		return feeds;
	}
}
