package com.me.dc.patch.core.constants;

/**
 * Base of the dashboard constants of a module. The card and dashboard names the patch dashboard
 * uses are all declared by PatchDashboardConstants.
 */
public class DashboardConstants {
}
