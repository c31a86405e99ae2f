/*
 * Checks that the password policy's expiry check returns true for a password close to expiry when
 * passwordExpireAfter is a number of days. It also checks that the same call returns false when
 * the setting is not a number. The setting is read first and restored or deleted in finally, so
 * the test leaves it as it found it.
 */
package com.me.dcop.uac;

import com.adventnet.db.api.RelationalAPI;
import com.me.devicemanagement.framework.server.authentication.UserMgmtUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.sql.Connection;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The password expiry step of the user management task runs through the standalone user management service. */
class UserManagementServiceImplTest {

    @Test
    void passwordExpiryCheckRunsOnlyWithANumberOfDays() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        // saved is null when the parameter was never set. In that case the finally deletes the
        // parameter rather than writing a value back.
        String saved = UserMgmtUtil.getUserMgmtParameter("passwordExpireAfter");
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            TestUsers.User user = TestUsers.add(c, "umexp-" + System.nanoTime(), "s3cret", null);
            // the password expires in six days and a half: inside the week the notice is sent in
            TestUsers.id(c, "UPDATE AaaPassword SET CREATEDTIME = ? WHERE PASSWORD_ID = (SELECT PASSWORD_ID FROM AaaAccPassword WHERE ACCOUNT_ID = ?) RETURNING PASSWORD_ID",
                    System.currentTimeMillis() - (30L * 24 - 156) * 60 * 60 * 1000, user.accountId());
            // The password was backdated by 30 x 24 - 156 = 564 hours, which is 23.5 days. With a
            // 30-day expiry it has 156 hours, or 6.5 days, left.
            UserMgmtUtil.updateUserMgmtParameter("passwordExpireAfter", "30");
            assertTrue(ApiFactoryProvider.getPasswordPolicyUtil().checkIfPasswordExpiredAndUpdate());
            UserMgmtUtil.updateUserMgmtParameter("passwordExpireAfter", "thirty");
            assertFalse(ApiFactoryProvider.getPasswordPolicyUtil().checkIfPasswordExpiredAndUpdate());
        } finally {
            if (saved == null) {
                UserMgmtUtil.deleteUserMgmtParameter(new String[]{"passwordExpireAfter"});
            } else {
                UserMgmtUtil.updateUserMgmtParameter("passwordExpireAfter", saved);
            }
        }
    }
}
