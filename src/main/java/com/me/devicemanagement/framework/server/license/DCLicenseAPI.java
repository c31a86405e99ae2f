/*
 * Declares the counts and limit checks a product supplies: licensed totals come back as strings
 * while managed counts come back as ints, and several checks take a managed or total count as
 * their argument.
 */
package com.me.devicemanagement.framework.server.license;

/**
 * The product's counts of licensed and managed computers and servers, set under DM_DC_LICENSE_API_CLASS. Licensed
 * counts are strings: a number, or "unlimited".
 */
public interface DCLicenseAPI {

    String getNoOfComutersManaged();

    String getNoOfWorkstationEndpointLicense();

    String getPurchasedComputerCount();

    /**
     * This returns the wrapper Boolean, so a caller that unboxes it must allow for null.
     */
    Boolean isEndpointLimitReachedForMSP(Long customerID);

    String getNoOfServerEndpointLicense();

    boolean isComputerLicenseReached(int managedCompCount);

    boolean isComputerLicenseLimitExceed(int managedCompCount);

    boolean isDCLicenseLimitExceed();

    boolean isDCLicenseLimitReached();

    boolean isManagedMacAddress(String macAddress, Long customerID);

    int getManagedComputersCount();

    int getManagedServersCount();

    int getUnifiedMCAndImgDeploymentCount();

    /**
     * The filters are wrapper types, so null can be passed for any of them.
     */
    int getUnifiedMCAndImgDeploymentCount(String domainName, Integer agentStatus, Boolean isServer);

    boolean isModernManagementEnabled();

    String getNoOfServersLicense();

    boolean isServerLicenseLimitExceed(int managedServerCount);

    boolean isServerLicenseReached(int managedServerCount);

    boolean isServerPropertyPresent();

    boolean isTotalMachinesLimitExceed(int totalMachines);

    boolean isTotalMachineLimitReached(int totalMachines);

    int getManagedComputersCount(String domainName);

    int getManagedComputersCount(boolean onlyComputers);

    int getAllSoMComputersCount(String domainName);

    int getAllSoMComputersCount(boolean onlyComputers);

    int getManagedServersCount(String domainName);

    int getManagedMobileDevicesCount();
}
