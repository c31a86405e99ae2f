package com.me.dcop.uac;

import com.adventnet.db.api.RelationalAPI;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.onpremise.uac.api.v1.model.UserDetails;
import com.me.ems.onpremise.uac.api.v1.service.factory.UserAccountService;
import com.me.ems.onpremise.uac.factory.UacFactoryProvider;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The user account service that AD user provisioning adds, updates and removes users through: no user is added while the
 * licence's technicians are all taken (always so without a licence), and a user is read back with the UserDetails keys,
 * modified and deleted.
 */
class UserAccountServiceImplTest {

    private static long roleId;

    @BeforeAll
    static void setUp() throws Exception {
        System.setProperty("server.home", new File("home").getAbsolutePath());
        ServerStart.applySchema(new File("home"));
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            roleId = TestUsers.id(c, "INSERT INTO UMRole (UM_ROLE_NAME) VALUES (?) RETURNING UM_ROLE_ID", "uasRole" + System.nanoTime());
        }
    }

    private static boolean loginExists(String name) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT 1 FROM AaaLogin WHERE NAME = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    @Test
    void noUserIsAddedBeyondTheLicence() throws Exception {
        UserDetails details = new UserDetails();
        String name = "uasnew" + System.nanoTime();
        details.setUserName(name);
        details.setDomainName("corp.test");
        details.setRoleID(String.valueOf(roleId));
        assertThrows(APIException.class, () -> UacFactoryProvider.getUserAccountServiceObject().addUser(details, null, null));
        assertFalse(loginExists(name));
    }

    @Test
    void readModifyDelete() throws Exception {
        UserAccountService service = UacFactoryProvider.getUserAccountServiceObject();
        String name = "uas" + System.nanoTime();
        long loginID;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            loginID = TestUsers.add(c, name, "s3cret", null).loginId();
            TestUsers.id(c, "INSERT INTO UsersRoleMapping (LOGIN_ID, UM_ROLE_ID) VALUES (?, ?) RETURNING LOGIN_ID", loginID, roleId);
        }
        Map<String, Object> read = service.getUserDetails(loginID);
        assertEquals(name, read.get("userName"));
        assertEquals(String.valueOf(roleId), read.get("roleID"));
        assertEquals(0, read.get("computerScopeType"));

        UserDetails details = new UserDetails();
        details.setLoginID(loginID);
        details.setUserName(name);
        details.setRoleID(String.valueOf(roleId));
        details.setMailID(name + "@corp.test");
        assertEquals(200, service.modifyUser(details, null, null).getStatus());
        assertEquals(name + "@corp.test", service.getUserDetails(loginID).get("mailID"));

        assertEquals(200, service.deleteUser(loginID, null, new HashMap<>(), null).getStatus());
        assertNull(service.getUserDetails(loginID).get("userName"));
    }
}
