/*
 * Maps a numeric payload id to a fully qualified class name, as a plain string, through three
 * independent static lookups: the form bean used when adding a payload, the config handler for the
 * payload, and the form bean used when cloning. Each method starts from a default class name and
 * overwrites it only when a switch case matches, so any unlisted id yields that method's default.
 * The methods share no state and need no call order. Their id coverage differs, so one id can get
 * a specific class from one table and the default from another. Nothing here loads or instantiates
 * the named classes.
 */
package com.adventnet.sym.webclient.mdm.config;

/**
 * Stateless holder of three static lookup tables; every method is static and depends only on its
 * argument.
 */
public class BeanClassFactoryProvider {

    /**
     * Returns the add-payload form bean class name for the id, for example 561 gives
     * WebContentFilterPolicyFormBean and an unlisted id such as 184 gives MDMDefaultFormBean; the
     * result is never null.
     */
    public static String getBeanName(Integer addPayloadId) {
        // Default name, kept for any id that no case below matches.
        String formBeanFactory = "com.me.mdm.webclient.formbean.MDMDefaultFormBean";
        // Switching on an Integer unboxes it, so a null id throws NullPointerException instead of
        // reaching the default.
        switch (addPayloadId) {
            // Thirteen ids share one form bean, while getPayloadHandler splits them among
            // different handlers, for example 176 to IOSVPNConfigHandler, 177 to
            // IOSWifiConfigHandler, 556 to AndroidWifiConfigHandler and 562 to the default
            // handler.
            case 176:
            case 177:
            case 521:
            case 556:
            case 562:
            case 564:
            case 605:
            case 609:
            case 701:
            case 704:
            case 756:
            case 766:
            case 774:
                // Each break ends its case group; without it control would fall into the next
                // group and the name would be overwritten with the WebClips bean.
                formBeanFactory = "com.adventnet.sym.webclient.mdm.config.VPNPolicyFormBean";
                break;
            // Both ids share one bean here; getCloneBeanName maps the same pair to a different
            // bean class, WebClipsPolicyFormBean.
            case 182:
            case 560:
                formBeanFactory = "com.me.mdm.webclient.formbean.MDMWebClipsFormBean";
                break;
            case 183:
                formBeanFactory = "com.adventnet.sym.webclient.mdm.config.formbean.AppLockPolicyFormBean";
                break;
            case 186:
                formBeanFactory = "com.me.mdm.server.config.formbean.AndroidRestrictionFormBean";
                break;
            // Seven ids share this bean; in getPayloadHandler 565 leaves this group and gets
            // AndroidEFRPConfigHandler, while the other six share WebContentConfigHandler.
            case 188:
            case 561:
            case 565:
            case 707:
            case 709:
            case 713:
            case 758:
                formBeanFactory = "com.adventnet.sym.webclient.mdm.config.WebContentFilterPolicyFormBean";
                break;
            case 517:
                formBeanFactory = "com.adventnet.sym.webclient.mdm.config.ManagedDomainFormBean";
                break;
            // 518 and 558 share one bean here but get separate iOS and Android handlers in
            // getPayloadHandler, and getCloneBeanName has no case for either.
            case 518:
            case 558:
                formBeanFactory = "com.me.mdm.webclient.formbean.MDMWallpaperFormBean";
                break;
            case 520:
                formBeanFactory = "com.me.mdm.webclient.formbean.MDMSSOPolicyFormBean";
                break;
            case 522:
            case 567:
                formBeanFactory = "com.me.mdm.webclient.formbean.MDMLockScreenMsgFormBean";
                break;
            case 525:
            case 767:
                formBeanFactory = "com.me.mdm.webclient.formbean.MDMAppleCustomProfileFormBean";
                break;
            case 526:
            case 763:
                formBeanFactory = "com.me.mdm.webclient.formbean.FontPayloadFormBean";
                break;
            case 527:
                formBeanFactory = "com.me.mdm.webclient.formbean.SharedDeviceConfigurationFormBean";
                break;
            case 528:
            case 775:
                formBeanFactory = "com.adventnet.sym.webclient.mdm.config.formbean.AppNotificationPolicyFormBean";
                break;
            case 531:
                formBeanFactory = "com.me.mdm.webclient.formbean.IOSESIMPolicyFormBean";
                break;
            case 532:
            case 777:
                formBeanFactory = "com.me.mdm.webclient.formbean.MDMExtensibleSSOPolicyFormBean";
                break;
            case 555:
                formBeanFactory = "com.me.mdm.server.config.formbean.AndroidCertificatePolicyBean";
                break;
            // Both ids share the kiosk bean here, yet getCloneBeanName lists only 557 and maps it
            // to the Extn variant, so a clone for 705 gets the default bean.
            case 557:
            case 705:
                formBeanFactory = "com.adventnet.sym.webclient.mdm.config.formbean.KioskAPIPolicyFormBean";
                break;
            case 568:
                formBeanFactory = "com.me.mdm.server.config.formbean.WorkSpaceSecurityFormBean";
                break;
            case 570:
                formBeanFactory = "com.me.mdm.webclient.formbean.MDMSoundConfigurationFormBean";
                break;
            // 602 and 603 have their own beans here but no case in getPayloadHandler, so both get
            // DefaultConfigHandler there.
            case 602:
                formBeanFactory = "com.me.mdm.webclient.formbean.MDMWPEmailFormBean";
                break;
            case 603:
                formBeanFactory = "com.me.mdm.webclient.formbean.MDMWPExchangeFormBean";
                break;
            case 612:
                formBeanFactory = "com.me.mdm.webclient.formbean.MDMWindowsCustomProfileFormBean";
                break;
            //Windows Exploit Policy
            case 615:
                formBeanFactory = "com.me.mdm.webclient.formbean.MDMWindowsExploitProfileFormBean";
                break;
            //Windows Hello Policy
            case 617:
                formBeanFactory = "com.me.mdm.webclient.formbean.WindowsHelloPolicyFormBean";
                break;
            case 702:
                formBeanFactory = "com.adventnet.sym.webclient.mdm.config.formbean.ChromeEthernetPolicyFormBean";
                break;
            case 714:
                formBeanFactory = "com.adventnet.sym.webclient.mdm.config.formbean.ManagedGuestSessionFormBean";
                break;
            case 755:
                formBeanFactory = "com.me.mdm.webclient.formbean.MacSystemExtensionFormBean";
                break;
            case 759:
                formBeanFactory = "com.me.mdm.webclient.formbean.MacSystemPreferenceFormBean";
                break;
            case 760:
                formBeanFactory = "com.me.mdm.webclient.formbean.MacEnergySaverFormBean";
                break;
            case 761:
                formBeanFactory = "com.me.mdm.webclient.formbean.MDMLoginWindowFormBean";
                break;
            case 762:
                formBeanFactory = "com.me.mdm.webclient.formbean.MacLoginWindowItemsFormBean";
                break;
            case 771:
                formBeanFactory = "com.me.mdm.webclient.formbean.DirectoryBindPolicyFormBean";
                break;
            case 776:
                formBeanFactory = "com.me.mdm.webclient.formbean.MacFirewallPolicyFormBeam";
                break;
            case 778:
                formBeanFactory = "com.adventnet.sym.webclient.mdm.config.formbean.MacServiceMgmtFormBean";
                break;
            // The 901 to 903 ids map to three separate data usage beans, and getPayloadHandler
            // maps each of them to its own handler.
            case 901:
                formBeanFactory = "com.adventnet.sym.webclient.mdm.config.formbean.DataUsagePolicyFormBean";
                break;
            case 902:
                formBeanFactory = "com.adventnet.sym.webclient.mdm.config.formbean.DataActionPolicyFormBean";
                break;
            case 903:
                formBeanFactory = "com.adventnet.sym.webclient.mdm.config.formbean.DataUsageLevelPolicyFormBean";
                break;
            // Ids that have a handler but no bean case, such as 184, 613, 753 and 768, end up here
            // and keep MDMDefaultFormBean.
            default:
                break;
        }
        return formBeanFactory;
    }
    
    /**
     * Returns the config handler class name for the id the same way, starting from
     * DefaultConfigHandler and overwriting it on a matching case; the id sets are not the same as
     * in the two bean tables.
     */
    public static String getPayloadHandler(Integer addPayloadId) {
        // Holds a handler class name despite the variable's name; the same null-unboxing rule
        // applies to the switch below.
        String formBeanFactory = "com.me.mdm.server.profiles.config.DefaultConfigHandler";
        switch (addPayloadId) {
            // Only three of the ids that share VPNPolicyFormBean in getBeanName reach the iOS VPN
            // handler; the others are spread over Wifi, VPN and default handlers for the other
            // platforms.
            case 176:
            case 521:
            case 766:
                formBeanFactory = "com.me.mdm.server.profiles.config.IOSVPNConfigHandler";
                break;
            // 177 and 774 go to the iOS Wifi handler even though getBeanName gives them the VPN
            // bean.
            case 177:
            case 774:
                formBeanFactory = "com.me.mdm.server.profiles.config.IOSWifiConfigHandler";
                break;
            case 182:
            case 560:
                formBeanFactory = "com.me.mdm.server.profiles.config.WebClipsConfigHandler";
                break;
            case 183:
                formBeanFactory = "com.me.mdm.server.profiles.config.IOSAppLockConfigHandler";
                break;
            // 184 and 768 appear only in this table, so their add and clone beans both fall back
            // to MDMDefaultFormBean.
            case 184:
            case 768:
                formBeanFactory = "com.me.mdm.server.profiles.config.IOSGlobalProxyConfigHandler";
                break;
            case 186:
                formBeanFactory = "com.me.mdm.server.profiles.config.AndroidRestrictionConfigHandler";
                break;
            // This group matches the web content bean group except for 565, which has its own case
            // further down.
            case 188:
            case 561:
            case 707:
            case 709:
            case 713:
            case 758:
                formBeanFactory = "com.me.mdm.server.profiles.config.WebContentConfigHandler";
                break;
            case 517:
                formBeanFactory = "com.me.mdm.server.profiles.config.ManagedDomainConfigHandler";
                break;
            case 518:
                formBeanFactory = "com.me.mdm.server.profiles.config.IOSWallpaperConfigHandler";
                break;
            case 520:
                formBeanFactory = "com.me.mdm.server.profiles.config.MDMSSOConfigHandler";
                break;
            case 522:
            case 567:
                formBeanFactory = "com.me.mdm.server.profiles.config.IOSLockScreenMessageConfigHandler";
                break;
            case 525:
            case 767:
                formBeanFactory = "com.me.mdm.server.profiles.config.IOSCustomProfileConfigHandler";
                break;
            case 526:
            case 763:
                formBeanFactory = "com.me.mdm.server.profiles.config.FontPayloadConfigHandler";
                break;
            case 527:
                formBeanFactory = "com.me.mdm.server.profiles.config.SharedDeviceConfigurationConfigHandler";
                break;
            case 528:
            case 775:
                formBeanFactory = "com.me.mdm.server.profiles.config.AppNotificationPolicyConfigHandler";
                break;
            case 531:
                formBeanFactory = "com.me.mdm.server.profiles.config.IOSESIMPolicyConfigHandler";
                break;
            case 532:
            case 777:
                formBeanFactory = "com.me.mdm.server.profiles.config.ExtensibleSSOPolicyConfigHandler";
                break;
            case 555:
                formBeanFactory = "com.me.mdm.server.profiles.config.AndroidCertificatePolicyConfigHandler";
                break;
            // Android Wifi id 556 has its own handler here, unlike getBeanName, where it shares
            // the VPN bean group.
            case 556:
                formBeanFactory = "com.me.mdm.server.profiles.config.AndroidWifiConfigHandler";
                break;
            case 557:
                formBeanFactory = "com.me.mdm.server.profiles.config.AndroidKioskConfigHandler";
                break;
            case 558:
                formBeanFactory = "com.me.mdm.server.profiles.config.AndroidWallpaperConfigHandler";
                break;
            case 564:
                formBeanFactory = "com.me.mdm.server.profiles.config.AndroidVPNConfigHandler";
                break;
            // 565 gets a handler of its own here, even though both bean tables place it in the web
            // content filter bean group.
            case 565:
                formBeanFactory = "com.me.mdm.server.profiles.config.AndroidEFRPConfigHandler";
                break;
            case 568:
                formBeanFactory = "com.me.mdm.server.profiles.config.WorkSpaceSecurityConfigHandler";
                break;
            case 570:
                formBeanFactory = "com.me.mdm.server.profiles.config.AndroidSoundConfigHandler";
                break;
            // 605 and 609 share one bean in getBeanName but are separated here into Windows Wifi
            // and Windows VPN handlers.
            case 605:
                formBeanFactory = "com.me.mdm.server.profiles.config.WindowsWifiConfigHandler";
                break;
            case 609:
                formBeanFactory = "com.me.mdm.server.profiles.config.WindowsVPNConfigHandler";
                break;
            case 612:
                formBeanFactory = "com.me.mdm.server.profiles.config.WindowsCustomProfileConfigHandler";
                break;
            //Windows Bitlocker
            case 613:
                // 613 has a case only in this table.
                formBeanFactory = "com.me.mdm.server.profiles.config.WindowsBitlockerConfigHandler";
                break;
            //Windows Exploit Policy
            case 615:
                formBeanFactory = "com.me.mdm.server.profiles.config.ExploitGuardProfileConfigHandler";
                break;
            //Windows Hello Policy
            case 617:
                formBeanFactory = "com.me.mdm.server.profiles.config.WindowsHelloConfigHandler";
                break;
            case 701:
                formBeanFactory = "com.me.mdm.server.profiles.config.ChromeWifiConfigHandler";
                break;
            case 702:
                formBeanFactory = "com.me.mdm.server.profiles.config.ChromeEthernetConfigHandler";
                break;
            case 704:
                formBeanFactory = "com.me.mdm.server.profiles.config.ChromeVPNConfigHandler";
                break;
            case 705:
                formBeanFactory = "com.me.mdm.server.profiles.config.ChromeKioskConfigHandler";
                break;
            case 714:
                formBeanFactory = "com.me.mdm.server.profiles.config.ManagedGuestSessionConfigHandler";
                break;
            case 753:
                // 753 has a case only in this table.
                formBeanFactory = "com.me.mdm.server.profiles.config.MacFirmwarePasswordConfigHandler";
                break;
            case 755:
                formBeanFactory = "com.me.mdm.server.profiles.config.MacSystemExtensionConfigHandler";
                break;
            case 756:
                formBeanFactory = "com.me.mdm.server.profiles.config.MacVPNConfigHandler";
                break;
            case 759:
                formBeanFactory = "com.me.mdm.server.profiles.config.MacSystemPreferenceConfigHandler";
                break;
            case 760:
                formBeanFactory = "com.me.mdm.server.profiles.config.MacEnergySaverPolicyConfigHandler";
                break;
            case 761:
                formBeanFactory = "com.me.mdm.server.profiles.config.MacLoginWindowConfigHandler";
                break;
            case 762:
                formBeanFactory = "com.me.mdm.server.profiles.config.MacLoginWindowItemsConfigHandler";
                break;
            case 771:
                formBeanFactory = "com.me.mdm.server.profiles.config.DirectoryBindPolicyConfigHandler";
                break;
            case 776:
                formBeanFactory = "com.me.mdm.server.profiles.config.MacFirewallPolicyConfigHandler";
                break;
            case 778:
                formBeanFactory = "com.me.mdm.server.profiles.config.MacServiceMgmtConfigHandler";
                break;
            case 901:
                formBeanFactory = "com.me.mdm.server.profiles.config.DataUsageTrackingConfigHandler";
                break;
            case 902:
                formBeanFactory = "com.me.mdm.server.profiles.config.DataUsageActionConfigHandler";
                break;
            case 903:
                formBeanFactory = "com.me.mdm.server.profiles.config.DataUsageLevelConfigHandler";
                break;
            // Unlisted ids, including 562, 602 and 603, return DefaultConfigHandler.
            default:
                break;
        }
        return formBeanFactory;
    }

    /**
     * Returns the form bean class name used when cloning, from a smaller table than getBeanName;
     * several ids map to different, often Extn-suffixed, classes here, and many ids that
     * getBeanName covers fall to MDMDefaultFormBean.
     */
    public static String getCloneBeanName(Integer addPayloadId) {
        // Default name for any id not listed below; a null id still fails on unboxing before this
        // applies.
        String beanName = "com.me.mdm.webclient.formbean.MDMDefaultFormBean";
        switch (addPayloadId) {
            // Only 176 and 766 of the VPN bean group are listed, so cloning 177, 521 or 774 yields
            // the default bean.
            case 176:
            case 766:
                beanName = "com.adventnet.sym.webclient.mdm.config.VPNPolicyFormBean";
                break;
            case 182:
            case 560:
                beanName = "com.adventnet.sym.webclient.mdm.config.formbean.WebClipsPolicyFormBean";
                break;
            // 183 maps to the Extn variant here, while getBeanName uses AppLockPolicyFormBean.
            case 183:
                beanName = "com.adventnet.sym.webclient.mdm.config.formbean.AppLockPolicyFormBeanExtn";
                break;
            case 186:
                beanName = "com.me.mdm.server.config.formbean.AndroidRestrictionFormBean";
                break;
            // This group lists the same seven ids as the matching group in getBeanName and maps
            // them to the same bean.
            case 188:
            case 561:
            case 565:
            case 707:
            case 709:
            case 713:
            case 758:
                beanName = "com.adventnet.sym.webclient.mdm.config.WebContentFilterPolicyFormBean";
                break;
            case 517:
                beanName = "com.adventnet.sym.webclient.mdm.config.ManagedDomainFormBean";
                break;
            case 520:
                beanName = "com.me.mdm.webclient.formbean.MDMSSOPolicyFormBean";
                break;
            case 522:
            case 567:
                beanName = "com.me.mdm.webclient.formbean.MDMLockScreenMsgFormBean";
                break;
            case 528:
            case 775:
                beanName = "com.adventnet.sym.webclient.mdm.config.formbean.AppNotificationPolicyFormBean";
                break;
            case 532:
            case 777:
                beanName = "com.me.mdm.webclient.formbean.MDMExtensibleSSOPolicyFormBean";
                break;
            case 555:
                beanName = "com.me.mdm.server.config.formbean.AndroidCertificatePolicyBean";
                break;
            case 557:
                // Only 557 gets the Extn kiosk bean; 705 is not listed here.
                beanName = "com.adventnet.sym.webclient.mdm.config.formbean.KioskAPIPolicyFormBeanExtn";
                break;
            case 568:
                // The clone table maps 568 to the Extn variant, unlike getBeanName, which uses
                // WorkSpaceSecurityFormBean.
                beanName = "com.me.mdm.server.config.formbean.WorkSpaceSecurityFormBeanExtn";
                break;
            // 608 has a case only in this table; the add-bean and handler lookups return their
            // defaults for it.
            case 608:
                beanName = "com.adventnet.sym.webclient.mdm.config.formbean.WindowsKioskPolicyFormBean";
                break;
            case 615:
                beanName = "com.me.mdm.webclient.formbean.MDMWindowsExploitProfileFormBean";
                break;
            case 617:
                beanName = "com.me.mdm.webclient.formbean.WindowsHelloPolicyFormBean";
                break;
            case 714:
                beanName = "com.adventnet.sym.webclient.mdm.config.formbean.ManagedGuestSessionFormBean";
                break;
            case 755:
                beanName = "com.me.mdm.webclient.formbean.MacSystemExtensionFormBean";
                break;
            case 762:
                beanName = "com.me.mdm.webclient.formbean.MacLoginWindowItemsFormBean";
                break;
            case 771:
                beanName = "com.me.mdm.webclient.formbean.DirectoryBindPolicyFormBean";
                break;
            // Ids such as 518, 526, 612 and 759 have their own add beans but land here and keep
            // MDMDefaultFormBean.
            default:
                break;
        }
        // Always returns a non-null name, either a matched bean or the default.
        return beanName;
    }
}
