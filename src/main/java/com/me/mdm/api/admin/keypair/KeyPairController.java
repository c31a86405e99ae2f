/*
 * Serves the admin/keypairs resource: it lists, reads, makes and deletes RSA key pairs that belong
 * to the customer that customer() takes from the request context. Every endpoint resolves that
 * customer id first. Reading one key pair and deleting one both go through find, which matches on
 * the key pair id and the customer together, so another customer's key pair gets COM0008 just like
 * a missing one. Making a key pair builds a 2048-bit pair and stores both halves as PEM text from
 * toPem in one MdmKeyPair row, then answers 201 with toMap of that row. toMap is the only place
 * rows become responses, and it copies no PRIVATE_KEY.
 */
package com.me.mdm.api.admin.keypair;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.mdm.certificates.CertificateUtil;
import com.me.dmj.core.BaseAPIModel;
import com.me.mdm.api.controller.MdmBaseController;
import com.me.mdm.api.error.APIHTTPException;

import java.io.StringWriter;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * The customer's key pairs (admin): RSA 2048 key pairs made by the server and kept in MdmKeyPair; the
 * API gives their id, name, public key (PEM) and creation time, never the private key.
 * The tree shows nothing more of this controller; this is its plainest working form.
 */
@Path("admin/keypairs")
public class KeyPairController extends MdmBaseController {

    private static final Logger LOGGER = Logger.getLogger("MDMApiLogger");
    /**
     * All queries and the row built in addKeyPair use this table name, so the column names used
     * with it have to exist in that table.
     */
    private static final String TABLE = "MdmKeyPair";

    @GET
    public Map<String, Object> getKeyPairs(@Context ContainerRequestContext requestContext) {
        Long customerId = customer(requestContext);
        List<Map<String, Object>> keyPairs = new ArrayList<>();
        try {
            // Filters only on CUSTOMER_ID, so a customer with no key pairs gets an empty keypairs
            // list, not an error.
            Iterator rows = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)).getRows(TABLE);
            while (rows.hasNext()) {
                keyPairs.add(toMap((Row) rows.next()));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the key pairs", ex);
            // Any storage failure, including one partway through the iteration, becomes COM0004;
            // the exception itself is only logged.
            throw new APIHTTPException("COM0004");
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("keypairs", keyPairs);
        return response;
    }

    @GET
    @Path("{keypair_id}")
    public Map<String, Object> getKeyPair(@Context ContainerRequestContext requestContext, @PathParam("keypair_id") Long keyPairId) {
        // find throws before toMap runs, so toMap never sees a null row.
        return toMap(find(customer(requestContext), keyPairId));
    }

    /** Makes a key pair named by the body's name. */
    @POST
    public Response addKeyPair(@Context ContainerRequestContext requestContext, Map<String, Object> body) {
        Long customerId = customer(requestContext);
        Object name = body == null ? null : body.get("name");
        // A name of only spaces counts as missing; an accepted name is stored trimmed, so "  ops "
        // is saved as "ops".
        if (name == null || name.toString().trim().isEmpty()) {
            throw new APIHTTPException("COM0005", new Object[]{"name"});
        }
        try {
            // The pair is made before anything is written, so a failure here leaves no row behind.
            KeyPair keyPair = CertificateUtil.createRsaKeyPair(2048);
            Row row = new Row(TABLE);
            row.set("CUSTOMER_ID", customerId);
            row.set("NAME", name.toString().trim());
            row.set("PUBLIC_KEY", toPem(keyPair.getPublic()));
            row.set("PRIVATE_KEY", toPem(keyPair.getPrivate()));
            row.set("CREATED_TIME", System.currentTimeMillis());
            // Runs on the row before it is added; toMap reads this same row afterwards, so the 201
            // body shows whatever KEY_PAIR_ID and other values the row holds at that point.
            DataAccess.generateValues(row);
            DataObject dataObject = DataAccess.constructDataObject();
            dataObject.addRow(row);
            DataAccess.add(dataObject);
            return Response.status(Response.Status.CREATED).entity(toMap(row)).build();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot make the key pair", ex);
            throw new APIHTTPException("COM0004");
        }
    }

    @DELETE
    @Path("{keypair_id}")
    public Response deleteKeyPair(@Context ContainerRequestContext requestContext, @PathParam("keypair_id") Long keyPairId) {
        // Called only for its check. The delete below matches on KEY_PAIR_ID alone, so this lookup
        // is what stops a customer from deleting another customer's key pair; deleting the same id
        // a second time gives COM0008.
        find(customer(requestContext), keyPairId);
        try {
            DataAccess.delete(TABLE, new Criteria(Column.getColumn(TABLE, "KEY_PAIR_ID"), keyPairId, QueryConstants.EQUAL));
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot delete the key pair " + keyPairId, ex);
            throw new APIHTTPException("COM0004");
        }
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
     * Every endpoint gets its customer here, and the returned id goes into the criteria as it is.
     */
    private static Long customer(ContainerRequestContext requestContext) {
        BaseAPIModel model = new BaseAPIModel();
        model.setCustomerUserDetails(requestContext);
        return model.getCustomerId();
    }

    /** The customer's key pair; one of another customer or none is not found (COM0008). */
    private static Row find(Long customerId, Long keyPairId) {
        Row row;
        try {
            DataObject dataObject = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "KEY_PAIR_ID"), keyPairId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn(TABLE, "CUSTOMER_ID"), customerId, QueryConstants.EQUAL)));
            // An empty result becomes null so the not-found case is handled after the try block,
            // which keeps COM0008 apart from the COM0004 of storage failures.
            row = dataObject.isEmpty() ? null : dataObject.getFirstRow(TABLE);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Cannot read the key pair " + keyPairId, ex);
            throw new APIHTTPException("COM0004");
        }
        if (row == null) {
            throw new APIHTTPException("COM0008", new Object[]{keyPairId});
        }
        return row;
    }

    private static Map<String, Object> toMap(Row row) {
        Map<String, Object> keyPair = new LinkedHashMap<>();
        keyPair.put("keypair_id", row.get("KEY_PAIR_ID"));
        keyPair.put("name", row.get("NAME"));
        keyPair.put("public_key", row.get("PUBLIC_KEY"));
        keyPair.put("created_time", row.get("CREATED_TIME"));
        return keyPair;
    }

    private static String toPem(Object object) throws Exception {
        StringWriter writer = new StringWriter();
        // The PEM writer buffers its output; closing it at the end of the try flushes into the
        // StringWriter, so the text is read only after the block.
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(writer)) {
            pemWriter.writeObject(object);
        }
        return writer.toString();
    }
}
