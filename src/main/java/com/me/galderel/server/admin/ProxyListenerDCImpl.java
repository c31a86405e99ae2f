/*
 * Adjusts patch download and auto-update scheduling whenever a proxy setting is applied, and
 * registers URL types for domain validation. proxyConfigured reads the shared
 * DownloadManager.proxyType. In closed-network mode it shows the closed-network messages and turns
 * the schedules off; in any other mode it hides those messages and turns the schedules back on.
 * addUrlsForDomainValidation adds the patch and inventory types only when the desktop module is
 * enabled.
 */
package com.me.galderel.server.admin;

import com.adventnet.sym.server.patch.util.DownloadUtil;
import com.adventnet.sym.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.server.common.DMApplicationHandler;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerConstants;
import com.me.devicemanagement.onpremise.server.common.ProxyConfiguredHandler;
import com.me.devicemanagement.onpremise.server.common.ProxyConfiguredListener;

import java.util.Properties;

public class ProxyListenerDCImpl implements ProxyConfiguredListener {

  private static final String PATCH = "patch"; //No I18N
  private static final String INV = "inventory";  //No I18N
  private static final String AUTO_UPDATE_DB_SCHEDULER = "AutoUpdateDBScheduler";//No I18N

  @Override
  public void proxyConfigured(Properties proxyDetails) {
    DownloadUtil downloadUtil = new DownloadUtil();
    try {
      // proxy type 3 denotes a closed network
      if (DownloadManager.proxyType == 3) {
        MessageProvider.getInstance().unhideMessage("CLOSED_NETWORK_SD");//No I18N
        MessageProvider.getInstance().unhideMessage("CLOSED_NETWORK_INV");//No I18N
        boolean isMsp = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().isMSP();
        // Patch download schedules change only outside MSP, while the auto-update DB scheduler is
        // switched in both modes.
        if (!isMsp) {
          downloadUtil.disableDownloadApprovedMissingPatchesSchedule();
          downloadUtil.deleteDownloadWindowSchedule();
        }

        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.DISABLE, AUTO_UPDATE_DB_SCHEDULER);
      } else {
        MessageProvider.getInstance().hideMessage("CLOSED_NETWORK_SD");//No I18N
        MessageProvider.getInstance().hideMessage("CLOSED_NETWORK_INV");//No I18N
        boolean isMsp = com.adventnet.sym.server.admin.CustomerInfoUtil.getInstance().isMSP();
        if (!isMsp) {
          // Mirrors the closed-network branch, so moving out of closed-network mode restores both
          // patch download schedules.
          downloadUtil.enableDownloadApprovedMissingPatchesSchedule();
          downloadUtil.createDownloadWindowSchedule();
        }

        ApiFactoryProvider.getSchedulerAPI().setSchedulerState(SchedulerConstants.ENABLE, AUTO_UPDATE_DB_SCHEDULER);
      }
    } catch (Exception e) {
      // A failure stops all later steps, and the trace is printed rather than logged.
      e.printStackTrace();
    }

  }

  @Override
  public void addUrlsForDomainValidation() {
    // Patch and inventory URL types are registered only while the desktop module is on; otherwise
    // nothing is added.
    boolean desktopEnabled = DMApplicationHandler.getInstance().getDesktopModuleState();
    if (desktopEnabled) {
      ProxyConfiguredHandler.getInstance().addUrlTypeForDomainValidation(PATCH);
      ProxyConfiguredHandler.getInstance().addUrlTypeForDomainValidation(INV);
    }
  }
}
