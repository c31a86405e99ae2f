/*
 * Callbacks for a patch download task: the whole task's start and completion, and each
 * patch-language download.
 */
package com.me.uems.patch_mgmt.task.onpremise;

public interface PatchDownloadTaskListener {
	public void taskStarted();
	public void taskCompleted(boolean completed);
	public void downloadStarted( Long patchId, Integer languageId );
	public void downloadCompleted( Long patchId, Integer languageId, Integer status, String action );
}
