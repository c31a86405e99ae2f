/*
 * Routes each configuration-collection request to the handler for its kind, using an integer
 * request type and a Properties request. The one entry method switches on the type and then asks
 * type-specific handlers in a fixed order whether they claim the request. In most branches the
 * first handler that claims it does all the work and the switch ends. Requests that no dedicated
 * handler claims take a generic path: optional per-kind pre-handling, one core persist or modify
 * step, then a chain of post-handling steps, each fed the previous step's Properties. The method
 * returns whatever the last step produced, or null for an unlisted type.
 */
package com.adventnet.sym.server.config;

import com.adventnet.sym.server.tools.SystemToolsHandler;
import com.me.dc.compliance.intermediate.compliance.PolicyGrpConfigHandler;
import com.me.dc.compliance.intermediate.compliance.QuarantinePolicyGrpConfigHandler;
import com.me.dc.integration.mdm.ModernConfigurationHandler;
import com.me.dc.server.factory.ConfigAPIFactoryProvider;
import com.me.dc.vulnerability.core.handler.MCConfigHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.uems.patch_mgmt.deployment.manual_deployment.core.PatchConfigHandler;
import com.me.uems.patch_mgmt.deployment.test_group.core.TestGroupHandler;

import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds no per-request state. Each call builds its own TestGroupHandler and
 * PolicyGrpConfigHandler, and every other handler is reached through getInstance or a
 * ConfigAPIFactoryProvider getter, so nothing is carried from one handleRequest call to the next.
 */
public class ConfigRequestHandler {
    /**
     * Instance logger on the shared "ConfigLogger" name. It records every request type and the
     * full request at INFO on entry, and it records XML regeneration failures in the draft-edit
     * path at WARNING.
     */
    private Logger logger = Logger.getLogger("ConfigLogger");
    /**
     * Flag key names passed to the factory APIs' isConfigTypeMatched to pick BLM, DCM, AC, DLP and
     * patch handling. The same constants are used by every request type that routes on them, so
     * changing one value changes routing for all of those types at once.
     */
    public static final String IS_BLM_CONFIG = "isBLMConfig";
    public static final String IS_DCM_CONFIG = "isDCMConfig";
    public static final String IS_AC_CONFIG = "isACConfig";
    public static final String IS_DLP_CONFIG="isDLPConfig";
    /**
     * Patch matching is the first test in request types 1 to 5, ahead of every other handler. A
     * request the patch API claims therefore never reaches the generic path in those types; the
     * delete type does not test this key at all.
     */
    public static final String IS_PATCH_CONFIG="isPatchConfig";
    public ConfigRequestHandler() {
        super();
    }


    /**
     * This method will handle all the configuration request and perform approproate action
     *
     * @param  requestType Integer
     * @param  request Properties
     * @return Properties
     * @throws SyMException
     */
    public Properties handleRequest(int requestType, Properties request) throws SyMException {

        // Both lines log before any dispatch, so even a request type outside 1 to 10 leaves a
        // trace. The second line prints the Properties through its toString, which includes every
        // key and value passed in.
        logger.log(Level.INFO,"handleRequest invoked with request type: "+requestType);
        logger.log(Level.INFO,"handleRequest Properties: "+request);
        // Stays null when requestType matches no case, because the switch has no default branch,
        // and that null is returned to the caller unchanged.
        Properties returnHash = null;
        // Both handlers are created fresh on every call, unlike the singletons below.
        // testGroupHandler is used only by types 2, 4 and 6, and policyGrpConfigHandler only by
        // types 1, 2, 4 and 6.
        TestGroupHandler testGroupHandler = new TestGroupHandler();
        PolicyGrpConfigHandler policyGrpConfigHandler = new PolicyGrpConfigHandler();
        // Each case reads only the keys it needs from request. collectionId, userName, userID and
        // collectionIds are cast directly, so a value of the wrong type raises ClassCastException
        // rather than SyMException, while a missing key passes through as null.
        switch (requestType) {    // based on request type
                case 1:    // save as draft
                    // Dedicated handlers are probed in this order, and the first match persists
                    // the draft and leaves the switch. Order matters when a request satisfies more
                    // than one probe, because later probes are never asked.
                    if (ConfigAPIFactoryProvider.getPatchAPI().isConfigTypeMatched(request, IS_PATCH_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getPatchAPI().persistCollection(request);
                        break;
                    }
                    // Software-install drafts are matched before OSX, so a request both probes
                    // accept is persisted by SWConfigHandler.
                    if (SWConfigHandler.getInstance().isSWConfig(request)) {          // For software install config
                        returnHash = SWConfigHandler.getInstance().persistCollection(request);
                        break;
                    }
                    if (OSXConfigHandler.getInstance().isOSXConfig(request)) {
                        returnHash = OSXConfigHandler.getInstance().persistCollection(request);
                        break;
                    }
                    // The MC handler is asked ahead of DCM, BLM and application control for
                    // drafts. In the deploy types the position of the MC probe differs, so the
                    // same request can meet a different precedence there.
                    if (MCConfigHandler.getInstance().isMCConfig(request)) {
                        returnHash = MCConfigHandler.getInstance().persistCollection(request);
                        break;
                    }
                    if (ConfigAPIFactoryProvider.getDCMAPI().isConfigTypeMatched(request, IS_DCM_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getDCMAPI().persistCollection(request);
                        break;
                    }
                    if (ConfigAPIFactoryProvider.getBLMAPI().isConfigTypeMatched(request, IS_BLM_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getBLMAPI().persistCollection(request);
                        break;
                    }
                    if (ConfigAPIFactoryProvider.getAppCtrlAPI().isConfigTypeMatched(request, IS_AC_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getAppCtrlAPI().persistCollection(request);
                        break;
                    }
                    // The compliance probe runs on the per-call policyGrpConfigHandler instance,
                    // not on a singleton, and sits after the factory APIs and before DLP in the
                    // draft order.
                    if (policyGrpConfigHandler.isComplianceBasedConfig(request)) {
                        returnHash = policyGrpConfigHandler.persistCollection(request);
                        break;
                    }
                    if (ConfigAPIFactoryProvider.getDLPAPI().isConfigTypeMatched(request, IS_DLP_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getDLPAPI().persistCollection(request);
                        break;
                    }
                    if (MCConfigHandler.getInstance().isMCConfig(request)) {
                        returnHash = MCConfigHandler.getInstance().persistCollection(request);
                        break;
                    }
                    // Other configurations
                    if (MDMConfigHandler.getInstance().isMDMConfig(request)) {
                        // Only reached when no dedicated handler above matched. MDM pre-handling
                        // is called with request, and the persist chain below also reads request
                        // rather than returnHash.
                        returnHash = MDMConfigHandler.getInstance().persistCollectionPreHandling(request);
                    }

                     // Exactly one persist call runs: the first matching kind, tested in this
                     // order, gets persistCollection with false, and anything unmatched goes to
                     // the generic persist. For example, a request accepted by both the
                     // file/folder and wireless probes is persisted only by the file/folder
                     // handler, yet both of their post-handling steps still run below.
                     if( FileFolderConfigHandler.getInstance().isFileFoderConfig(request)) {        // For restriction config
                        returnHash = FileFolderConfigHandler.getInstance().persistCollection(request,false);
                     } else  if( MacFileFolderConfigHandler.getInstance().isMacFileFolderConfig(request)) {        // For restriction config
                        returnHash = MacFileFolderConfigHandler.getInstance().persistCollection(request,false);
                     }else if( WirelessConfigHandler.getInstance().isWirelessConfig(request)) {        // For restriction config
                         returnHash = WirelessConfigHandler.getInstance().persistCollection(request,false);
                     }
                     else if( DisplayConfigHandler.getInstance().isDisplayConfig(request)) {        // For Settings config
                         returnHash = DisplayConfigHandler.getInstance().persistCollection(request,false);
                     }
                      else  if( AppearanceAndPersonalizationConfigHandler.getInstance().isAppearanceAndPersonalizationConfig(request)) {        // For restriction config
                        returnHash = AppearanceAndPersonalizationConfigHandler.getInstance().persistCollection(request,false);
                     }else if(FontConfigHandler.getInstance().isFontConfig(request)) {
                         returnHash = FontConfigHandler.getInstance().persistCollection(request,false);
                     }else if(CustomRegistryConfigHandler.getInstance().isCustomRegistryConfig(request)){
                        returnHash = CustomRegistryConfigHandler.getInstance().persistCollection(request,false);
                     }else if(ShortcutConfigHandler.getInstance().isShortcutConfig(request)) {
                        returnHash = ShortcutConfigHandler.getInstance().persistCollection(request,false);
                     }else if(IPPrinterConfigHandler.getInstance().isIPPrinterConfig(request)) {
                        returnHash = IPPrinterConfigHandler.getInstance().persistCollection(request,false);
                     }else if(InstallCertificateConfigHandler.getInstance().isCertificateConfig(request))
                     {
                         returnHash = InstallCertificateConfigHandler.getInstance().persistCollection(request,false);
                     }else {
                        // Catch-all persist. Wallpaper, custom script, USB and MDM requests that
                        // match none of the probes above are persisted here and still receive
                        // their own post-handling afterwards.
                        returnHash = ConfigHandler.getInstance().persistCollection(request);				// For non restricion config
                     }
                     // Post-handling is a pipeline: each matching step receives the Properties
                     // returned by the previous one, and its result replaces returnHash, so the
                     // order of these blocks is the order in which changes are applied. The probes
                     // test request, not returnHash.
                     if( FileFolderConfigHandler.getInstance().isFileFoderConfig(request)) {
                            returnHash = FileFolderConfigHandler.getInstance().persistCollectionPostHandling(returnHash);       
                     }
                     if( MacFileFolderConfigHandler.getInstance().isMacFileFolderConfig(request)) {
                        returnHash = MacFileFolderConfigHandler.getInstance().persistCollectionPostHandling(returnHash);       
                    }
                    if( WirelessConfigHandler.getInstance().isWirelessConfig(request)) {
                        returnHash = WirelessConfigHandler.getInstance().persistCollectionPostHandling(returnHash);       
                    }
                    // Display post-handling runs after the three restriction kinds and before
                    // appearance, the same relative order the persist chain used.
                    if( DisplayConfigHandler.getInstance().isDisplayConfig(request)) {
                        returnHash = DisplayConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                     }
                     if( AppearanceAndPersonalizationConfigHandler.getInstance().isAppearanceAndPersonalizationConfig(request)) {
                        returnHash = AppearanceAndPersonalizationConfigHandler.getInstance().persistCollectionPostHandling(returnHash);       
                    }
                    // Wallpaper has no persist branch of its own in a draft save; it only adds
                    // post-handling on top of whichever persist call ran.
                    if( WallpaperConfigHandler.getInstance().isWallPaperConfig(request)) { 
                        returnHash = WallpaperConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                     }
                     if(FontConfigHandler.getInstance().isFontConfig(request)) {
                        returnHash = FontConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                     }
                     if(CustomRegistryConfigHandler.getInstance().isCustomRegistryConfig(request)){
                        returnHash = CustomRegistryConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                     }
                     // Custom script post-handling runs late here, after registry and before USB.
                     // The save-and-deploy path runs it first, straight after persist, so the two
                     // paths apply the steps in different orders.
                     if( CustomScriptConfigHandler.getInstance().containsCustomScriptConfig(request) ){
                        returnHash = CustomScriptConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                    }
                    // USB post-handling depends only on the USB probe; a USB request was persisted
                    // by the generic handler, since the persist chain has no USB branch.
                    if(USBConfigHandler.getInstance().isUSBConfig(request)) {
                        returnHash =USBConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                        }
                     if(ShortcutConfigHandler.getInstance().isShortcutConfig(request)) {
                         returnHash = ShortcutConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                      }
                      if(InstallCertificateConfigHandler.getInstance().isCertificateConfig(request))
                      {
                        returnHash = InstallCertificateConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                      }
                      if( IPPrinterConfigHandler.getInstance().isIPPrinterConfig(request)) {
                        returnHash = IPPrinterConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                    }
                    // MDM post-handling is last in the draft chain, so it receives the output of
                    // every earlier step.
                    if(MDMConfigHandler.getInstance().isMDMConfig(request)) {
                        returnHash = MDMConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                    }
                    // A draft save only persists; no deployCollection call is made in this case.
                    break;
                case 2:    // save and deploy a new configuration
                    // Same first-match rule as a draft save, but each matching handler persists
                    // and deploys in one call. No later deployCollection runs for these kinds.
                    if (ConfigAPIFactoryProvider.getPatchAPI().isConfigTypeMatched(request, IS_PATCH_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getPatchAPI().persistAndDeployCollection(request);
                        break;
                    }
                    // Test-group deployment is probed through the patch API with a literal key
                    // instead of a class constant. It is served by the per-call testGroupHandler.
                    if (ConfigAPIFactoryProvider.getPatchAPI().isConfigTypeMatched(request, "isTestGroupDeployment")) {
                        returnHash = testGroupHandler.persistAndDeployCollection(request);
                        break;
                    }
                    if (SystemToolsHandler.getInstance().isTools(request) || SystemToolsHandler.getInstance().isTools(request)) {
                        returnHash = SystemToolsHandler.getInstance().persistAndDeployCollection(request);
                        break;
                    }
                    // Software install is tested after system tools here, whereas in the
                    // modified-redeploy type target-based and tools both come before it.
                    if (SWConfigHandler.getInstance().isSWConfig(request)) {
                        returnHash = SWConfigHandler.getInstance().persistAndDeployCollection(request);
                        break;
                    }
                    if (OSXConfigHandler.getInstance().isOSXConfig(request)) {
                        returnHash = OSXConfigHandler.getInstance().persistAndDeployCollection(request);
                        break;
                    }
                    // Target-based configs are routed only by the deploy and delete types (2, 4
                    // and 6). A draft save or draft edit of such a request falls through to the
                    // other probes.
                    if (TargetBasedConfigHandler.getInstance().isTargetBasedConfig(request)) {
                        returnHash = TargetBasedConfigHandler.getInstance().persistAndDeployCollection(request);
                        break;
                    }
                    if (MCConfigHandler.getInstance().isMCConfig(request)) {
                        returnHash = MCConfigHandler.getInstance().persistAndDeployCollection(request);
                        break;
                    }
                    // DCM and BLM come after MC in this type, so a request claimed by MC is never
                    // offered to them here.
                    if (ConfigAPIFactoryProvider.getDCMAPI().isConfigTypeMatched(request, IS_DCM_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getDCMAPI().persistAndDeployCollection(request);
                        break;
                    }
                    if (ConfigAPIFactoryProvider.getBLMAPI().isConfigTypeMatched(request, IS_BLM_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getBLMAPI().persistAndDeployCollection(request);
                        break;
                    }
                    if (ConfigAPIFactoryProvider.getAppCtrlAPI().isConfigTypeMatched(request, IS_AC_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getAppCtrlAPI().persistAndDeployCollection(request);
                        break;
                    }
                    // SWPkgPrePostConfigHandler is consulted only by types 2, 4 and 6, like the
                    // target-based handler.
                    if (SWPkgPrePostConfigHandler.getInstance().isSWPkgPrePostConfig(request)) {
                        returnHash = SWPkgPrePostConfigHandler.getInstance().persistAndDeployCollection(request);
                        break;
                    }
                    // The ordinary compliance probe precedes DLP and the quarantine probe, so a
                    // request both compliance handlers would accept goes to
                    // policyGrpConfigHandler.
                    if (policyGrpConfigHandler.isComplianceBasedConfig(request)) {
                        returnHash = policyGrpConfigHandler.persistAndDeployCollection(request);
                        break;
                    }
                    if (ConfigAPIFactoryProvider.getDLPAPI().isConfigTypeMatched(request, IS_DLP_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getDLPAPI().persistAndDeployCollection(request);
                        break;
                    }
                    // The quarantine compliance handler appears only in types 2, 4 and 6; it is
                    // the last dedicated probe before the generic path in each of them.
                    if (QuarantinePolicyGrpConfigHandler.getInstance().isQuarantineComplianceBasedConfig(request)) {
                        returnHash = QuarantinePolicyGrpConfigHandler.getInstance().persistAndDeployCollection(request);
                        break;
                    }
                    // other configurations
                    if (MDMConfigHandler.getInstance().isMDMConfig(request)) {
                        returnHash = MDMConfigHandler.getInstance().persistCollectionPreHandling(request);
                    }
                     // Generic save-and-deploy path. Unlike a draft save, there is no
                     // kind-specific persist chain: every unmatched request is persisted by
                     // ConfigHandler, and the kinds only contribute post-handling.
                     returnHash =ConfigHandler.getInstance().persistCollection(request);
                     // Custom script post-handling comes first in this chain, directly on the
                     // persist result, whereas the draft save applies it near the end.
                     if(CustomScriptConfigHandler.getInstance().containsCustomScriptConfig(request )) {
                        returnHash = CustomScriptConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                    }
                    if( FileFolderConfigHandler.getInstance().isFileFoderConfig(request)) {
                        returnHash = FileFolderConfigHandler.getInstance().persistCollectionPostHandling(returnHash);       
                     }
                     if( MacFileFolderConfigHandler.getInstance().isMacFileFolderConfig(request)) {
                         returnHash = MacFileFolderConfigHandler.getInstance().persistCollectionPostHandling(returnHash);       
                    }
                    // The restriction kinds follow custom script in the same relative order as in
                    // the draft chain: file/folder, Mac file/folder, then wireless.
                    if( WirelessConfigHandler.getInstance().isWirelessConfig(request)) {
                        returnHash = WirelessConfigHandler.getInstance().persistCollectionPostHandling(returnHash);       
                    }
                    if( DisplayConfigHandler.getInstance().isDisplayConfig(request)) {
                        returnHash = DisplayConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                    }
                    if( WallpaperConfigHandler.getInstance().isWallPaperConfig(request)) { 
                        returnHash = WallpaperConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                     }
                     if( ShortcutConfigHandler.getInstance().isShortcutConfig(request)) { 
                        returnHash = ShortcutConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                     }
                      // Certificate post-handling here comes before the appearance, font and
                      // registry steps, an order that differs from the draft save.
                      if( InstallCertificateConfigHandler.getInstance().isCertificateConfig(request)) 
                      { 
                        returnHash = InstallCertificateConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                      }
                    if( AppearanceAndPersonalizationConfigHandler.getInstance().isAppearanceAndPersonalizationConfig(request)) {
                        returnHash = AppearanceAndPersonalizationConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                    }
                    if(FontConfigHandler.getInstance().isFontConfig(request)) {
                        returnHash = FontConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                     }
                    if(CustomRegistryConfigHandler.getInstance().isCustomRegistryConfig(request)) {
                        returnHash = CustomRegistryConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                    }
                    // USB, IP printer and MDM close the chain, with MDM last, so MDM again sees
                    // every earlier step's output.
                    if(USBConfigHandler.getInstance().isUSBConfig(request)) {
                        returnHash =USBConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                        }
                    if(IPPrinterConfigHandler.getInstance().isIPPrinterConfig(request)) {
                        returnHash =IPPrinterConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                        }
                    if(MDMConfigHandler.getInstance().isMDMConfig(request)) {
                        returnHash =MDMConfigHandler.getInstance().persistCollectionPostHandling(returnHash);
                    }
                    // Deployment happens once, after the whole post-handling chain, and receives
                    // its final Properties. Any key a post step adds is therefore present in what
                    // deployCollection is given.
                    returnHash = ConfigHandler.getInstance().deployCollection(returnHash);
                    break;
                case 3:    // modify a draft
                    // Editing a draft uses the same dedicated-handler-first rule, but test groups,
                    // system tools, target-based, package pre/post, compliance and quarantine are
                    // never probed for this type. Those requests go down the generic path.
                    if (ConfigAPIFactoryProvider.getPatchAPI().isConfigTypeMatched(request, IS_PATCH_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getPatchAPI().persistModifiedCollection(request);
                        break;
                    }
                    if (SWConfigHandler.getInstance().isSWConfig(request)) {
                        returnHash = SWConfigHandler.getInstance().persistModifiedCollection(request);
                        break;
                    }
                    if (OSXConfigHandler.getInstance().isOSXConfig(request)) {
                        returnHash = OSXConfigHandler.getInstance().persistModifiedCollection(request);
                        break;
                    }
                    if (ConfigAPIFactoryProvider.getDCMAPI().isConfigTypeMatched(request, IS_DCM_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getDCMAPI().persistModifiedCollection(request);
                        break;
                    }
                    if (ConfigAPIFactoryProvider.getBLMAPI().isConfigTypeMatched(request, IS_BLM_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getBLMAPI().persistModifiedCollection(request);
                        break;
                    }
                    if (ConfigAPIFactoryProvider.getAppCtrlAPI().isConfigTypeMatched(request, IS_AC_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getAppCtrlAPI().persistModifiedCollection(request);
                        break;
                    }
                    // DLP is asked before MC when editing a draft, the reverse of the draft-save
                    // order.
                    if (ConfigAPIFactoryProvider.getDLPAPI().isConfigTypeMatched(request, IS_DLP_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getDLPAPI().persistModifiedCollection(request);
                        break;
                    }
                    if (MCConfigHandler.getInstance().isMCConfig(request)) {
                        returnHash = MCConfigHandler.getInstance().persistModifiedCollection(request);
                        break;
                    }
                    // other configurations
                    returnHash = request;
                    // The generic edit path starts with returnHash set to the request object
                    // itself. Each matching pre-handling step is fed the previous result, unlike
                    // the draft save, where MDM pre-handling is given request directly.
                    if(DisplayConfigHandler.getInstance().isDisplayConfig(request)) {
                        returnHash = DisplayConfigHandler.getInstance().persistModifiedCollectionPreHandling(returnHash);
                     }
                     if(AppearanceAndPersonalizationConfigHandler.getInstance().isAppearanceAndPersonalizationConfig(request)) {
                        returnHash = AppearanceAndPersonalizationConfigHandler.getInstance().persistModifiedCollectionPreHandling(returnHash);
                     }
                     if(FontConfigHandler.getInstance().isFontConfig(request)) {
                        returnHash = FontConfigHandler.getInstance().persistModifiedCollectionPreHandling(returnHash);
                     }
                    if(CustomRegistryConfigHandler.getInstance().isCustomRegistryConfig(request)){
                       returnHash = CustomRegistryConfigHandler.getInstance().persistModifiedCollectionPreHandling(returnHash);
                    } 
                    // IP printer and MDM pre-handling run last, so MDM's pre-handling sees the
                    // output of display, appearance, font, registry and IP printer when those
                    // match.
                    if(IPPrinterConfigHandler.getInstance().isIPPrinterConfig(request)) {
                        returnHash = IPPrinterConfigHandler.getInstance().persistModifiedCollectionPreHandling(returnHash);
                     }
                    if(MDMConfigHandler.getInstance().isMDMConfig(request)) {
                        returnHash = MDMConfigHandler.getInstance().persistModifiedCollectionPreHandling(returnHash);
                     }  
                   // Exactly one modify call then runs on the pre-handled Properties. USB is
                   // tested first and the first match wins, while ConfigHandler takes everything
                   // else; USB has no persist branch of its own in a draft save.
                   if(USBConfigHandler.getInstance().isUSBConfig(request)) {
                        returnHash = USBConfigHandler.getInstance().persistModifiedCollection(returnHash,false);
                        }else if( FileFolderConfigHandler.getInstance().isFileFoderConfig(request)) {        // For restriction config
                         returnHash = FileFolderConfigHandler.getInstance().persistModifiedCollection(returnHash,false);
                      } else if( MacFileFolderConfigHandler.getInstance().isMacFileFolderConfig(request)) {        // For restriction config
                         returnHash = MacFileFolderConfigHandler.getInstance().persistModifiedCollection(returnHash,false);
                      }else if( WirelessConfigHandler.getInstance().isWirelessConfig(request)) {        // For restriction config
                          returnHash = WirelessConfigHandler.getInstance().persistModifiedCollection(returnHash,false);
                      }
                      else if( DisplayConfigHandler.getInstance().isDisplayConfig(request)) {        // For Settings config
                          returnHash = DisplayConfigHandler.getInstance().persistModifiedCollection(returnHash,false);
                      }
                       else  if( AppearanceAndPersonalizationConfigHandler.getInstance().isAppearanceAndPersonalizationConfig(request)) {        // For restriction config
                         returnHash = AppearanceAndPersonalizationConfigHandler.getInstance().persistModifiedCollection(returnHash,false);
                      }else if(FontConfigHandler.getInstance().isFontConfig(request)) {
                          returnHash = FontConfigHandler.getInstance().persistModifiedCollection(returnHash,false);
                      }else if(CustomRegistryConfigHandler.getInstance().isCustomRegistryConfig(request)){
                         returnHash = CustomRegistryConfigHandler.getInstance().persistModifiedCollection(returnHash,false);
                       }else if( ShortcutConfigHandler.getInstance().isShortcutConfig(request)) { 
                        returnHash = ShortcutConfigHandler.getInstance().persistModifiedCollection(returnHash,false);
                      }else if( IPPrinterConfigHandler.getInstance().isIPPrinterConfig(request)) { 
                        returnHash = IPPrinterConfigHandler.getInstance().persistModifiedCollection(returnHash,false);
                     }
                      else if(InstallCertificateConfigHandler.getInstance().isCertificateConfig(request))
                      {
                          returnHash = InstallCertificateConfigHandler.getInstance().persistModifiedCollection(returnHash,false);
                      }
                      
                      else {
                        // Catch-all modify for unmatched kinds, including wallpaper, custom script
                        // and MDM, which only get pre- or post-handling in this type.
                        returnHash = ConfigHandler.getInstance().persistModifiedCollection(returnHash);              // For non restricion config
                     }

                     // Post-handling again passes returnHash through each matching step, starting
                     // with USB and ending with MDM, each result replacing the last.
                     if(USBConfigHandler.getInstance().isUSBConfig(request)) {
                        returnHash = USBConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                        }
                     if(  FileFolderConfigHandler.getInstance().isFileFoderConfig(request)) {
                        returnHash = FileFolderConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);       
                     }
                     if(  MacFileFolderConfigHandler.getInstance().isMacFileFolderConfig(request)) {
                        returnHash = MacFileFolderConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);       
                    }
                    if( WirelessConfigHandler.getInstance().isWirelessConfig(request)) {
                        returnHash = WirelessConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);       
                    }
                    if( DisplayConfigHandler.getInstance().isDisplayConfig(request)) {
                        returnHash = DisplayConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                     }
                   if( AppearanceAndPersonalizationConfigHandler.getInstance().isAppearanceAndPersonalizationConfig(request)) {
                        returnHash = AppearanceAndPersonalizationConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                    }
                    if( WallpaperConfigHandler.getInstance().isWallPaperConfig(request)) { 
                        returnHash = WallpaperConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                     }
                     if(FontConfigHandler.getInstance().isFontConfig(request)) {
                        returnHash = FontConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                    }
                    if(CustomRegistryConfigHandler.getInstance().isCustomRegistryConfig(request)){
                        returnHash = CustomRegistryConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                      }
                      // Custom script post-handling for edits sits between registry and shortcut,
                      // the same slot the draft save gives it.
                      if( CustomScriptConfigHandler.getInstance().containsCustomScriptConfig(request )) {
                        returnHash = CustomScriptConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                    }
                    if(ShortcutConfigHandler.getInstance().isShortcutConfig(request)) {
                        returnHash = ShortcutConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                    }
                    if(IPPrinterConfigHandler.getInstance().isIPPrinterConfig(request)) {
                        returnHash = IPPrinterConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                     }
                      if(InstallCertificateConfigHandler.getInstance().isCertificateConfig(request))
                      {
                        returnHash = InstallCertificateConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                      }
                    if(MDMConfigHandler.getInstance().isMDMConfig(request)) {
                        returnHash = MDMConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                     }
                     try {
                        // previousStatus must be present as an Integer in the final Properties. If
                        // it is missing, the unboxing throws, and if it has another type the cast
                        // throws; the catch turns either into a SyMException after every persist
                        // and post-handling call above has already run.
                        Integer prevStatus = (Integer) returnHash.get("previousStatus");
                        // Dependent XMLs are regenerated for every previous status except 1 and 9.
                        // For example, a previousStatus of 3 triggers generateAllDependentXMLs,
                        // while 1 or 9 skip it.
                        if (prevStatus.intValue() != 1 && prevStatus.intValue() != 9) {
                            ConfigHandler.getInstance().generateAllDependentXMLs(returnHash);
                        }
                    }catch (Exception ex){
                        logger.log(Level.WARNING,"Exception while generating XMLs for draft configurations",ex);
                        throw new SyMException(1001,ex);
                    }
                    break;
                case 4:    // save and deploy a modified configuration
                    // Redeploying a modified collection probes in a different order from the other
                    // types: OSX and BLM come before target-based, tools and software. A request
                    // matched by more than one of these lands on the earliest in this order.
                    if (ConfigAPIFactoryProvider.getPatchAPI().isConfigTypeMatched(request, IS_PATCH_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getPatchAPI().persistAndDeployModifiedCollection(request);
                        break;
                    }
                    if (ConfigAPIFactoryProvider.getPatchAPI().isConfigTypeMatched(request, "isTestGroupDeployment")) {
                        returnHash = testGroupHandler.persistAndDeployModifiedCollection(request);
                        break;
                    }
                    // OSX is asked right after test groups here, ahead of every software-related
                    // probe, whereas the new-deploy type asks tools and software first.
                    if (OSXConfigHandler.getInstance().isOSXConfig(request)) {
                        returnHash = OSXConfigHandler.getInstance().persistAndDeployModifiedCollection(request);
                        break;
                    }
                    if (ConfigAPIFactoryProvider.getBLMAPI().isConfigTypeMatched(request, IS_BLM_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getBLMAPI().persistAndDeployModifiedCollection(request);
                        break;
                    }
                    if (TargetBasedConfigHandler.getInstance().isTargetBasedConfig(request)) {
                        returnHash = TargetBasedConfigHandler.getInstance().persistAndDeployModifiedCollection(request);
                        break;
                    }
                    if (SystemToolsHandler.getInstance().isTools(request) || SystemToolsHandler.getInstance().isTools(request)) {
                        returnHash = SystemToolsHandler.getInstance().persistAndDeployModifiedCollection(request);
                        break;
                    }
                    if (SWConfigHandler.getInstance().isSWConfig(request)) {
                        returnHash = SWConfigHandler.getInstance().persistAndDeployModifiedCollection(request);
                        break;
                    }
                    // DCM is reached only after software install, which in turn follows
                    // target-based and tools.
                    if (ConfigAPIFactoryProvider.getDCMAPI().isConfigTypeMatched(request, IS_DCM_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getDCMAPI().persistAndDeployModifiedCollection(request);
                        break;
                    }
                    if (ConfigAPIFactoryProvider.getAppCtrlAPI().isConfigTypeMatched(request, IS_AC_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getAppCtrlAPI().persistAndDeployModifiedCollection(request);
                        break;
                    }
                    if (SWPkgPrePostConfigHandler.getInstance().isSWPkgPrePostConfig(request)) {
                        returnHash = SWPkgPrePostConfigHandler.getInstance().persistAndDeployModifiedCollection(request);
                        break;
                    }
                    if (policyGrpConfigHandler.isComplianceBasedConfig(request)) {
                        returnHash = policyGrpConfigHandler.persistAndDeployModifiedCollection(request);
                        break;
                    }
                    if (ConfigAPIFactoryProvider.getDLPAPI().isConfigTypeMatched(request, IS_DLP_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getDLPAPI().persistAndDeployModifiedCollection(request);
                        break;
                    }
                    // MC is asked after DLP and before quarantine, its latest position among the
                    // request types.
                    if (MCConfigHandler.getInstance().isMCConfig(request)) {
                        returnHash = MCConfigHandler.getInstance().persistAndDeployModifiedCollection(request);
                        break;
                    }
                    if (QuarantinePolicyGrpConfigHandler.getInstance().isQuarantineComplianceBasedConfig(request)) {
                        returnHash = QuarantinePolicyGrpConfigHandler.getInstance().persistAndDeployModifiedCollection(request);
                        break;
                    }
                        // other configurations
                        returnHash = request;
                        // generateMetaData is set to the string "false" on request before the
                        // chain and to "true" on the final Properties just before deploying.
                        // Because returnHash starts as request, the first pre-handling step
                        // receives Properties holding "false".
                        request.put("generateMetaData","false");
                        // The pre-handling set differs from a draft edit: shortcut and certificate
                        // pre-handling also run here. No kind-specific modify chain follows, only
                        // the generic modify.
                        if(DisplayConfigHandler.getInstance().isDisplayConfig(request)) {
                            returnHash = DisplayConfigHandler.getInstance().persistModifiedCollectionPreHandling(returnHash);
                         }
                         if( ShortcutConfigHandler.getInstance().isShortcutConfig(request)) {
                            returnHash = ShortcutConfigHandler.getInstance().persistModifiedCollectionPreHandling(returnHash);
                       }
                       if(InstallCertificateConfigHandler.getInstance().isCertificateConfig(request))
                      {
                        returnHash = InstallCertificateConfigHandler.getInstance().persistModifiedCollectionPreHandling(returnHash);
                      }
                        if(AppearanceAndPersonalizationConfigHandler.getInstance().isAppearanceAndPersonalizationConfig(request)) {
                            returnHash = AppearanceAndPersonalizationConfigHandler.getInstance().persistModifiedCollectionPreHandling(returnHash);
                         }
                         if( FontConfigHandler.getInstance().isFontConfig(request)) {
                            returnHash = FontConfigHandler.getInstance().persistModifiedCollectionPreHandling(returnHash);
                         }
                        if(CustomRegistryConfigHandler.getInstance().isCustomRegistryConfig(request)){
                           returnHash = CustomRegistryConfigHandler.getInstance().persistModifiedCollectionPreHandling(returnHash);
                        }   
                        if(IPPrinterConfigHandler.getInstance().isIPPrinterConfig(request)) {
                        returnHash = IPPrinterConfigHandler.getInstance().persistModifiedCollectionPreHandling(returnHash);
                         }
                         if(MDMConfigHandler.getInstance().isMDMConfig(request)) {
                            returnHash = MDMConfigHandler.getInstance().persistModifiedCollectionPreHandling(returnHash);
                         }  
                         // Every request that reaches this line is modified by the generic
                         // handler, whatever its kind. The USB, file/folder or wireless modify
                         // calls used in the draft-edit chain are not called here.
                         returnHash = ConfigHandler.getInstance().persistModifiedCollection(returnHash);
                     // Custom script post-handling runs first, then USB, then the rest, each step
                     // feeding the next.
                     if( CustomScriptConfigHandler.getInstance().containsCustomScriptConfig(request )) {
                        returnHash = CustomScriptConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                     }
                     if( USBConfigHandler.getInstance().isUSBConfig(request)) {
                        returnHash =USBConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                        }
                     if(  FileFolderConfigHandler.getInstance().isFileFoderConfig(request)) {
                        returnHash = FileFolderConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);       
                     }
                     if(  MacFileFolderConfigHandler.getInstance().isMacFileFolderConfig(request)) {
                        returnHash = MacFileFolderConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);       
                    }
                    if( WirelessConfigHandler.getInstance().isWirelessConfig(request)) {
                        returnHash = WirelessConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);       
                    }
                    if( DisplayConfigHandler.getInstance().isDisplayConfig(request)) {
                        returnHash = DisplayConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                     }
                     // Wallpaper post-handling follows display and precedes shortcut and
                     // certificate, as in the new-deploy path.
                     if( WallpaperConfigHandler.getInstance().isWallPaperConfig(request)) { 
                        returnHash = WallpaperConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                     }
                     if(ShortcutConfigHandler.getInstance().isShortcutConfig(request)) {
                        returnHash = ShortcutConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                    }
                     if(InstallCertificateConfigHandler.getInstance().isCertificateConfig(request))
                    {
                        returnHash = InstallCertificateConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                    }
                     if(AppearanceAndPersonalizationConfigHandler.getInstance().isAppearanceAndPersonalizationConfig(request)) {
                        returnHash = AppearanceAndPersonalizationConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                     }
                     if( FontConfigHandler.getInstance().isFontConfig(request)) {
                        returnHash = FontConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                     }
                     if(CustomRegistryConfigHandler.getInstance().isCustomRegistryConfig(request)) {
                        returnHash = CustomRegistryConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                    }
                    if(IPPrinterConfigHandler.getInstance().isIPPrinterConfig(request)) {
                        returnHash = IPPrinterConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                     }
                    // MDM post-handling is again the final step before generateMetaData is
                    // switched and deployment runs.
                    if(MDMConfigHandler.getInstance().isMDMConfig(request)) {
                        returnHash = MDMConfigHandler.getInstance().persistModifiedCollectionPostHandling(returnHash);
                     }
                    // Written after all post steps and before deployCollection. If the last step
                    // returned null, this put throws NullPointerException.
                    returnHash.put("generateMetaData","true");
                    // As in the new-deploy type, one deploy call closes the generic path and its
                    // result is what the caller receives.
                    returnHash = ConfigHandler.getInstance().deployCollection(returnHash);
                    break;
                // collectionId and userName are read up front for the handlers that take ids,
                // while patch, inventory, DCM, BLM, application control and DLP deploy from the
                // whole request. The nested conditional picks the first matching kind, so the
                // order of its tests decides routing just like the if-chains elsewhere.
                case 5: Long collectionId = (Long) request.get("collectionId");    // deploy a draft
                    // A missing userName yields null, which is passed to the id-based deploy calls
                    // as is.
                    String userName = (String) request.get("userName");
                    // InventoryConfigHandler is probed through a static method, and a new instance
                    // is created only when it matches. Inventory is routed only by this request
                    // type.
                    returnHash = ConfigAPIFactoryProvider.getPatchAPI().isConfigTypeMatched(request, IS_PATCH_CONFIG)  ? ConfigAPIFactoryProvider.getPatchAPI().deployCollection(request)
                    : SWConfigHandler.getInstance().isSWConfig(request)  ? SWConfigHandler.getInstance().deployCollection(collectionId, userName)                 // For softwareInstall Config
                    : OSXConfigHandler.getInstance().isOSXConfig(request)  ? OSXConfigHandler.getInstance().deployCollection(collectionId, userName)                 // For OSX Config
                    : InventoryConfigHandler.isInvConfig(request)  ? (new InventoryConfigHandler()).deployCollection(request)             // For inventory config
                    : ConfigAPIFactoryProvider.getDCMAPI().isConfigTypeMatched(request, IS_DCM_CONFIG) ? ConfigAPIFactoryProvider.getDCMAPI().deployCollection(request)
                    : ConfigAPIFactoryProvider.getBLMAPI().isConfigTypeMatched(request, IS_BLM_CONFIG) ? ConfigAPIFactoryProvider.getBLMAPI().deployCollection(request)
                    : ConfigAPIFactoryProvider.getAppCtrlAPI().isConfigTypeMatched(request, IS_AC_CONFIG) ? ConfigAPIFactoryProvider.getAppCtrlAPI().deployCollection(request)
                            : ConfigAPIFactoryProvider.getDLPAPI().isConfigTypeMatched(request, IS_DLP_CONFIG) ? ConfigAPIFactoryProvider.getDLPAPI().deployCollection(request)
                            : MCConfigHandler.getInstance().isMCConfig(request) ? MCConfigHandler.getInstance().deployCollection(collectionId, userName)
                    : ConfigHandler.getInstance().deployCollection(collectionId, userName);         // other configurations
                    break;
                // collectionId was declared in the previous case and is assigned afresh here; this
                // is legal because a switch body is one scope. Each delete handler receives only
                // the id, not the request.
                case 6: collectionId = (Long) request.get("collectionId");    // delete a collection
                    // Delete routing checks target-based first and has no patch, OSX or software
                    // branch, so those kinds fall through to the generic delete.
                    if (TargetBasedConfigHandler.getInstance().isTargetBasedConfig(request))
                    {
                        returnHash = TargetBasedConfigHandler.getInstance().deleteCollection(collectionId);
                    }
                    else if (SWPkgPrePostConfigHandler.getInstance().isSWPkgPrePostConfig(request))
                    {
                        returnHash = SWPkgPrePostConfigHandler.getInstance().deleteCollection(collectionId);
                    }
                    else if (ConfigAPIFactoryProvider.getBLMAPI().isConfigTypeMatched(request, IS_BLM_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getBLMAPI().deleteCollection(collectionId);
                    }
                    else if (ConfigAPIFactoryProvider.getPatchAPI().isConfigTypeMatched(request, "isTestGroupDeployment")) {
                        returnHash = testGroupHandler.deleteCollection(collectionId);
                    }
                    else if (ConfigAPIFactoryProvider.getDCMAPI().isConfigTypeMatched(request, IS_DCM_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getDCMAPI().deleteCollection(collectionId);
                    }
                    else if (ConfigAPIFactoryProvider.getAppCtrlAPI().isConfigTypeMatched(request, IS_AC_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getAppCtrlAPI().deleteCollection(collectionId);
                    }  else if (policyGrpConfigHandler.isComplianceBasedConfig(request)) {
                        returnHash = policyGrpConfigHandler.deleteCollection(collectionId);
                    }  else if (ConfigAPIFactoryProvider.getDLPAPI().isConfigTypeMatched(request, IS_DLP_CONFIG)) {
                        returnHash = ConfigAPIFactoryProvider.getDLPAPI().deleteCollection(collectionId);
                    }  else if (MCConfigHandler.getInstance().isMCConfig(request)) {
                        returnHash = MCConfigHandler.getInstance().deleteCollection(collectionId);
                    }  else if (QuarantinePolicyGrpConfigHandler.getInstance().isQuarantineComplianceBasedConfig(request)) {
                        returnHash = QuarantinePolicyGrpConfigHandler.getInstance().deleteCollection(collectionId);
                    }  else  {
                        // Generic delete: after ConfigHandler removes the collection,
                        // CleanupSpecificConfigfiles runs for the same id. Only the file/folder,
                        // Mac file/folder and custom script kinds get their own delete
                        // post-handling, and their return values are discarded, so returnHash
                        // stays what deleteCollection returned.
                        returnHash = ConfigHandler.getInstance().deleteCollection(collectionId);
                    ConfigHandler.getInstance().CleanupSpecificConfigfiles(collectionId);
                    if( FileFolderConfigHandler.getInstance().isFileFoderConfig(request)) {
                         FileFolderConfigHandler.getInstance().deleteCollectionPostHandling(collectionId);
                    }
                    if( MacFileFolderConfigHandler.getInstance().isMacFileFolderConfig(request)) {
                        MacFileFolderConfigHandler.getInstance().deleteCollectionPostHandling(collectionId);
                   }
                   if( CustomScriptConfigHandler.getInstance().containsCustomScriptConfig(request )) {
                        CustomScriptConfigHandler.getInstance().deleteCollectionPostHandling(collectionId);
                   }
                }
                    break;
                // Suspend and resume skip every kind probe and always go to ConfigHandler with the
                // id and userID, whatever kind the collection is.
                case 7: collectionId = (Long) request.get("collectionId");    // suspend a collection
                    // userID is declared here and reassigned by types 8, 9 and 10, which all share
                    // the switch scope.
                    Long userID = (Long) request.get("userID");
                    returnHash = ConfigHandler.getInstance().suspendCollection(collectionId, userID);
                    break;
                // Mirrors suspend, reading the same collectionId and userID keys and returning
                // ConfigHandler's result directly.
                case 8: collectionId = (Long) request.get("collectionId");    // resume a collection
                    userID = (Long) request.get("userID");
                    returnHash = ConfigHandler.getInstance().resumeCollection(collectionId, userID);
                    break;
                // Trash takes a List under collectionIds rather than a single id. The List is cast
                // raw, so its element types are not checked here.
                case 9: List collectionIds = (List) request.get("collectionIds");    // move collections to trash
                    userID = (Long) request.get("userID");
                    // Trash runs three steps in order. ConfigHandler moves the ids, the
                    // modern-configuration handler starts removal for the same list, and the WOL
                    // scheduler is removed only if PatchConfigHandler reports the list as patch or
                    // SP config.
                    ConfigHandler.getInstance().moveCollectionsToTrash(collectionIds, userID);
                    ModernConfigurationHandler.getInstance().initiateRemovalForModernCollection(collectionIds, userID);
                    if (PatchConfigHandler.getInstance().isPatchOrSPConfig(collectionIds)) {
                        PatchConfigHandler.getInstance().removeWOLScheduler(collectionIds);
                    }
                    // None of the trash steps produces a result, so the request itself is
                    // returned.
                    returnHash = request;
                    break;
                // Restore works on a single id. The WOL scheduler update is decided from request
                // through isPatchConfig or isPatchUninstallConfig, unlike trash, which checks the
                // id list.
                case 10: collectionId = (Long) request.get("collectionId");    // restore a collection from trash
                    userID = (Long) request.get("userID");
                    returnHash = ConfigHandler.getInstance().restoreCollnFromTrash(collectionId, userID);
                    if (PatchConfigHandler.getInstance().isPatchConfig(request)||PatchConfigHandler.getInstance().isPatchUninstallConfig(request)) {
                        PatchConfigHandler.getInstance().updateWOLScheduler(collectionId);
                    }
                    break;
        }
        // Returns null for any requestType outside 1 to 10; otherwise it returns the last
        // assignment made in the chosen case.
        return returnHash;
    }
}
