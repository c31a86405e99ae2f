/*
 * Holds three MSI install options, with logging and uninstall-disable defaulting to false and the
 * MST path to empty; toString builds a log line in which the MST path is masked by
 * SWPackageHandler.
 */
package com.adventnet.sym.server.swpackage;

public class MSIProperties {

	private boolean enableLogging = false;
	private boolean disableUninstall = false;
	private String mstPath = "";
	
	/**
	 * Package-private, so only classes in this package can create instances.
	 */
	MSIProperties(){
		
	}

	public boolean isUninstallDisabled() {
		return disableUninstall;
	}

	public void setDisableUninstall(boolean disableUninstall) {
		this.disableUninstall = disableUninstall;
	}
	
	public boolean isEnableLogging() {
		return enableLogging;
	}

	public void setEnableLogging(boolean enableLogging) {
		this.enableLogging = enableLogging;
	}
	
	public String getMstPath() {
		return mstPath;
	}

	public void setMstPath(String mstPath) {
		this.mstPath = mstPath;
	}
	
	@Override
	public String toString() {
		String description="\n MSI_PROPERTIES :: ENABLE_LOGGING = "+enableLogging+" ; DISABLE_UNINSTALL =  "+disableUninstall+" ; MST_PATH = "+SWPackageHandler.maskNetworkPathForLogs(mstPath)+" ;";
		
		return description;
	}


}
