/*
 * Answers license-limit questions for computers, servers, endpoints and mobile devices. It reads
 * module properties from the LicenseProvider singleton and compares them with managed counts from
 * SoMUtil and the modern-management usage listener. Count getters return strings that may be
 * "unlimited" or a free-edition count, so the limit checks parse them only after ruling out
 * "unlimited". The module name read depends on whether the EMS license version is "11". Several
 * checks call back through LicenseProvider.getInstance() instead of this object, so the provider's
 * implementation decides them.
 */
package com.me.dc.server.license;

import com.adventnet.sym.server.admin.DCLicenseHandler;
import com.adventnet.sym.server.admin.FreeEditionHandler;
import com.adventnet.sym.server.admin.SoMUtil;
import com.me.dc.integration.mdm.mdmactions.LicenseAction;
import com.me.dc.server.factory.DCApiFactoryProvider;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.DCLicenseAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DCLicenseImpl implements DCLicenseAPI {
	/**
	 * Shared by every method. Most failures are logged at SEVERE with a null message and only the
	 * exception.
	 */
	private static final Logger LOGGER = Logger.getLogger("LicenseLogger");

	@Override
	public String getNoOfComutersManaged() {
		if (ApiFactoryProvider.getMDMDCIntegrationUtilAPI().isModernManagementCapable()) {
			return LicenseProvider.getInstance().getNoOfWorkstationEndpointLicense();
		}
		String propertyKey = "NumberOfComputers";
		Properties numOfSystems = null;
		
		// The version string must be non-null. It is compared case-insensitively, and only "11"
		// selects the "SOM" module.
		String version = LicenseProvider.getInstance().getEMSLicenseVersion();
        if(!version.equalsIgnoreCase("11")) {
        	numOfSystems = LicenseProvider.getInstance().getModuleProperties("Computers");
		}else{
			numOfSystems = LicenseProvider.getInstance().getModuleProperties("SOM");
		}
		
		
	    String licenseType = LicenseProvider.getInstance().getLicenseType();  
	   // License type "T" gives "unlimited" only outside SAS. A SAS customer with type "T" falls
	   // through to the free-edition check and then to the properties.
	   if(licenseType != null && licenseType.equalsIgnoreCase("T") && !CustomerInfoUtil.isSAS()) {
	    	return "unlimited";
	   } else if(FreeEditionHandler.getInstance().isFreeEdition()) {
	    	return String.valueOf(FreeEditionHandler.getInstance().getFreeEditionComputers());
	    }
	    // Prefers "NumberOfWorkstationMachines" over "NumberOfComputers", and may return null when
	    // neither is set. numOfSystems must be non-null by this point.
	    String numberOfSystems = numOfSystems.getProperty("NumberOfWorkstationMachines") == null ? numOfSystems.getProperty(propertyKey) : numOfSystems.getProperty("NumberOfWorkstationMachines");
	    return numberOfSystems;
	}

	
	@Override
	public String getNoOfWorkstationEndpointLicense() {
		// Used as the fallback key at the end, when the endpoint module lacks
		// "NumberOfEndpointMachines".
		String propertyKey = "NumberOfEndpoint";
		Properties endPointManagementProps = null;
		String version = LicenseProvider.getInstance().getEMSLicenseVersion();
        if(!version.equalsIgnoreCase("11")) {
        	endPointManagementProps = LicenseProvider.getInstance().getModuleProperties("Endpoint");
		}else{
			endPointManagementProps = LicenseProvider.getInstance().getModuleProperties("EndpointManagement");
		}
        // Without an endpoint module, the allowance is built from the separate computer and
        // mobile-device modules instead.
        if(endPointManagementProps == null){
        	String licenseType = LicenseProvider.getInstance().getLicenseType();
        	// Read before the early returns, and must be non-null if control reaches the edition
        	// comparison below.
        	String mdmLicenseType = LicenseProvider.getInstance().getMDMLicenseAPI().getMDMLiceseEditionType();
		    // Unlike the computer count, type "T" gives "unlimited" here even for SAS. Type "F"
		    // gives the free-edition computer count.
		    if(licenseType != null && licenseType.equalsIgnoreCase("T")){
		    	return "unlimited";
		    }else if(licenseType != null && licenseType.equalsIgnoreCase("F")) {
		    	return String.valueOf(FreeEditionHandler.getInstance().getFreeEditionComputers());
		    }
        	Properties mobileDeviceProperties = LicenseProvider.getInstance().getModuleProperties("MobileDevices");
        	Properties computerProperties;
			if(!version.equalsIgnoreCase("11")) {
				computerProperties = LicenseProvider.getInstance().getModuleProperties("Computers");
			}else {
				computerProperties = LicenseProvider.getInstance().getModuleProperties("SOM");
			}
			// For MSP the "Computers" module replaces whatever the version check chose, including
			// "SOM" under version "11".
			if(ApiFactoryProvider.getUtilAccessAPI().isMSP()) {
				computerProperties = LicenseProvider.getInstance().getModuleProperties("Computers");
			}
        	// Both start as "0", so a missing module adds nothing to the sum.
        	String computers = "0";
        	String mobileDevices = "0";
        	if(computerProperties != null) {
        		if(computerProperties.getProperty("NumberOfWorkstationMachines") != null){
        			computers = computerProperties.getProperty("NumberOfWorkstationMachines");
        		}else {
        			computers = computerProperties.getProperty("NumberOfComputers");
        		}
        	}
			if(mobileDeviceProperties != null){
				mobileDevices = mobileDeviceProperties.getProperty("NumberOfMobileDevices");
			}
			if(licenseType != null && licenseType.equalsIgnoreCase("F")) {
				return computers;
			}
			// A "Professional" MDM edition with exactly "25" mobile devices returns the computer
			// count alone, leaving those devices out of the total.
			if(mdmLicenseType.equals("Professional")) {
				if(mobileDevices.equals("25")) {
					return computers;
				}
			}
        	// Worked example: computers "50" and mobileDevices "20" give "70". A non-numeric value
        	// throws NumberFormatException.
        	String numberOfEndpoint = String.valueOf(((Integer.valueOf(mobileDevices)) + (Integer.valueOf(computers))));
	        return numberOfEndpoint; 
        }
        String numberOfEndpoint = endPointManagementProps.getProperty("NumberOfEndpointMachines") == null ? endPointManagementProps.getProperty(propertyKey) : endPointManagementProps.getProperty("NumberOfEndpointMachines");
	    return numberOfEndpoint;
	}
	
	
	@Override
	public String getPurchasedComputerCount() {
            // Does the same property lookup as the managed count, but skips the modern-management,
            // "T" and free-edition overrides, so it reports the figure stored in the license. Any
            // failure, such as a missing module, is logged and answered by getNoOfComutersManaged,
            // which may return "unlimited".
            try {
                String propertyKey = "NumberOfComputers";
                Properties numOfSystems = null;

                String version = LicenseProvider.getInstance().getEMSLicenseVersion();
                if (!version.equalsIgnoreCase("11")) {
                    numOfSystems = LicenseProvider.getInstance().getModuleProperties("Computers");
                } else {
                    numOfSystems = LicenseProvider.getInstance().getModuleProperties("SOM");
                }

                String numberOfSystems = numOfSystems.getProperty("NumberOfWorkstationMachines") == null ? numOfSystems.getProperty(propertyKey) : numOfSystems.getProperty("NumberOfWorkstationMachines");
                return numberOfSystems;
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, null, ex);
                return getNoOfComutersManaged();
            }
	}

	@Override
	public Boolean isEndpointLimitReachedForMSP(Long customerID) {
		// A new DCLicenseImplMSP is built on each call. Any exception is logged and reported as
		// false, meaning not reached.
		try {
            
            DCLicenseImplMSP dcMSP = new DCLicenseImplMSP();
            return dcMSP.isEndpointLimitReached(customerID);

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, null, e);
		}
		return false;
    }
	
	
		
	/*
	 * Fetches the number of server endpoints allowed in license subscription
	 */
	@Override
	public String getNoOfServerEndpointLicense() {
		String propertyKey = "NumberOfServerEndpoint";
		// Only an absent module combined with license type "T" yields "unlimited". In every other
		// case the value comes from "NumberOfServerEndpoint".
		Properties numOfServerEndpoint = LicenseProvider.getInstance().getModuleProperties("ServerEndpoint");
		if(numOfServerEndpoint == null ){
		    String licenseType = LicenseProvider.getInstance().getLicenseType();
		    if(licenseType != null && licenseType.equalsIgnoreCase("T")){
		    	return "unlimited";
		    }
		}
	    String numberOfServerEndpoint = numOfServerEndpoint.getProperty(propertyKey);
	    return numberOfServerEndpoint;
	}
	
	@Override
	public boolean isComputerLicenseReached(int managedCompCount) {  
		// A null or "unlimited" allowance means the limit is never reached. "Reached" uses >=,
		// while isComputerLicenseLimitExceed uses > on the same arithmetic.
		String noOfComputer = getNoOfComutersManaged();
		if(noOfComputer != null && !noOfComputer.equalsIgnoreCase("unlimited")) { 
			int allowedComputerCount =	Integer.valueOf(noOfComputer);
			boolean isEndpointEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();
			boolean isModernManagementCapable = ApiFactoryProvider.getMDMDCIntegrationUtilAPI().isModernManagementCapable();
			// Calls this class's own method, not the provider's. The result picks which overloads
			// supply the deployment counts below.
			boolean isServerPropertyPresent=isServerPropertyPresent();
			if(isModernManagementCapable){
				JSONObject licenseDetails 	= DCApiFactoryProvider.getDCModernMgmtAPI().licenseListener(LicenseAction.GET_USAGE_DETAILS);
				// The MDM "managedCount" uses up computer allowance. It defaults to 0 when the
				// listener returns null or lacks the key.
				int managedDeviceCount		= licenseDetails !=null ? licenseDetails.optInt("managedCount",0) : 0;
				if(isEndpointEnabled){
					// With the server property present, the three-argument form with isServer
					// false and getDeployedMachinesCount(2) are used. Otherwise the no-argument
					// forms are used.
					int osdCommonCount             = isServerPropertyPresent ? SoMUtil.getInstance().getUnifiedMCAndImgDeploymentCount(null, null,false):SoMUtil.getInstance().getUnifiedMCAndImgDeploymentCount();
					int deployedMachinesCount      = isServerPropertyPresent ? LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(2):LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount();
					// A -1 deployed count is treated as 0, so it does not lower managedDeviceCount
					// and raise the allowance.
					deployedMachinesCount          = deployedMachinesCount == -1 ? 0 : deployedMachinesCount;
					managedDeviceCount+=deployedMachinesCount;
					managedDeviceCount-=osdCommonCount;
				}
				// Worked example: allowance 100, managedCount 20, deployed 10, common 4. The
				// device count becomes 26, the allowance 74, and managedCompCount 74 gives true.
				allowedComputerCount-=managedDeviceCount;
			}	
			return (managedCompCount >= allowedComputerCount) ? true : false;
		}
		return false;
	}
	
	/**
	 * This API returns true if the given managed computer count exceeds the licensed computer count.
	 * @param managedCompCount
	 * @return isComputerLicenseExceed
	 */
	@Override
	public boolean isComputerLicenseLimitExceed(int managedCompCount) {  
		// Same allowance arithmetic as isComputerLicenseReached, but with a strict comparison.
		// With an allowance of 74, a count of 74 gives false and 75 gives true.
		String noOfComputer = getNoOfComutersManaged();
		if(noOfComputer != null && !noOfComputer.equalsIgnoreCase("unlimited")) { 
			int allowedComputerCount =	Integer.valueOf(noOfComputer);
			boolean isEndpointEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();
			boolean isModernMgmtCapable = ApiFactoryProvider.getMDMDCIntegrationUtilAPI().isModernManagementCapable();
			boolean isServerPropertyPresent=isServerPropertyPresent();
			if(isModernMgmtCapable){
				JSONObject licenseDetails = DCApiFactoryProvider.getDCModernMgmtAPI().licenseListener(LicenseAction.GET_USAGE_DETAILS);
				int managedDeviceCount= licenseDetails !=null ? licenseDetails.optInt("managedCount",0) : 0;
				if(isEndpointEnabled){
					int osdCommonCount             = isServerPropertyPresent ? SoMUtil.getInstance().getUnifiedMCAndImgDeploymentCount(null, null,false):SoMUtil.getInstance().getUnifiedMCAndImgDeploymentCount();
					int deployedMachinesCount      = isServerPropertyPresent ? LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(2):LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount();
					deployedMachinesCount          = deployedMachinesCount == -1 ? 0 : deployedMachinesCount;
					managedDeviceCount+=deployedMachinesCount;
					managedDeviceCount-=osdCommonCount;
				}
				allowedComputerCount-=managedDeviceCount;
			}
			if(managedCompCount > allowedComputerCount){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
	
	/**
	 * This API returns true if DC managed computers exceed the licensed computer count
	 */
	@Override
	public boolean isDCLicenseLimitExceed(){
		boolean isComputerLicenseExceed =false;
		try{
			// A null domain counts managed computers across all domains. The check then goes
			// through the provider, which may be another implementation.
			int managedCompCount = SoMUtil.getInstance().getManagedComputersCount((String)null);
			isComputerLicenseExceed = LicenseProvider.getInstance().isComputerLicenseLimitExceed(managedCompCount);
		}catch(Exception ex){
			// Errors are swallowed, so a failed count or check reports "not exceeded".
			LOGGER.log(Level.SEVERE, null, ex);
			
		}
		return isComputerLicenseExceed;
	}
	
	
	/**
	 * This API returns true if DC managed computers have reached licensed computer count
	 */
	
	@Override
	public boolean isDCLicenseLimitReached() {
		boolean isComputerLicenseReached = false;
		try {
		
            // Mirrors isDCLicenseLimitExceed with the >= check. Errors likewise report false.
            int managedCompCount = SoMUtil.getInstance().getManagedComputersCount((String) null);
            isComputerLicenseReached = LicenseProvider.getInstance().isComputerLicenseReached(managedCompCount);	
                    
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, null, ex);
			
		}
		return isComputerLicenseReached;
	}
	
	@Override
	public boolean isManagedMacAddress(String macAddress, Long customerID)
	{
		return SoMUtil.getInstance().isManagedMacAddress(macAddress, customerID);
	}

	@Override
	public int getManagedComputersCount() {
		try {
			// Errors print a stack trace and yield 0, so callers cannot tell a failure from an
			// empty count.
			return SoMUtil.getInstance().getManagedComputersCount((String)null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	@Override
	public int getManagedServersCount() {
		try {
			// Same error handling as the computer count: failures become 0.
			return SoMUtil.getInstance().getManagedServersCount(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	
	@Override
	public int getUnifiedMCAndImgDeploymentCount() {
		// Delegates directly. Exceptions from SoMUtil reach the caller, unlike the count getters
		// above.
		return SoMUtil.getInstance().getUnifiedMCAndImgDeploymentCount();
	}
	
	@Override
	public int getUnifiedMCAndImgDeploymentCount(String domainName, Integer agentStatus,Boolean isServer) {
		return SoMUtil.getInstance().getUnifiedMCAndImgDeploymentCount(domainName,agentStatus,isServer);
	}

	@Override
	public boolean isModernManagementEnabled(){
		// Reads from DCLicenseHandler rather than LicenseProvider. productType, licenseType and
		// licenseVersion must be non-null, and all comparisons are case-sensitive.
		DCLicenseHandler dcLicenseHandler = DCLicenseHandler.getInstance();
		String productType = dcLicenseHandler.getProductType();
		String licenseType = dcLicenseHandler.getLicenseType();
		String licenseVersion = dcLicenseHandler.getLicenseVersion();
		String uemTrailEnableParameter = UserMgmtUtil.getUserMgmtParameter("UEMTrailEnable");
		// Type "R" counts only with a "UEM" version, a "UEM" product, or the user-management
		// parameter "UEMTrailEnable" set to "Enabled". Example: type "R", version not "UEM",
		// product not "UEM", parameter null gives false.
		if((licenseVersion.equals("UEM") || productType.equals("UEM") || (uemTrailEnableParameter!=null && uemTrailEnableParameter.equals("Enabled"))) && licenseType.equals("R") ){
			return true;
		}else if(licenseType.equals("T") || licenseType.equals("F")){
			return true;
		}else{
			return false;
		}
	}


	@Override
	public String getNoOfServersLicense() {
		Properties computersModule = null;
		String version = LicenseProvider.getInstance().getEMSLicenseVersion();
        // Each branch falls back to the endpoint module when the computer module is absent, so
        // server counts can come from either.
        if(!version.equalsIgnoreCase("11")) {
        	computersModule = LicenseProvider.getInstance().getModuleProperties("Computers");
			if(computersModule == null){
				computersModule = LicenseProvider.getInstance().getModuleProperties("Endpoint");
			}
		}else{
			computersModule = LicenseProvider.getInstance().getModuleProperties("SOM");
			if(computersModule == null){
					computersModule = LicenseProvider.getInstance().getModuleProperties("EndpointManagement");
				}
		}
		
		
	    String licenseType = LicenseProvider.getInstance().getLicenseType();  
	   // Same overrides as the computer count, except that the free edition answers with its
	   // server allowance.
	   if(licenseType != null && licenseType.equalsIgnoreCase("T") && !CustomerInfoUtil.isSAS()) {
	    	return "unlimited";
	   } else if(FreeEditionHandler.getInstance().isFreeEdition()) {
	    	return String.valueOf(FreeEditionHandler.getInstance().getFreeEditionServers());
	    }
	    
	    // Prefers "NumberOfServerMachines" over "NumberOfServers". The result may be null when
	    // neither is set.
	    return computersModule.getProperty("NumberOfServerMachines") == null ? computersModule.getProperty("NumberOfServers") : computersModule.getProperty("NumberOfServerMachines");
		
	}


	@Override
	public boolean isServerLicenseLimitExceed(int managedServerCount) {
		String noOfServers = LicenseProvider.getInstance().getNoOfServersLicense();
		// A null, "unlimited" or empty allowance is never exceeded. There is no modern-management
		// adjustment here, unlike the computer checks.
		if(noOfServers != null && !noOfServers.equalsIgnoreCase("unlimited") && !"".equals(noOfServers)) { 
			int noOfServersInt	= Integer.valueOf(noOfServers);
			boolean isEndpointEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();
			if(isEndpointEnabled){
				// Uses the server flavour: isServer true and getDeployedMachinesCount(1).
				int osdCommonCount             = SoMUtil.getInstance().getUnifiedMCAndImgDeploymentCount(null, null,true);
				int deployedMachinesCount      = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(1);
				deployedMachinesCount          = deployedMachinesCount == -1 ? 0 : deployedMachinesCount;
				// Worked example: 30 licensed, 8 deployed, 3 common. The allowance becomes 30 - (8
				// - 3) = 25, so 26 managed servers gives true.
				noOfServersInt-=(deployedMachinesCount-osdCommonCount);
			}		
			if(managedServerCount > noOfServersInt){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}


	@Override
	public boolean isServerLicenseReached(int managedServerCount) {
		String noOfServer = LicenseProvider.getInstance().getNoOfServersLicense();
		// Same guards and arithmetic as isServerLicenseLimitExceed. With an allowance of 25, 25
		// managed servers already counts as reached.
		if(noOfServer != null && !noOfServer.equalsIgnoreCase("unlimited") && !"".equals(noOfServer)) { 
			int noOfServerInt	= Integer.valueOf(noOfServer);
			boolean isEndpointEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();
			if(isEndpointEnabled){
				int osdCommonCount             = SoMUtil.getInstance().getUnifiedMCAndImgDeploymentCount(null, null,true);
				int deployedMachinesCount      = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(1);
				deployedMachinesCount          = deployedMachinesCount == -1 ? 0 : deployedMachinesCount;
				noOfServerInt-=(deployedMachinesCount-osdCommonCount);
			}
			return (managedServerCount >= noOfServerInt) ? true : false;
		}
		return false;
	}

	private boolean isServerBasedProduct(){
		// True only when CustomerInfoUtil reports the PMP/patch edition or the VMP product.
		if(CustomerInfoUtil.isPMPOrPatchEdition() || CustomerInfoUtil.isVMPProduct()){
			return true;
		}
		return false;
	}
	
	
	/* Returns true if

			1) For paid on-premise customers whose license carries a numeric server count
			2) For SAS customers with server license enabled
			3) For other non-trial customers with PMP or VMP edition, unless marked non server based

			 else

			 Returns false all other combinations

			*/

	@Override
		public boolean isServerPropertyPresent(){ 
		// Starts false. In the on-premise "R" branch, either property that parses as an int sets
		// it true. Example: "NumberOfServerMachines" "abc" with "NumberOfServers" "10" still gives
		// true.
		boolean isServerPropertyPresent = Boolean.FALSE;
		String licenseType =  LicenseProvider.getInstance().getLicenseType();
		// licenseType must be non-null here. The on-premise "R" case is tested first, so SAS is
		// checked next regardless of type.
		if(!CustomerInfoUtil.getInstance().isSAS() && licenseType.equals("R")) {
			Properties computersModule = null;
			String version = LicenseProvider.getInstance().getEMSLicenseVersion();
			if (!version.equalsIgnoreCase("11")) {
				computersModule = LicenseProvider.getInstance().getModuleProperties("Computers");
				if (computersModule == null) {
					computersModule = LicenseProvider.getInstance().getModuleProperties("Endpoint");
				}
			} else {
				computersModule = LicenseProvider.getInstance().getModuleProperties("SOM");
				if(computersModule == null){
					computersModule = LicenseProvider.getInstance().getModuleProperties("EndpointManagement");
				}
			}
			// An empty value is skipped without logging. A non-numeric value is logged and leaves
			// the other property to decide.
			if (computersModule != null && computersModule.getProperty("NumberOfServerMachines") !=null
					&& !"".equals(computersModule.getProperty("NumberOfServerMachines"))) {
				try{
					Integer.parseInt(computersModule.getProperty("NumberOfServerMachines"));
					isServerPropertyPresent = Boolean.TRUE;
				}catch(Exception ex){
					LOGGER.log(Level.SEVERE, "Exception in isServerPropertyPresent() ", ex);
				}
			}
			if (computersModule != null && computersModule.getProperty("NumberOfServers") !=null
					&& !"".equals(computersModule.getProperty("NumberOfServers"))) {
				try{
					Integer.parseInt(computersModule.getProperty("NumberOfServers"));
					isServerPropertyPresent = Boolean.TRUE;
				}catch(Exception ex){
					LOGGER.log(Level.SEVERE, "Exception in isServerPropertyPresent() ", ex);
				}
			}
			return isServerPropertyPresent;
		}else if(CustomerInfoUtil.getInstance().isSAS()) {
			// SAS answers come solely from the server-license flag, whatever the license type.
			return DCApiFactoryProvider.getDCUtilAccessAPI().isServerLicenseEnabled();
		}else if(licenseType.equals("T")){
			return false;
		}else if(isServerBasedProduct() ){
			// For a server-based product, any value at all for the SoM parameter "nonServerBased"
			// turns this off.
			return SoMUtil.getSoMParameter("nonServerBased") == null; 
		}else{
			return false;
		}
	}	 

	/*
		Returns true,
		if all (No of computers  + No of servers ) > ( No of computers licensed +  No of servers licensed )
		else return false
	*/
	
	@Override
	public boolean isTotalMachinesLimitExceed(int totalMachines){
		int noOfLicensedMachines;
		// A null or "unlimited" computer allowance means the combined limit is never exceeded.
		String noOfComputer = getNoOfComutersManaged();
		if(noOfComputer != null && !"unlimited".equalsIgnoreCase(noOfComputer)) {
			noOfLicensedMachines =	Integer.parseInt(noOfComputer);
			// Servers join the allowance only when the provider reports the server property
			// present.
			if(LicenseProvider.getInstance().isServerPropertyPresent()){
				String noOfServer = LicenseProvider.getInstance().getNoOfServersLicense();
				// An "unlimited" or null server count returns false, even when the computers alone
				// exceed their share.
				if(noOfServer == null || "unlimited".equalsIgnoreCase(noOfServer)) {
					return false;
				}
				noOfLicensedMachines += Integer.parseInt(noOfServer);
			}
			// Worked example: 100 computers plus 20 servers gives 120 licensed. 121 returns true
			// and 120 returns false. A non-numeric count throws NumberFormatException.
			if (totalMachines > noOfLicensedMachines ) {
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}
	
	/*
		Returns true,
		if all (No of computers  + No of servers ) >= ( No of computers licensed +  No of servers licensed )
		else return false
	*/
	
	@Override
    public boolean isTotalMachineLimitReached(int totalMachines) {
		int noOfLicensedMachines;
		// Same combined allowance as isTotalMachinesLimitExceed. Here 120 machines against 120
		// licensed already returns true.
		String noOfComputer = getNoOfComutersManaged();
		if(noOfComputer != null && !"unlimited".equalsIgnoreCase(noOfComputer)) {
			noOfLicensedMachines =	Integer.parseInt(noOfComputer);
			if(LicenseProvider.getInstance().isServerPropertyPresent()){
				String noOfServer = LicenseProvider.getInstance().getNoOfServersLicense();
				if(noOfServer == null || "unlimited".equalsIgnoreCase(noOfServer)) {
					return false;
				}
				noOfLicensedMachines += Integer.parseInt(noOfServer);
			}
			if (totalMachines >= noOfLicensedMachines ) {
				return true;
			}
			else {
				return false;
			}
		}
		return false;
    }
	
	
	

	@Override
	public int getManagedComputersCount(String domainName) {
		try {
			// Domain-scoped count. Failures print a stack trace and return 0.
			return SoMUtil.getInstance().getManagedComputersCount(domainName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	@Override
	public int getManagedComputersCount(boolean onlyComputers) {
        // Delegates without a catch, so exceptions reach the caller.
        return SoMUtil.getInstance().getManagedComputersCount(onlyComputers);
	}
	
	@Override
	public int getAllSoMComputersCount(String domainName) {
		try {
			// Counts all SoM computers in the domain. Failures yield 0.
			return SoMUtil.getInstance().getAllSoMComputersCount(domainName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	@Override
	public int getAllSoMComputersCount(boolean onlyComputers) {
        // No catch, unlike the domain-based overload.
        return SoMUtil.getInstance().getAllSoMComputersCount(onlyComputers);
	}
	
	@Override
	public int getManagedServersCount(String domainName) {
		try {
			// Failures print a stack trace and return 0.
			return SoMUtil.getInstance().getManagedServersCount(domainName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	@Override
	public int getManagedMobileDevicesCount(){
		// The same usage details the computer checks subtract. Returns 0 when the listener gives
		// null or no "managedCount".
		JSONObject mdmLicenseDetails= DCApiFactoryProvider.getDCModernMgmtAPI().licenseListener(LicenseAction.GET_USAGE_DETAILS);
        return mdmLicenseDetails !=null ? mdmLicenseDetails.optInt("managedCount",0) : 0;
	}
		
}
