/*
 * Holds the settings gathered for one software package: upload lists for install, uninstall and a
 * separate deb list, storage paths, a source URL, install and uninstall commands, and two
 * upload-mode flags. It is plain mutable state behind getters and setters. Only toString adds
 * logic, masking the paths and reporting each command only as present or absent. The constructor
 * is package-private, so only classes in this package can create an instance.
 */
package com.adventnet.sym.server.swpackage;

import com.me.devicemanagement.framework.server.fileaccess.UploadedFile;

import java.util.ArrayList;

public class SoftwareArguments
{
	/**
	 * Defaults to true until set otherwise.
	 */
	private boolean isHTTPUpload = true;
	/**
	 * The lists stay null until set, and the getters return the stored list itself, so a caller's
	 * changes are seen here.
	 */
	private java.util.ArrayList<UploadedFile> uploadList;
        private java.util.ArrayList<UploadedFile> uninstalluploadList;
        private java.util.ArrayList<UploadedFile> uploadDebList;
	/**
	 * The strings start empty rather than null, which toString depends on: isEmpty on a command
	 * set to null would throw NullPointerException.
	 */
	private String path = "";
	private String rootPath = "";
	private String sourceURL = "";
	private String installCommand = "";
	private String installCommandParams = "";
	private String uninstallCommand = "";
	/**
	 * Null until set, and not included in toString.
	 */
	private String[] uninstallFileList;
	private boolean uploadViaDCServer = true;

	SoftwareArguments(){
	}

	public ArrayList<UploadedFile> getUploadList() {
		return uploadList;
	}

	public void setUploadList(ArrayList<UploadedFile> uploadList) {
		this.uploadList = uploadList;
	}

	public ArrayList<UploadedFile> getUploadDebList() {
		return uploadDebList;
	}

	public void setUploadDebList(ArrayList<UploadedFile> uploadDebList) {
		this.uploadDebList = uploadDebList;
	}

	public ArrayList<UploadedFile> getUninstallUploadList() {
		return uninstalluploadList;
	}

	public void setUninstallUploadList(ArrayList<UploadedFile> uploadList) {
		this.uninstalluploadList = uploadList;
	}

	public String[] getUninstallFileList() {
		return uninstallFileList;
	}

	public void setUninstallFileList(String[] fileList) {
		this.uninstallFileList = fileList;
	}

	public String getInstallCommand() {
		return installCommand;
	}

	public void setInstallCommand(String installCommand) {
		this.installCommand = installCommand;
	}

	public String getInstallCommandParams() {
		return installCommandParams;
	}

	public void setInstallCommandParams(String installCommandParams) {
		this.installCommandParams = installCommandParams;
	}

	public boolean isHTTPUpload() {
		return isHTTPUpload;
	}

	public void setIsHTTPUpload(boolean isHTTPUpload) {
		this.isHTTPUpload = isHTTPUpload;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public String getSourceURL() {
		return sourceURL;
	}

	public void setSourceURL(String sourceURL) {
		this.sourceURL = sourceURL;
	}

	public String getUninstallCommand() {
		return uninstallCommand;
	}

	public void setUninstallCommand(String uninstallCommand) {
		this.uninstallCommand = uninstallCommand;
	}

	public void setUploadViaDCServer(boolean uploadViaDCServer) {
		this.uploadViaDCServer = uploadViaDCServer;
	}

	public boolean isUploadViaDCServer() {
		return uploadViaDCServer;
	}

	@Override
	public String toString() {
		// Paths go through SWPackageHandler.maskNetworkPathForLogs, and commands print only
		// whether they are non-empty. For example, an installCommand of "setup.exe /S" prints
		// INSTALL_CMD = true. The source URL, upload lists and uninstall file list are left out.
		String description = "";
		description += "\n HTTP_UPLOAD\t = "+isHTTPUpload //NO I18N
		+"\n PACKAGE_PATH\t = "+SWPackageHandler.maskNetworkPathForLogs(path) //NO I18N
		+"\n ROOT_PATH\t = "+SWPackageHandler.maskNetworkPathForLogs(rootPath) //NO I18N
                +"\n INSTALL_CMD\t = "+!installCommand.isEmpty() //NO I18N
		+"\n INSTALL_PARAM\t = "+!installCommandParams.isEmpty() //NO I18N
		+"\n UNINSTALL_CMD\t = "+!uninstallCommand.isEmpty(); //NO I18N
		return description;
	}
}
