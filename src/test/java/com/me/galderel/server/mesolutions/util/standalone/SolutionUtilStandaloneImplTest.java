/*
 * Two tests over an applied schema. The first drives SDPInvDataProcessor for a resource ID from a
 * nanoTime range: with no post record the scan configuration is -1, after a successful diff post
 * it is 0, and after a failed full post it is 1. The stored row is then read directly. The second
 * registers a temp video file twice and runs the old-video cleanup while the entry is new. It then
 * ages ADDED_TIME to 0 and runs the cleanup again, expecting both the entry and the file to be
 * gone.
 */
package com.me.galderel.server.mesolutions.util.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.inventory.SDPInvDataProcessor;
import com.adventnet.sym.server.mesolutions.util.SolutionUtil;
import com.me.server.start.ServerStart;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SolutionUtilStandaloneImplTest {

    @BeforeAll
    static void schema() throws Exception {
        ServerStart.applySchema(new File("home"));
    }

    @Test
    void inventoryPostOutcomeDecidesTheNextScanType() throws Exception {
        // the help desk inventory queue records each post; a diff post lets the next scan be a diff, a full one asks for a full scan
        Long resourceID = 7_000_000_000L + System.nanoTime() % 1_000_000L;
        try {
            // -1 stands for no post record yet for this resource.
            assertEquals(-1, SDPInvDataProcessor.getScanCofiguration(resourceID));
            SDPInvDataProcessor.postStatus("posted", "pc-" + resourceID, "WORKGROUP", 1L, true, true, false, resourceID);
            assertEquals(0, SDPInvDataProcessor.getScanCofiguration(resourceID));
            // The failed post must keep the LAST_SUCCESSFUL_POST set by the earlier post, since
            // the not-null check below expects it after this call.
            SDPInvDataProcessor.postStatus("failed", "pc-" + resourceID, "WORKGROUP", 1L, false, false, true, resourceID);
            assertEquals(1, SDPInvDataProcessor.getScanCofiguration(resourceID));
            Row row = DataAccess.get("DCSDPAssetPostStatus", new Criteria(Column.getColumn("DCSDPAssetPostStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL)).getRow("DCSDPAssetPostStatus");
            assertEquals(Boolean.FALSE, row.get("IS_DATA_POSTED"));
            assertEquals(Boolean.TRUE, row.get("IS_FULL_SCAN_NEEDED"));
            assertNotNull(row.get("LAST_SUCCESSFUL_POST"));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("DCSDPAssetPostStatus", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        }
    }

    @Test
    void sessionVideosGetOneIdAndOldOnesAreDeleted() throws Exception {
        File video = File.createTempFile("helpdesk-video", ".mp4");
        String path = video.getAbsolutePath();
        SolutionUtil solutionUtil = SolutionUtil.getInstance();
        assertNull(solutionUtil.getVideoFileID(path));
        solutionUtil.updateHelpDeskVideoFileDetails(path, 1L);
        // Called twice with the same path to check that a repeated registration leaves the file
        // with a single ID.
        solutionUtil.updateHelpDeskVideoFileDetails(path, 1L);
        String videoID = solutionUtil.getVideoFileID(path);
        assertNotNull(videoID);
        // A freshly added entry is not old, so this first cleanup keeps it and the ID stays the
        // same.
        solutionUtil.DeleteHelpDeskOlderVideos();
        assertEquals(videoID, solutionUtil.getVideoFileID(path));

        UpdateQueryImpl age = new UpdateQueryImpl("HelpDeskVideoFileDetails");
        age.setCriteria(new Criteria(Column.getColumn("HelpDeskVideoFileDetails", "FILE_PATH"), path, QueryConstants.EQUAL));
        // ADDED_TIME 0 makes the entry the oldest possible, so the next cleanup deletes both the
        // row and the file on disk.
        age.setUpdateColumn("ADDED_TIME", 0L);
        DataAccess.update(age);
        solutionUtil.DeleteHelpDeskOlderVideos();
        assertNull(solutionUtil.getVideoFileID(path));
        assertEquals(false, video.exists());
    }
}
