/*
 * Implements ScheduleReportsApi without declaring any members of its own.
 */
package com.me.galderel.server.reports;

import com.me.dc.reports.core.ScheduleReportsApi;

public class ScheduleReportsImpl implements ScheduleReportsApi
{

	
}
