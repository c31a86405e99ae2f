package com.me.ems.onpremise.uac.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.me.ems.onpremise.uac.api.v1.model.UserDetails;
import com.me.ems.onpremise.uac.api.v1.service.factory.UserAccountService;
import com.me.ems.onpremise.uac.factory.UacFactoryProvider;
import com.me.server.start.ServerStart;
import com.me.server.start.TestUsers;

import java.io.File;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** A directory user is added with its role and scope, read back as the UserDetails keys, modified and deleted. */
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

    @Test
    void addReadModifyDelete() throws Exception {
        UserAccountService service = UacFactoryProvider.getUserAccountServiceObject();
        UserDetails details = new UserDetails();
        String name = "uas" + System.nanoTime();
        details.setUserName(name);
        details.setDomainName("corp.test");
        details.setAuthType("adAuthentication");
        details.setMailID(name + "@corp.test");
        details.setRoleID(String.valueOf(roleId));
        assertEquals(200, service.addUser(details, null, null).getStatus());
        Long loginID = details.getLoginID();

        Map<String, Object> read = service.getUserDetails(loginID);
        assertEquals(name, read.get("userName"));
        assertEquals("corp.test", read.get("domainName"));
        assertEquals(name + "@corp.test", read.get("mailID"));
        assertEquals(String.valueOf(roleId), read.get("roleID"));
        assertEquals(0, read.get("computerScopeType"));

        details.setMailID("changed." + name + "@corp.test");
        assertEquals(200, service.modifyUser(details, null, null).getStatus());
        assertEquals("changed." + name + "@corp.test", service.getUserDetails(loginID).get("mailID"));

        assertEquals(200, service.deleteUser(loginID, null, new HashMap<>(), null).getStatus());
        assertNull(service.getUserDetails(loginID).get("userName"));
    }
}
