/*
 * Stores deployment policies directly through the persistence layer and checks the handler's time
 * calculations and lifecycle against them, as well as the authorization util. The policy helper
 * writes one template row, one window row per array given, and one owner row that ties the
 * template to customer 1. The tests ask for the next deployment time from a given instant and
 * offset and the next wake-on-LAN time across several offsets. They also check deletion once no
 * collection maps to a policy, and who may use a policy. The schema is applied once before all of
 * them.
 */
package com.me.ecp.deployment_policy.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A deployment policy's windows decide when collections under it deploy and when their computers are woken. */
class DeploymentTemplateHandlerTest {

    @BeforeAll
    static void schema() throws Exception {
        com.me.server.start.ServerStart.applySchema(new File("home"));
    }

    /**
     * Reads a local date-time as if it were UTC, so the expected values are plain epoch
     * milliseconds.
     */
    private static long utc(String time) {
        return LocalDateTime.parse(time).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /**
     * Shorthand for a policy that is not alive and is owned by user 1.
     */
    private static Long policy(boolean patchTuesday, String[]... windows) throws Exception {
        return policy(patchTuesday, false, 1L, windows);
    }

    /**
     * Each window array holds the start time, the end time, comma-separated days of the week and
     * comma-separated weeks of the month.
     */
    private static Long policy(boolean patchTuesday, boolean alive, Long ownerId, String[]... windows) throws Exception {
        DataObject template = SyMUtil.getPersistence().constructDataObject();
        Row row = new Row("DeploymentTemplates");
        row.set("TEMPLATE_NAME", "test policy");
        row.set("IS_PATCH_TUESDAY_REFERENCE", patchTuesday);
        row.set("ENABLE_WOL", Boolean.TRUE);
        template.addRow(row);
        // The generated TEMPLATE_ID is read back from the DataObject the add returns, so the
        // window and owner rows can refer to it.
        Long templateId = (Long) SyMUtil.getPersistence().add(template).getFirstValue("DeploymentTemplates", "TEMPLATE_ID");
        DataObject rows = SyMUtil.getPersistence().constructDataObject();
        for (String[] window : windows) {
            Row w = new Row("DepTemplateToExecWindow");
            w.set("TEMPLATE_ID", templateId);
            w.set("WINDOW_START_TIME", window[0]);
            w.set("WINDOW_END_TIME", window[1]);
            w.set("WINDOW_DAY_OF_WEEK", window[2]);
            w.set("WINDOW_WEEK_OF_MONTH", window[3]);
            rows.addRow(w);
        }
        Row owner = new Row("UserToDeployTemplateRel");
        owner.set("TEMPLATE_ID", templateId);
        owner.set("CUSTOMER_ID", 1L);
        owner.set("DC_USER_ID", ownerId);
        // The authorization util reads this flag and refuses a policy that is not alive.
        owner.set("IS_TEMPLATE_ALIVE", alive);
        rows.addRow(owner);
        SyMUtil.getPersistence().add(rows);
        return templateId;
    }

    @Test
    void deploymentWaitsForTheNextWindowAndStartsAtOnceInsideOne() throws Exception {
        DeploymentTemplateHandler handler = DeploymentTemplateHandler.getInstance();
        // Day 1 is Sunday, so 2 to 6 are Monday to Friday, as the expected times show. The second
        // argument below is the computers' offset from UTC in minutes, and the third is the
        // instant to count from.
        Long weekdays = policy(false, new String[]{"09:00", "17:00", "2,3,4,5,6", "1,2,3,4,5"});
        // Saturday 2026-12-12 10:00 waits for Monday 09:00; Monday 10:00 is inside the window
        assertEquals(utc("2026-12-14T09:00"), handler.getExpectedDeploymentTime(weekdays, "0", utc("2026-12-12T10:00")));
        // Inside an open window, the starting instant is returned unchanged.
        assertEquals(utc("2026-12-14T10:00"), handler.getExpectedDeploymentTime(weekdays, "0", utc("2026-12-14T10:00")));
        // computers at +05:30 reach 09:00 local at 03:30 UTC
        assertEquals(utc("2026-12-14T03:30"), handler.getExpectedDeploymentTime(weekdays, "330", utc("2026-12-12T10:00")));
        // a window past midnight: Friday 22:00 to Saturday 02:00 holds Saturday 01:00
        Long overnight = policy(false, new String[]{"22:00", "02:00", "6", "1,2,3,4,5"});
        // Saturday 01:00 counts as inside a window listed only under day 6, Friday, because that
        // window ends at 02:00 the next day.
        assertEquals(utc("2026-12-12T01:00"), handler.getExpectedDeploymentTime(overnight, "0", utc("2026-12-12T01:00")));
        // no policy: deployment is not held
        assertEquals(123L, handler.getExpectedDeploymentTime(-1L, "0", 123L));
    }

    @Test
    void weeksCountFromTheMonthOrFromPatchTuesday() throws Exception {
        DeploymentTemplateHandler handler = DeploymentTemplateHandler.getInstance();
        // Day 3 is Tuesday, and the window is in week 1 only.
        String[] firstWeekTuesday = {"10:00", "12:00", "3", "1"};
        // 2027-01-05 is January's first Tuesday; Patch Tuesday is the second, 2027-01-12
        assertEquals(utc("2027-01-05T10:00"), handler.getExpectedDeploymentTime(policy(false, firstWeekTuesday), "0", utc("2026-12-20T00:00")));
        // With the Patch Tuesday flag set, week 1 counts from that day instead of from the start
        // of the month, which moves the slot from the month's first Tuesday to its second.
        Long patchTuesday = policy(true, firstWeekTuesday);
        assertTrue(handler.isPatchTuesDayReferenceTemplate(patchTuesday));
        assertEquals(utc("2027-01-12T10:00"), handler.getExpectedDeploymentTime(patchTuesday, "0", utc("2026-12-20T00:00")));
        // week 2 after Patch Tuesday runs into the next month: 2026-12-08 + 7 days gives the 15th..21st
        Long secondWeekMonday = policy(true, new String[]{"10:00", "12:00", "2", "2"});
        // Week 2 then spans the seventh to thirteenth days after Patch Tuesday, and its Monday is
        // the first match after the reference instant.
        assertEquals(utc("2026-12-21T10:00"), handler.getExpectedDeploymentTime(secondWeekMonday, "0", utc("2026-12-16T00:00")));
    }

    @Test
    void wakeOnLanIsScheduledForTheZoneWhoseWindowOpensFirst() throws Exception {
        DeploymentTemplateHandler handler = DeploymentTemplateHandler.getInstance();
        Long templateId = policy(false, new String[]{"09:00", "17:00", "1,2,3,4,5,6,7", "1,2,3,4,5"});
        assertEquals(1, handler.getPreDeploymentWOL(handler.getTemplateDetailsHash(templateId)).intValue());
        // Offsets are minutes from UTC: 0, +330 and -300. The result map carries the earliest next
        // opening and the offset it belongs to.
        HashMap next = handler.getNextScheduledTimeForWOL(templateId, new ArrayList(Arrays.asList("0", "330", "-300")), utc("2030-01-01T12:00"), false);
        // at 12:00 UTC the window at 0 is open (not counted), at +05:30 it has closed (next: 2 Jan 03:30 UTC)
        // and at -05:00 it opens at 09:00 local, 14:00 UTC
        assertEquals(utc("2030-01-01T14:00"), next.get("NEXT_WINDOW_TIME"));
        // The offset comes back as an Integer, so it equals the boxed -300.
        assertEquals(-300, next.get("NEXT_WINDOW_OFFSET"));
        // a policy without windows gives no time
        HashMap none = handler.getNextScheduledTimeForWOL(policy(false), new ArrayList(Arrays.asList("0")), 0L, true);
        assertEquals(0L, none.get("NEXT_WINDOW_TIME"));
        assertEquals(0L, none.get("NEXT_APD_WOL_TIME"));
    }

    @Test
    void aDeletedPolicyGoesOnlyWhenNoCollectionUsesIt() throws Exception {
        DeploymentTemplateHandler handler = new DeploymentTemplateHandler();
        Long templateId = policy(false, new String[]{"00:00", "23:59", "1,2,3,4,5,6,7", "1,2,3,4,5"});
        // nanoTime gives a collection id that is unlikely to exist already.
        Long collectionId = System.nanoTime();
        Properties props = new Properties();
        // The Properties object holds Long values directly, not strings.
        props.put("collectionId", collectionId);
        props.put("templateId", templateId);
        handler.addOrUpdateCollectionToTemplate(props);
        assertEquals(templateId, DeploymentTemplateHandler.getDeployTemplateMapped(collectionId));
        // The policy is not alive, but a collection still maps to it, so it survives this sweep.
        handler.deleteNotAliveDeploymentPolicies();
        assertEquals("test policy", DeploymentTemplateHandler.getTemplateName(templateId));

        // Setting -1 maps the collection to no policy, which leaves the template unused.
        props.put("templateId", -1L);
        handler.addOrUpdateCollectionToTemplate(props);
        assertEquals(-1L, DeploymentTemplateHandler.getDeployTemplateMapped(collectionId));
        handler.deleteTemplateIfNotInUse(templateId);
        // Once the template is unused, deleteTemplateIfNotInUse removes it, so its name lookup
        // gives null and reboot is reported as off.
        assertEquals(null, DeploymentTemplateHandler.getTemplateName(templateId));
        assertFalse(handler.isRebootEnabled(templateId, 1));
    }

    @Test
    void onlyALivePolicyOfTheCustomerIsUsedAndARestrictedUserKeepsToTheirOwn() throws Exception {
        DeploymentPolicyAuthorizationUtil util = DeploymentPolicyAuthorizationUtil.getInstance();
        // This policy is alive, belongs to customer 1, and is owned by user 777001.
        Long othersPolicy = policy(false, true, 777001L);
        DCUser restricted = new DCUser();
        restricted.setUserID(777002L);
        restricted.setAllRoles(Arrays.asList("RESTRICT_USER_TASKS"));
        DCUser writer = new DCUser();
        writer.setUserID(777002L);
        writer.setAllRoles(Arrays.asList("Common_Write"));
        // Common_Write may use another user's policy for the same customer, while
        // RESTRICT_USER_TASKS limits a user to the policies they own.
        assertDoesNotThrow(() -> util.isDeploymentPolicyAccessible(othersPolicy, 1L, writer));
        assertThrows(DCAPIException.class, () -> util.isDeploymentPolicyAccessible(othersPolicy, 1L, restricted));
        assertDoesNotThrow(() -> util.isDeploymentPolicyAccessible(policy(false, true, 777002L), 1L, restricted));
        // another customer's policy, and a deleted one, are refused to anyone
        assertThrows(DCAPIException.class, () -> util.isDeploymentPolicyAccessible(othersPolicy, 2L, writer));
        // Apart from the alive flag, this policy matches the one the restricted user was allowed
        // above, yet the writer is refused.
        assertThrows(DCAPIException.class, () -> util.isDeploymentPolicyAccessible(policy(false, false, 777002L), 1L, writer));
    }
}
