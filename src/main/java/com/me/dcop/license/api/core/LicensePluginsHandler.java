package com.me.dcop.license.api.core;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.dcop.license.api.v1.model.NewLicenseDetails;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registers license plugin implementation classes and aggregates their results.
 */
public class LicensePluginsHandler {

    private static Logger logger = Logger.getLogger("LicenseLogger");
    
    private LicensePluginsHandler() {	
    }
    
    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that construction thread-safe.
     */
    private static class InstanceHolder {
		static final LicensePluginsHandler CLASS_INSTANCE = new LicensePluginsHandler();
	}

    public static LicensePluginsHandler getInstance() {
    	return InstanceHolder.CLASS_INSTANCE;
    }

	/**
	 * Holds class names, not instances, so each aggregation call creates fresh plugin objects.
	 * Registering the same name twice keeps one entry. The order in which plugins run is not
	 * specified.
	 */
	private Set<String> implClasses = new HashSet<>();

	
	/**
	 * This method is used to register an implementation of LicensePluginsInterface.
	 * @param className the implementation class name
	 * @throws Exception if the class cannot be instantiated
	 */
	public void registerPluginImpl(String className) throws Exception {
		try {
			// Instantiates the class once as a check. A class that cannot be loaded, has no
			// accessible no-arg constructor, or does not implement the interface is logged and
			// rethrown, and it is not registered.
			isValidClass(className);
			implClasses.add(className);
			logger.log(Level.INFO, "Impl class registered in LicensePluginsHandler: " + className);
		} catch (Exception e) { 
			logger.log(Level.SEVERE, "Unable to instantiate the class "+className, e);
			throw e;
		}
	}

	/**
	 * This method is used to deregister an implementation of LicensePluginsInterface.
	 * 
	 * @param className the implementation class name
	 */
	public void deregisterPluginImpl(String className) {
		implClasses.remove(className);
	}

	/**
	 * This method is used to get Set of the implementing classes.
	 * 
	 * @return Set of the implementing class names.
	 */
	private Set<String> getImplClassNames() {
		return implClasses;
	}

	/**
	 * This method is used to get instances of the implementing classes.
	 * 
	 * @return list of implementation objects
	 */
	private List<LicensePluginsInterface> getImplClassObjects() {
		List<LicensePluginsInterface> objects = new ArrayList<>();
		Set<String> implClassesList = getImplClassNames();
		// Classes that fail to instantiate at this point are logged and skipped, so aggregation
		// continues with the remaining plugins.
		for (String implClassStr : implClassesList) {
			LicensePluginsInterface object = getObject(implClassStr);
			if(object !=null) {
				objects.add(getObject(implClassStr));
			}
		}
		return objects;
	}

	/**
	 * Checks that the class can be loaded and instantiated as a LicensePluginsInterface.
	 * 
	 * @param className
	 * @throws Exception if the class cannot be instantiated
	 */

	private void isValidClass(String className) throws Exception {
		LicensePluginsInterface object = null;
			Class classDefinition = Class.forName(className);
			object = (LicensePluginsInterface) classDefinition.newInstance();
	}
	
	/**
	 * Returns null after logging if loading, instantiation or the cast fails.
	 */
	private LicensePluginsInterface getObject(String className) {
		LicensePluginsInterface object = null;
		try {
			Class classDefinition = Class.forName(className);
			object = (LicensePluginsInterface) classDefinition.newInstance();
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Unable to instantiate the class "+className, e);
		}
		return object;
	}
	
	public List<Map<String, Object>> getAllLicenseDetails() {
		List<Map<String, Object>> allLicenseDetails = new ArrayList<>();
		List<LicensePluginsInterface> implClassObjects = getImplClassObjects();	
		for (LicensePluginsInterface implClass: implClassObjects) {
			allLicenseDetails.addAll(implClass.getLicenseDetails());
		}
		return allLicenseDetails;
	}
	
	public List<Map<String, Map<String, Object>>> getAllShortfallDetails(Map<String, Object> productDiffMap) {
		List<Map<String, Map<String, Object>>> allShortfallDetails = new ArrayList<>();
		List<LicensePluginsInterface> implClassObjects = getImplClassObjects();
		for (LicensePluginsInterface implClass: implClassObjects) {
			allShortfallDetails.addAll(implClass.getShortfallDetails(productDiffMap));
		}
		return allShortfallDetails;
	}

	/**
	 * Stops at the first plugin that throws, so later plugins are not validated.
	 */
	public void performLicenseValidations(Map<String, Object> licenseUpgradeDetails) throws DCAPIException {
		List<LicensePluginsInterface> implClassObjects = getImplClassObjects();
		for (LicensePluginsInterface implClass: implClassObjects) {
			implClass.validateLicenseDetails(licenseUpgradeDetails);
		}
	}

	/**
	 * Fills the caller's map in place. When two plugins return the same key, the one that runs
	 * last wins, and that order follows the HashSet.
	 */
	public void getFeatureAddonsStatus(Map<String, Boolean> addonsStatusMap) {
		List<LicensePluginsInterface> implClassObjects = getImplClassObjects();
		for (LicensePluginsInterface implClass: implClassObjects) {
			addonsStatusMap.putAll(implClass.getFeatureAddonsStatus());
		}
	}

    /**
     * Any plugin exception propagates and the entries collected so far are discarded.
     */
    public List<Map<String, Object>> getModuleAddonDowngradeDetails(NewLicenseDetails newLicenseDetails) throws Exception {
        List<Map<String, Object>> addOnShortfallDetails = new ArrayList<>();
        List<LicensePluginsInterface> implClassObjects = getImplClassObjects();
        for (LicensePluginsInterface implClass: implClassObjects) {
            addOnShortfallDetails.addAll(implClass.getModuleAddonDowngradeDetails(newLicenseDetails));
        }
        return addOnShortfallDetails;
    }
}
