/*
 * Builds the Properties for a configuration request by routing it to a per-type handler chosen
 * from the configuration ids found in the ConfigCollection. A single configuration goes to one
 * handler, picked by the first matching id test, with ConfigHandler as the fallback. A collection
 * first gets ConfigHandler's generic properties, then has the output of each matching per-id
 * handler merged over them in list order. Every handler receives the same collection object,
 * action and login id, so the handlers decide which part of the collection they read.
 */
package com.me.dc.configuration.core;

import com.adventnet.sym.server.config.ConfigHandler;
import com.adventnet.sym.server.config.CustomRegistryConfigHandler;
import com.adventnet.sym.server.config.CustomScriptConfigHandler;
import com.adventnet.sym.server.config.DisplayConfigHandler;
import com.adventnet.sym.server.config.FileFolderConfigHandler;
import com.adventnet.sym.server.config.FontConfigHandler;
import com.adventnet.sym.server.config.IPPrinterConfigHandler;
import com.adventnet.sym.server.config.InstallCertificateConfigHandler;
import com.adventnet.sym.server.config.MDMConfigHandler;
import com.adventnet.sym.server.config.MacFileFolderConfigHandler;
import com.adventnet.sym.server.config.OSXConfigHandler;
import com.adventnet.sym.server.config.SWConfigHandler;
import com.adventnet.sym.server.config.ShortcutConfigHandler;
import com.adventnet.sym.server.config.WallpaperConfigHandler;
import com.adventnet.sym.server.config.WirelessConfigHandler;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.configuration.api.v1.model.ConfigCollection;
import com.me.dc.configuration.api.v1.util.ConfigCollectionUtil;
import com.me.dc.integration.mdm.ModernConfigurationHandler;
import com.me.dc.server.factory.ConfigAPIFactoryProvider;
import com.me.dc.vulnerability.core.handler.MCConfigHandler;

import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class ConfigPropsHandler {
    private Logger logger;
    
    public ConfigPropsHandler() {
        this.logger = Logger.getLogger("ConfigLogger");
    }
    
    /**
     * Exceptions thrown by ConfigCollectionUtil or by any handler are not caught here and go
     * straight to the caller.
     */
    public Properties constructConfigPropsHandler(final int requestType, final ConfigCollection collnObj, final String action, final Long loginId) throws DCAPIException {
        // Stays null when requestType is neither 1 nor 2, since no case matches, and that null is
        // what the caller gets.
        Properties returnProps = null;
        switch (requestType) {
            // single configuration
            case 1: {
                // Only one id is read here. The tests below are tried top to bottom and each ends
                // with break, so the first matching test alone decides the handler. For example,
                // id 415 misses the first group, matches the 121/415/815 test and goes to
                // CustomScriptConfigHandler.
                final int configId = ConfigCollectionUtil.getInstance().getConfigIdFromSinlgeConfigObj(collnObj);
                if (configId == 406 || configId == 405 || configId == 408 || configId == 410 || configId == 411 || configId == 413 || configId == 407 || configId == 414) {
                    returnProps = OSXConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 121 || configId == 415 || configId == 815) {
                    returnProps = CustomScriptConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 137) {
                    returnProps = FontConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 102) {
                    returnProps = DisplayConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 120) {
                    returnProps = IPPrinterConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 135) {
                    returnProps = InstallCertificateConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 114) {
                    returnProps = ShortcutConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 110) {
                    returnProps = CustomRegistryConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 133) {
                    returnProps = WirelessConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 130) {
                    returnProps = FileFolderConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 416) {
                    returnProps = MacFileFolderConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 451 || configId == 124 || configId == 803) {
                    returnProps = SWConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                // This test and the next four get their handler from ConfigAPIFactoryProvider
                // instead of a singleton, so the implementation used is whatever the provider
                // returns at call time.
                if (configId == 151 || configId == 401 || configId == 800 || configId == 153) {
                    returnProps = ConfigAPIFactoryProvider.getPatchAPI().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 1020) {
                    returnProps = ConfigAPIFactoryProvider.getBLMAPI().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 2000 || configId == 2001) {
                    returnProps = ConfigAPIFactoryProvider.getAppCtrlAPI().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 1010) {
                    returnProps = ConfigAPIFactoryProvider.getDCMAPI().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 2030) {
                    returnProps = ConfigAPIFactoryProvider.getDLPAPI().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                // The modern-configuration check runs before the 1000/3001 and 418 tests, so if
                // isModernConfig reports true for one of those ids, the MDM handler takes it.
                // Moving this test changes routing. A new MDMConfigHandler is built on every call
                // instead of a shared instance.
                if (ModernConfigurationHandler.getInstance().isModernConfig(configId)) {
                    returnProps = new MDMConfigHandler().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 1000 || configId == 3001) {
                    returnProps = MCConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                if (configId == 418) {
                    returnProps = WallpaperConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    break;
                }
                // Any id not matched above falls back to the generic ConfigHandler, so this case
                // never leaves returnProps at its null default unless that handler itself returns
                // null.
                returnProps = ConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                break;
            }
            // configuration collection
            case 2: {
                // Declared outside the loop and never reset. When an id matches no branch, the
                // previous id's properties are merged again, which rewrites the same keys with the
                // same values and leaves returnProps unchanged.
                Properties collnProps = null;
                final List configIdList = ConfigCollectionUtil.getInstance().getConfigIdListFromConfigObj(collnObj);
                // The generic properties form the base map, and the loop adds to it in place, so
                // per-handler keys overwrite generic keys of the same name.
                returnProps = ConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                // Ids are handled in list order and later merges overwrite earlier ones. For the
                // list [121, 999, 137], the script properties are merged, 999 matches nothing and
                // re-merges the script properties with no effect, then the font properties are
                // merged and win on any shared key.
                for (int i = 0; i < configIdList.size(); ++i) {
                    // The list is raw, so a non-Integer element throws ClassCastException here and
                    // a null element throws NullPointerException on unboxing.
                    final int id = (Integer) configIdList.get(i);
                    // Fewer ids get their own handler here than in the single case. Ids such as
                    // 406, 416, 151 or 418 add nothing beyond the generic base and any repeated
                    // earlier result.
                    if (id == 121) {
                        collnProps = CustomScriptConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    }
                    else if (id == 137) {
                        collnProps = FontConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    }
                    else if (id == 102) {
                        collnProps = DisplayConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    }
                    else if (id == 120) {
                        collnProps = IPPrinterConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    }
                    else if (id == 135) {
                        collnProps = InstallCertificateConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    }
                    else if (id == 114) {
                        collnProps = ShortcutConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    }
                    else if (id == 110) {
                        collnProps = CustomRegistryConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    }
                    else if (id == 133) {
                        collnProps = WirelessConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    }
                    else if (id == 130) {
                        collnProps = FileFolderConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    }
                    else if (ModernConfigurationHandler.getInstance().isModernConfig(id)) {
                        // A new MDMConfigHandler is created on each call, and its result is merged
                        // like the branches above.
                        collnProps = new MDMConfigHandler().constructSingleConfigProps(collnObj, action, loginId);
                    }
                    else if (id == 1000 || id == 3001) {
                        collnProps = MCConfigHandler.getInstance().constructSingleConfigProps(collnObj, action, loginId);
                    }
                    // Skips ids that come before any branch has matched, while collnProps is still
                    // null.
                    if (collnProps != null) {
                        returnProps.putAll(collnProps);
                    }
                }
                break;
            }
        }
        // In case 2 this is the object returned by ConfigHandler, changed in place by the merges
        // and not copied.
        return returnProps;
    }
}
