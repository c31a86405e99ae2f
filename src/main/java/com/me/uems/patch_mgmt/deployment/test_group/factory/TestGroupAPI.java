/*
 * Declares the operations that write a collection's test-group download-failure tables into a PDF
 * document, and that count the collection's patches with failed dependent downloads or failed
 * package downloads.
 */
package com.me.uems.patch_mgmt.deployment.test_group.factory;

import com.lowagie.text.Document;

public interface TestGroupAPI {
	public void setTGDownloadFailedPatchesDetails(Document doc, Long collectionID);
	public void setTGDownloadFailedFileDetails(Document doc, Long collectionID);
	public void setTGDSDownloadFailedPatchesDetails(Document doc, Long collectionID);
	public void setTGDSDownloadFailedFileDetails(Document doc, Long collectionID);
	public int getDownloadFailedDepPatchesCount(long collectionId);
	public int getDownloadFailedDepPkgsCount(long collectionID);
}
