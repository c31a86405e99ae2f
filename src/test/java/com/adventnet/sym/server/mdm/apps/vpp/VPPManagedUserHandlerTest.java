/*
 * Two tests against the VPP handlers; each builds its own rows under keys taken from
 * System.nanoTime() and deletes them in a finally block. The first test links two devices to
 * managed users, two business stores to two VPP tokens, and three VPP users spread over those
 * users and tokens. It then retires the users of one device for one store and checks which VPP
 * users are left. The second test feeds a query result and an existingVppUsers map to
 * VPPV2ManagedUserHandler.processDOData, then reads back the stored id hash. In both tests the
 * token rows are added first, because later rows need the TOKEN_ID read back from them.
 */
package com.adventnet.sym.server.mdm.apps.vpp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.server.start.ServerStart;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import org.junit.jupiter.api.Test;

/** Retiring the VPP users of devices removes only the users of those devices' managed users in that store's token. */
class VPPManagedUserHandlerTest {

    @Test
    void retiringTheDevicesUsersDeletesOnlyTheirVppUsersOfTheStore() throws Exception {
        ServerStart.applySchema(new File("home"));
        // Every other key is an offset from this value, and the token rows use it as CUSTOMER_ID,
        // which is how the finally block finds the tokens to delete.
        long id = System.nanoTime();
        Long device = id, otherDevice = id + 1, user = id + 2, otherUser = id + 3, store = id + 4, otherStore = id + 5;
        Long token = null, otherToken = null;
        try {
            DataObject dataObject = DataAccess.constructDataObject();
            Row tokenRow = new Row("MdVPPTokenDetails");
            tokenRow.set("CUSTOMER_ID", id);
            Row otherTokenRow = new Row("MdVPPTokenDetails");
            otherTokenRow.set("CUSTOMER_ID", id);
            dataObject.addRow(tokenRow);
            dataObject.addRow(otherTokenRow);
            // The token rows are added on their own so TOKEN_ID can be read from them before the
            // stores and VPP users that refer to it are built.
            DataAccess.add(dataObject);
            token = (Long) tokenRow.get("TOKEN_ID");
            otherToken = (Long) otherTokenRow.get("TOKEN_ID");

            dataObject = DataAccess.constructDataObject();
            // Each pair is a business store and its token: store with token, otherStore with
            // otherToken.
            Object[][] stores = {{store, token}, {otherStore, otherToken}};
            for (Object[] pair : stores) {
                Row bs = new Row("ManagedBusinessStore");
                bs.set("BUSINESSSTORE_ID", pair[0]);
                Row rel = new Row("MdBusinessStoreToVppRel");
                rel.set("BUSINESSSTORE_ID", pair[0]);
                rel.set("TOKEN_ID", pair[1]);
                dataObject.addRow(bs);
                dataObject.addRow(rel);
            }
            // Each pair is a managed user and its device: user on device, otherUser on
            // otherDevice.
            Object[][] users = {{user, device}, {otherUser, otherDevice}};
            for (Object[] pair : users) {
                Row managedUser = new Row("ManagedUser");
                managedUser.set("MANAGED_USER_ID", pair[0]);
                Row toDevice = new Row("ManagedUserToDevice");
                toDevice.set("MANAGED_USER_ID", pair[0]);
                toDevice.set("MANAGED_DEVICE_ID", pair[1]);
                dataObject.addRow(managedUser);
                dataObject.addRow(toDevice);
            }
            // the device's user in both tokens, the other device's user in the store's token
            Object[][] vppUsers = {{user, token, "a-" + id}, {user, otherToken, "b-" + id}, {otherUser, token, "c-" + id}};
            for (Object[] vpp : vppUsers) {
                Row vppUser = new Row("MdVppUser");
                vppUser.set("TOKEN_ID", vpp[1]);
                vppUser.set("VPP_CLIENT_USER_ID", vpp[2]);
                Row rel = new Row("MdManagedUserToVppUserRel");
                rel.set("MANAGED_USER_ID", vpp[0]);
                // The relation takes VPP_USER_ID from the VPP user row before either is added;
                // both go in with the same add call.
                rel.set("VPP_USER_ID", vppUser.get("VPP_USER_ID"));
                dataObject.addRow(vppUser);
                dataObject.addRow(rel);
            }
            DataAccess.add(dataObject);

            // Retires the users of device alone, for store, whose token is token. Only "a-" fits
            // both: "b-" is the same user under otherToken, and "c-" belongs to otherUser on
            // otherDevice.
            List responses = new VPPFactory().getVPPManagedUserHandler().retireUsersToVPP(Collections.singletonList(device), store, id);

            assertEquals(1, responses.size());
            // Of the three VPP users seeded across both tokens, two should remain, and the missing
            // one must be "a-".
            DataObject left = DataAccess.get("MdVppUser", new Criteria(Column.getColumn("MdVppUser", "TOKEN_ID"), new Long[]{token, otherToken}, QueryConstants.IN));
            assertEquals(2, left.size("MdVppUser"));
            assertEquals(null, left.getRow("MdVppUser", new Criteria(Column.getColumn("MdVppUser", "VPP_CLIENT_USER_ID"), "a-" + id, QueryConstants.EQUAL)));
        } finally {
            // Deletes by the unique client user ids and the nanoTime keys, so rows are cleared
            // even when the test fails part way. Rows that link to others go before the rows they
            // link to.
            DataAccess.delete(new Criteria(Column.getColumn("MdVppUser", "VPP_CLIENT_USER_ID"), new String[]{"a-" + id, "b-" + id, "c-" + id}, QueryConstants.IN));
            DataAccess.delete(new Criteria(Column.getColumn("MdManagedUserToVppUserRel", "MANAGED_USER_ID"), new Long[]{user, otherUser}, QueryConstants.IN));
            DataAccess.delete(new Criteria(Column.getColumn("ManagedUserToDevice", "MANAGED_USER_ID"), new Long[]{user, otherUser}, QueryConstants.IN));
            DataAccess.delete(new Criteria(Column.getColumn("ManagedUser", "MANAGED_USER_ID"), new Long[]{user, otherUser}, QueryConstants.IN));
            DataAccess.delete(new Criteria(Column.getColumn("MdBusinessStoreToVppRel", "BUSINESSSTORE_ID"), new Long[]{store, otherStore}, QueryConstants.IN));
            DataAccess.delete(new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"), new Long[]{store, otherStore}, QueryConstants.IN));
            DataAccess.delete(new Criteria(Column.getColumn("MdVPPTokenDetails", "CUSTOMER_ID"), id, QueryConstants.EQUAL));
        }
    }

    /** A sync that finds a store user Associated with an idHash keeps that idHash on the user. */
    @Test
    void anAssociatedUsersIdHashIsKept() throws Exception {
        ServerStart.applySchema(new File("home"));
        long id = System.nanoTime();
        // The store reuses the nanoTime value, which is also the token row's CUSTOMER_ID.
        Long store = id, token = null;
        try {
            DataObject dataObject = DataAccess.constructDataObject();
            Row tokenRow = new Row("MdVPPTokenDetails");
            tokenRow.set("CUSTOMER_ID", id);
            dataObject.addRow(tokenRow);
            DataAccess.add(dataObject);
            token = (Long) tokenRow.get("TOKEN_ID");
            dataObject = DataAccess.constructDataObject();
            Row bs = new Row("ManagedBusinessStore");
            bs.set("BUSINESSSTORE_ID", store);
            dataObject.addRow(bs);
            Row rel = new Row("MdBusinessStoreToVppRel");
            rel.set("BUSINESSSTORE_ID", store);
            rel.set("TOKEN_ID", token);
            Row vppUser = new Row("MdVppUser");
            vppUser.set("TOKEN_ID", token);
            vppUser.set("VPP_CLIENT_USER_ID", "a-" + id);
            vppUser.set("MANAGED_STATUS", 0);
            dataObject.addRow(rel);
            dataObject.addRow(vppUser);
            DataAccess.add(dataObject);

            // Selects every column of the token's VPP users, left-joined on TOKEN_ID to the store
            // relation, as the DataObject the handler processes.
            SelectQuery query = new SelectQueryImpl(Table.getTable("MdVppUser"));
            query.addJoin(new Join("MdVppUser", "MdBusinessStoreToVppRel", new String[]{"TOKEN_ID"}, new String[]{"TOKEN_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("MdVppUser", "TOKEN_ID"), token, QueryConstants.EQUAL));
            HashMap params = new HashMap();
            // existingVppUsers maps the client user id to status "Associated" and idHash "h-" plus
            // the id; that idHash is what the assertion expects in ITS_ID_HASH.
            params.put("existingVppUsers", Collections.singletonMap("a-" + id, new JSONObject().put("status", "Associated").put("idHash", "h-" + id)));
            params.put("BUSINESSSTORE_ID", store);
            new VPPV2ManagedUserHandler().processDOData(DataAccess.get(query), params);

            // Reads ITS_ID_HASH from the first VPP user under the token, the only one this test
            // adds.
            assertEquals("h-" + id, DataAccess.get("MdVppUser", new Criteria(Column.getColumn("MdVppUser", "TOKEN_ID"), token, QueryConstants.EQUAL)).getFirstValue("MdVppUser", "ITS_ID_HASH"));
        } finally {
            DataAccess.delete(new Criteria(Column.getColumn("MdVppUser", "VPP_CLIENT_USER_ID"), "a-" + id, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("MdBusinessStoreToVppRel", "BUSINESSSTORE_ID"), store, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("ManagedBusinessStore", "BUSINESSSTORE_ID"), store, QueryConstants.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("MdVPPTokenDetails", "CUSTOMER_ID"), id, QueryConstants.EQUAL));
        }
    }
}
