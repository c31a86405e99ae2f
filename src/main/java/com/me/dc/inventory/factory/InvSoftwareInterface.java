/*
 * Declares the software inventory calls a service can offer, such as categories, groups,
 * prohibited software and its mail alerts, auto-uninstall, metering rules, licences, editions and
 * file streaming. Every method is a default that throws DCAPIException with error code
 * INVALID_IMPL_CALL and message key dc.common.api.invalid_impl_call. An implementation therefore
 * compiles while overriding only the calls it supports, and any call it leaves alone fails at run
 * time instead of returning a value. The methods share no state and need no call order. Results
 * come back as raw Hashtable, Map, List or JSONObject values whose contents the implementation
 * decides.
 */
package com.me.dc.inventory.factory;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.ems.framework.common.api.utils.FileStreamingOutput;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 *
 * Exposes method names for software calls
 */
public interface InvSoftwareInterface
{
    /**
     * Each method below uses this same default body. The exception carries an empty argument
     * array, so the message key has no values to fill in. An implementation gets category creation
     * only by overriding this exact signature, including the HttpServletRequest and techID
     * parameters.
     */
    default Hashtable createCategory(Long categoryID, Map postData, Long customerId, HttpServletRequest servletRequest, Long techID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * An implementation that does not override this keeps the throwing default. A caller going
     * through this interface then gets INVALID_IMPL_CALL rather than null or an empty Hashtable,
     * so callers must be ready to handle that DCAPIException.
     */
    default Hashtable createSoftwareGroup(Long parentSoftwareID, Long customerId, Map postData, Long techID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * Differs from getSoftwareList only by the softwareType argument. The two are separate
     * defaults, so overriding one leaves the other throwing. offset and limit are boxed Integer,
     * so null can reach an override.
     */
    default List<Hashtable> getLicenseSoftwareList(String softwareName, Long technicianID, Integer offset, Integer limit, String softwareType) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * Identifies the caller by customerID and loginID, whereas getSoftwareForCategory takes a
     * whole DCUser. Overriding one of these signatures does nothing for the other.
     */
    default List<Hashtable> getSoftwareForGrouping(String softwareName, Integer offset, Integer limit, Long customerID, Long loginID, String osType) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * Returns a raw List, so unlike the List<Hashtable> lookups around it, only the implementation
     * fixes the element type, and callers must cast.
     */
    default List getSoftwareForCategory(String softwareName, Integer offset, Integer limit, Long customerId, DCUser dcUser, String osType) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default List<Hashtable> getSoftwareList(String softwareName, Long technicianID, Integer offset, Integer limit) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * accessType is a primitive int here, while assignAccessType takes a Long, so this method can
     * never receive null for it.
     */
    default Hashtable updateProhibitedSoftwareStatus(Long customerID, Map postData, int accessType, Long loginID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * Has the widest set of arguments among the lookups: software, exclusion type, domain,
     * customer and login, plus search text and paging. This level applies no defaults, so each
     * value reaches an override exactly as passed.
     */
    default List getExclusions(Long softwareID, String exclusionType, Long domainID, Long customerID, Long loginID, String searchString, Integer offset, Integer limit) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * saveExcludedResources and getExcludedResources share the softwareID and customer arguments,
     * but nothing here links them. Each keeps throwing until it is overridden on its own.
     */
    default Hashtable saveExcludedResources(Long softwareID, Long customerID, Map postData, Long loginID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * The return type is the concrete ArrayList, so an override cannot return any other List
     * implementation.
     */
    default ArrayList getDomainsManagedByTech(Long loginID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable getExcludedResources(Long softwareID, Long customerId, Long loginID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable getEmailAlertDetails(Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * Takes the same customerID and postData pair as updateProhibitEmailAlerts. Overriding the
     * update does not enable the test mail, because each default throws separately.
     */
    default Hashtable sendTestMail(Map postData, Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable updateProhibitEmailAlerts(Long customerID, Map postData) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable getAutoUninstallPolicyDetails(Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable updateAutoUninstallPolicy(Long customerID, Map postData) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * This is the only method with no parameters, so any customer or user context an override
     * needs must come from the implementation itself, not from the caller.
     */
    default Hashtable updateSystemsWithProhibitedSoftware() throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable getUserRequestedDetails(Long softwareID, Long resourceID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * Uses the same softwareID and resourceID pair as getUserRequestedDetails, and also takes
     * customerID and the approval data in postData.
     */
    default Hashtable updateUserRequestApprovalStatus(Long customerID,Long softwareID, Long resourceID, Map postData) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable getProhibitSoftwareMessageBoxInfo(DCUser dcUser, Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * searchString, offset and limit are all passed through as objects, so null can reach an
     * override for any of them.
     */
    default List getAvailableRules( Long customerID, String searchString, Integer offset, Integer limit) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable getRuleDetails( Long ruleID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable getRuleUsageDetails( Long ruleID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * Takes both userName and techID along with customerID and ruleID, with the rule fields in
     * postData. An override must accept all five, even if it uses fewer.
     */
    default Hashtable addOrUpdateSWMeteringRuleDetails( Long customerID, Long ruleID,  Map postData, String userName, Long techID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * ruleIds is a String array, the same type getRuleIDS returns, so that result can be passed
     * straight in. action is a free String that this interface does not restrict.
     */
    default Hashtable updateMeteringRule( Long customerID, String[] ruleIds, String action, DCUser dcUser) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * A caller that chains this with updateMeteringRule needs both methods overridden, since
     * either default on its own throws before the chain completes.
     */
    default String[] getRuleIDS(Map postData) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * limit is a primitive int, unlike the Integer paging arguments elsewhere, so it always
     * arrives as a number. There is also no offset parameter.
     */
    default List<Hashtable> fetchRecentlyInstalledSoftware(Long customerID, Long loginID, int limit) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * Returns a Map rather than a Hashtable, and like getLicenseDetails it also receives an
     * absolute URI from the caller.
     */
    default Map fetchSoftwareDetails(Long softwareID, Long licenseID, DCUser dcUser, URI absolutePath) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable getSilentSwitches(Long softwareID, Long softwareInstalledID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * getSilentSwitches and this method are keyed by the same softwareID, but they are overridden
     * separately. Saving can work while reading still throws.
     */
    default Hashtable saveSilentSwitches(Long softwareID, Map silentSwitchesMap, Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable uninstallSoftware(Long softwareID, Map softwareUninstallPropsMap, Long loginID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * The three assign calls order their arguments differently: here licenseType comes first,
     * while assignAccessType puts customerID first and assignCategory puts categoryID first. Each
     * override must match its own order.
     */
    default Hashtable assignLicenseType(Long licenseType, Map postData, Long loginId) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable assignAccessType(Long customerID, Long accessType, Map postData, Long loginID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable assignCategory(Long categoryID, Map postData, Long customerID, Long loginID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable listAllCategories(Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable checkSWCategoryExists(Long categoryID, String categoryName) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable addComment(Long softwareID, String comment) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable getSoftwareMessageBoxInfo(Long technicianID, Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable getCategoryDetails(Long categoryID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * categoryList is a raw List, so the compiler does not check the type of the IDs it holds.
     */
    default Hashtable deleteSoftwareCategory(Long customerID, List categoryList) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default List getCategoriesList(Map postData) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable getGroupDetails(Long groupID, Long customerId) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable deleteGroup(Long groupID, Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable addLicense(Long customerId, Long loginID, Map licenseDetailsMap) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable saveLicenseDetails(Map csvFileDetails, Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * requestSource and the servlet request reach an override together with the raw list of
     * licence detail IDs. The HttpServletRequest is one of only two request objects this interface
     * passes in.
     */
    default Hashtable deleteLicenseDetails(Long swID, List licDetailsIDs, Long customerID, Long requestSource, HttpServletRequest httpServletRequest) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * getManagedComputersList and getSWInstalledComputersList have the same parameter list, so
     * only the method name decides which one an implementation must override.
     */
    default List<Hashtable> getManagedComputersList(Long softwareID, Long technicianID,Map postData) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default List<Hashtable> getSWInstalledComputersList(Long softwareID, Long technicianID,Map postData) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default List<Map<String, Object>> getAvailableDomains(Long softwareID, Long licenseID, Long technicianID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * Takes the same kind of CSV details Map as saveLicenseDetails, but returns a Map rather than
     * a Hashtable.
     */
    default Map importComputersForAssociation(Map csvFileDetails, Long technicianID, Long customerId) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default List getLicenseEditionList(Long customerID, Long inclusiveEditionID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable saveLicenseEdition(Long licenseEditionID, Map licenseEditionDetails, Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * Returns a boxed Boolean, whereas deleteLicenseFiles returns a primitive boolean, so only
     * this method can pass a null result back to callers.
     */
    default Boolean deleteLicenseEdition(Long licenseEditionID, Long customerID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable getLicenseDetails(Long swID, Long licenseDetailsID, URI absolutePath) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default boolean deleteLicenseFiles(Long swID, Long licenseDetailsID, String fileType) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * This is the only method that returns an org.json JSONObject rather than a collection type.
     */
    default JSONObject getLicenseFileDetails(Long swID, Long licenseDetailsID, String fileType) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default List getLicesesForSW(Long swID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default Hashtable updateLicenseDetails(Long softwareID, Long licenseDetailsID, Long customerID, Map licenseDetailsMap, Long loginID) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * getFileStreamingOutput is overloaded for File and String, and each overload has its own
     * throwing default. An implementation that overrides only the File form still throws
     * INVALID_IMPL_CALL when called with a path string.
     */
    default FileStreamingOutput getFileStreamingOutput(File file) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    default FileStreamingOutput getFileStreamingOutput(String filePath) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }

    /**
     * Takes a list of customer IDs instead of a single customerID, which makes it the one lookup
     * here that covers several customers in one call.
     */
    default List<Hashtable> getSoftwareNames(String softwareName, Long technicianID, Integer offset, Integer limit, List customerIdList) throws DCAPIException {
        throw new DCAPIException(DCAPIErrorCodes.INVALID_IMPL_CALL,"dc.common.api.invalid_impl_call", new String[0]);
    }
}
