/*
 * Serves the billing REST API for the two MSP product codes: service plans, customer billing
 * details, consolidated bills, extra charges on a bill, and two per-screen status flags. Most
 * endpoints that take a plan, customer or bill ID first check the caller's access, using the
 * DCUser read from the injected SecurityContext, and only then call the shared BillingService. A
 * denied check becomes a DCAPIException with UNAUTHORIZED. The bulk bill endpoints turn body or
 * query IDs into Longs and call validateBills, which returns a customer ID or -1. The action runs
 * only when that ID is not -1; otherwise the method returns null.
 */
package com.me.dc.msp.api.v1.controller;

import com.adventnet.sym.server.admin.SoMUtil;
import com.me.dc.common.api.annotations.ProductMatched;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.response.DCAPIResponse;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.msp.api.v1.model.ServicePLan;
import com.me.dc.msp.api.v1.service.BillingService;
import com.me.dc.msp.api.v1.service.BillingServiceConstants;
import com.me.dc.msp.api.v1.service.MSPCustomerService;
import com.me.dc.uac.api.v1.model.DCUser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * The class path prefixes every method path, with or without a leading slash, so "/customers"
 * resolves to billing/customers. JAX-RS prefers literal segments over templates, so GET
 * billing/customers reaches getCustomersForLoggedInUser and not getBillingDetails with "customers"
 * as the billing ID.
 */
@Path("billing")
@ProductMatched({"DCMSP", "DCODMSP"})
public class BillingController {
    
    // Static logger shared by all instances; it records SEVERE entries for denied bill or customer
    // access and for failures while listing customers.
    private static Logger logger = Logger.getLogger("CustomerLogger");
    
    // Injected by JAX-RS for the current request; getDCUserFromContext relies on it being set
    // before any endpoint body runs.
    @Context
    SecurityContext securityContext;

    // Casts the principal without checking its type, so a principal that is not a DCUser raises
    // ClassCastException. Endpoints call this several times per request, and each call reads the
    // principal again.
    private DCUser getDCUserFromContext() {
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        return dcUser;
    }
    // Created once with the controller and shared by every endpoint of that instance; nothing here
    // resets or replaces it.
    BillingService billingService = new BillingService();
    
    @GET
    @Path("servicePlan/{servicePlanID}")
    @Produces("application/servicePlanDetails.v1+json")
    public Map getServicePlan(@PathParam("servicePlanID") Long servicePlanID) throws DCAPIException {
        // The return value of the access check is not used, so it can stop the request only by
        // throwing. The read endpoints and association pass false here, while update and delete
        // pass true.
        billingService.isServicePlanAccessibleByUser(servicePlanID,false,getDCUserFromContext());
        return billingService.getServicePlanDetails(servicePlanID,getDCUserFromContext().getUserID(),getDCUserFromContext().getLoginID());
    }
    
    @GET
    @Path("servicePlans")
    @Produces("application/servicePlans.v1+json")
    public List getAllServicePlans(@DefaultValue("false") @QueryParam("fetchAssociatedCustomers") Boolean fetchAssociatedCustomers) throws DCAPIException {
        // When the query parameter is absent, JAX-RS applies the default, so the service receives
        // Boolean.FALSE rather than null.
        return billingService.getAllServicePlanDetails(fetchAssociatedCustomers,getDCUserFromContext());
    }

    
    @GET
    @Path("hasPlansAssociatedToCustomers")
    @Produces("application/planAssociatedStatus.v1+json")
    public Map hasPlansAssociatedToCustomers() throws DCAPIException {
        return billingService.hasPlansAssociatedToCustomers(getDCUserFromContext().getUserID());
    }
    

    @GET
    @Path("servicePlan/planExists")
    @Produces("application/planExistsStatus.v1+json")
    public Map isServicePlanNameExists(@QueryParam("servicePlanName") String servicePlanName, @QueryParam("servicePlanID") Long servicePlanID) throws DCAPIException {
        // Only the name is required. servicePlanID is optional and reaches the service as null
        // when omitted.
        if (servicePlanName == null) {
            throw new WebApplicationException(DCAPIResponse.missingParamErrorResponse("servicePlanName"));
        }
        return billingService.isServicePlanAlreadyExists(servicePlanName, servicePlanID);
    }
    
    @POST
    @Path("servicePlan")
    @Produces("application/addServicePlan.v1+json")
    @Consumes("application/servicePlanDetails.v1+json")
    public Map addServicePlan(ServicePLan servicePlan) throws DCAPIException {
        // A null plan ID makes the shared addorUpdateServicePlan call an add; updateServicePlan
        // passes the path ID through the same method.
        return billingService.addorUpdateServicePlan(null, servicePlan, getDCUserFromContext());
    }
    
    
    @PUT
    @Path("servicePlan/{servicePlanID}")
    @Produces("application/updateServicePlan.v1+json")
    @Consumes("application/servicePlanDetails.v1+json")
    public Map updateServicePlan(@PathParam("servicePlanID") Long servicePlanID, ServicePLan servicePlan) throws DCAPIException {
        // The check runs before the write, so a denied caller is stopped before the plan changes.
        billingService.isServicePlanAccessibleByUser(servicePlanID,true,getDCUserFromContext());
        return billingService.addorUpdateServicePlan(servicePlanID, servicePlan, getDCUserFromContext());
    }
    
    @DELETE
    @Path("servicePlan/{servicePlanID}")
    @Produces("application/deleteServicePlan.v1+json")
    public Response deleteServicePlan(@PathParam("servicePlanID") Long servicePlanID) throws DCAPIException {
        // Same ordering as update: check with true, then delete, then an empty 200.
        billingService.isServicePlanAccessibleByUser(servicePlanID,true,getDCUserFromContext());
        billingService.deleteServicePlan(servicePlanID, getDCUserFromContext());
        return Response.ok().build();
    }
    
    @GET
    @Path("/currencies")
    @Produces("application/currencyDetails.v1+json")
    public List getCurrencyList(){
        return billingService.getCurrencyList();
    }
    
    @GET
    @Path("/customers")
    @Produces("application/customerDetails.v1+json")
    public List getCustomersForLoggedInUser() throws DCAPIException{
        // Any exception, including a DCAPIException from the service, is logged with its cause and
        // replaced by a generic 500. Callers never see the original error code.
        try{
            return billingService.getCustomersForLoggedInUser(getDCUserFromContext().getUserID());
        }
        catch(Exception ex){
            logger.log(Level.SEVERE , "Exception occurred while getting the customerList for logged in user", ex);
            throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.mdm.db.agent.location.error_msg.internal_error",new String[]{});
        }
    }
    
    @GET
    @Path("/customers/{customerID}")
    @Produces("application/customerBillingDetails.v1+json")
    public Map getCustomersBillingDetails(@PathParam("customerID") Long customerID) throws DCAPIException {
        // Customer access is checked through the static MSPCustomerService method; on denial this
        // endpoint throws without logging, unlike the bill endpoints below.
        if(!MSPCustomerService.isCustomerAccessibileByUser(customerID,getDCUserFromContext())){
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.rest.authentication.unauthorized", new String[]{});
        }
        return billingService.getCustomersBillingDetails(customerID);
    }
    
    
    @GET
    @Path("/customers/{customerID}/hasBillsAssociated")
    @Produces("application/customerBillingStatus.v1+json")
    public Map hasBillsAssociatedToCustomer(@PathParam("customerID") Long customerID) throws DCAPIException {
        if(!MSPCustomerService.isCustomerAccessibileByUser(customerID,getDCUserFromContext())){
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.rest.authentication.unauthorized", new String[]{});
        }
        return billingService.hasBillsAssociatedToCustomer(customerID);
    }
    
    
    // The path template matches any single segment that no literal path claims, so billing/42
    // reads bill 42.
    @GET
    @Path("/{billingID}")
    @Produces("application/billingDetails.v1+json")
    public Map getBillingDetails(@PathParam("billingID") Long billingID) throws DCAPIException {
        // The bill-level check guards the read; the name logged comes from the same principal.
        if(!billingService.isBillAccessibleByUser(billingID,getDCUserFromContext())){
            logger.log(Level.SEVERE, "User {0} is unauthorized to access Bill Details : {1}", new Object[]{getDCUserFromContext().getName(),billingID});
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.rest.authentication.unauthorized", new String[]{});
        }
        return billingService.getBillingDetails(billingID);
    }
    
    
    // Has the same path shape as getBillingDetails, but for DELETE the segment is treated as a
    // customer ID, so DELETE billing/42 removes billing data of customer 42.
    @DELETE
    @Path("{customerID}")
    public Response deleteCustomerBillingDetails(@PathParam("customerID") Long customerID) throws DCAPIException{
        if(!MSPCustomerService.isCustomerAccessibileByUser(customerID,getDCUserFromContext())){
            logger.log(Level.SEVERE, "User {0} is unauthorized to access customer {1}", new Object[]{getDCUserFromContext().getName(),customerID});
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.rest.authentication.unauthorized", new String[]{});
        }
        // Only the caller's name is passed along with the customer ID, not the full DCUser.
        billingService.deleteCustomerBillingDetails(customerID,getDCUserFromContext().getName());
        return Response.ok().build();
    }
    
    
    @POST
    @Path("servicePlan/{servicePlanID}/associateCustomers")
    @Produces("application/associatedPlanDetails.v1+json")
    @Consumes("application/associatePlanDetails.v1+json")
    public Map associateServicePlan(@PathParam("servicePlanID") Long servicePlanID, Map associatePlanMap) throws DCAPIException{
        // The customer ID is read through toString, so a JSON number 12 and a string "12" both
        // give 12L. A missing key raises NullPointerException, and a non-numeric value raises
        // NumberFormatException, before any access check runs.
        Long customerID = Long.valueOf(associatePlanMap.get("customerID").toString());
        if(!MSPCustomerService.isCustomerAccessibileByUser(customerID,getDCUserFromContext())){
            logger.log(Level.SEVERE, "User {0} is unauthorized to access customer {1}", new Object[]{getDCUserFromContext().getName(),customerID});
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.rest.authentication.unauthorized", new String[]{});
        }
        // Both checks must pass before association: first the customer, then the plan with the
        // read flag.
        billingService.isServicePlanAccessibleByUser(servicePlanID,false,getDCUserFromContext());
        return billingService.associateServicePlan(servicePlanID,associatePlanMap, getDCUserFromContext());
    }
       
    
    @POST
    @Path("servicePlan/{servicePlanID}/disassociateCustomers")
    @Consumes("application/customerList.v1+json")
    public Response disassociateServicePlan(@PathParam("servicePlanID") Long servicePlanID,Map customerIDMap) throws DCAPIException{
        // A null body, an empty map or a missing customerIDs key gives 400 before any parsing or
        // access check.
        if (customerIDMap == null || customerIDMap.size()==0 || !customerIDMap.containsKey("customerIDs")) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.NO_BILLING_IDS_PROVIDED,"dc.msp.billing.customer_billing_ID_not_provided", new String[]{" to email Bills"});
        } else {
            // Assumes the JSON array was bound as an ArrayList. Each element is parsed via
            // toString, so [3, "4"] becomes [3L, 4L].
            List customerIDList = (ArrayList)customerIDMap.get("customerIDs");
            customerIDList = (ArrayList)customerIDList.stream().map(s -> Long.parseLong(s.toString())).collect(Collectors.toList());
            // The IDs are parsed before the plan check, so a malformed ID fails with a parse error
            // even for a caller without access to the plan.
            billingService.isServicePlanAccessibleByUser(servicePlanID,false,getDCUserFromContext());
            billingService.disassociateCustomer(servicePlanID,customerIDList, getDCUserFromContext());
            return Response.ok().build();
        }
        
    }
    
    @GET
    @Path("downloadBills")
    @Produces("application/octet-stream")
    public Response downloadConsolidatedBill(@QueryParam("billingID[]") List<Long> billingIDList , @DefaultValue("true") @QueryParam("strictValidation")Boolean strictValidation) throws DCAPIException {
        // Repeated query values such as billingID[]=5&billingID[]=7 bind to [5, 7]. A missing or
        // empty list gives the missing-parameter response.
        if (billingIDList != null && billingIDList.size() != 0) {
            // strictValidation defaults to true. The returned customer ID is then used to build
            // one consolidated document for all the listed bills.
            Long customerID = billingService.validateBills(billingIDList,BillingServiceConstants.DOWNLOAD_BILL,strictValidation,getDCUserFromContext());
            if(customerID != -1){
                Map fileDetailsMap = billingService.downloadConsolidatedBill(billingIDList,customerID);
                // The service result must hold a ByteArrayOutputStream under streamToWritePdf and
                // the name under fileName. The bytes become the whole response body.
                ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) fileDetailsMap.get("streamToWritePdf");
                String fileName = (String) fileDetailsMap.get("fileName");
                // The file name is sent both in Content-Disposition, quoted, and in X-FileName.
                return Response.ok().header("Content-Disposition", "attachment;filename=\""+fileName+"\"").header("X-FileName",fileName).entity(byteArrayOutputStream.toByteArray()).build();
            }
        } else {
            throw new WebApplicationException(DCAPIResponse.missingParamErrorResponse("billingID[]"));
        }
        // Reached only when validateBills returns -1; JAX-RS answers a null return with 204 No
        // Content.
        return null;
    }
    
    @POST
    @Path("/mailBills")
    @Consumes("application/billingIDList.v1+json")
    @Produces("application/billingMailDetails.v1+json")
    public Map emailConsolidatedBill(Map billingIDMap , @DefaultValue("true") @QueryParam("strictValidation")Boolean strictValidation) throws DCAPIException {
        // Same body rules as the other bulk endpoints: a null body, an empty map or a missing
        // billingIDs key gives 400.
        if (billingIDMap == null || billingIDMap.size()==0 || !billingIDMap.containsKey("billingIDs")) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.NO_BILLING_IDS_PROVIDED,"dc.msp.billing.customer_billing_ID_not_provided", new String[]{" to email Bills"});
        } else {
            // IDs are normalised to Longs the same way as in disassociateServicePlan, so numbers
            // and numeric strings are both accepted.
            List billingIDList = (ArrayList) billingIDMap.get("billingIDs");
            billingIDList = (ArrayList)billingIDList.stream().map(s -> Long.parseLong(s.toString())).collect(Collectors.toList());
            // Bills are validated for the email action, and the returned customer ID tells the
            // service whom the consolidated bill is for.
            Long customerID = billingService.validateBills(billingIDList, BillingServiceConstants.EMAIL_BILL,strictValidation,getDCUserFromContext());
            if(customerID != -1){
                return billingService.emailConsolidatedBill(billingIDList,customerID);
            }
        }
        // A -1 from validation falls through to here, giving 204 with no body.
        return null;
    }
    
    
    @PUT
    @Path("/markBillsAsPaid")
    @Consumes("application/billingIDList.v1+json")
    public Response markBillAsPaid(Map billingIDMap,  @DefaultValue("true") @QueryParam("strictValidation")Boolean strictValidation) throws DCAPIException{
        // Rejects a missing or empty billingIDs list with 400 before any parsing.
        if (billingIDMap == null || billingIDMap.size()==0 || !billingIDMap.containsKey("billingIDs")) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.NO_BILLING_IDS_PROVIDED,"dc.msp.billing.customer_billing_ID_not_provided", new String[]{" to mark Bills as paid"});
        }
        else{
            List billingIDList  = (ArrayList)billingIDMap.get("billingIDs");
            billingIDList = (ArrayList)billingIDList.stream().map(s -> Long.parseLong(s.toString())).collect(Collectors.toList());
            // The same MARK_BILL_PAID constant selects both the validation rule and the status
            // change on the next call, so the two stay in step.
            Long customerID = billingService.validateBills(billingIDList,BillingServiceConstants.MARK_BILL_PAID,strictValidation,getDCUserFromContext());
            if(customerID != -1){
                // Only the caller's name is passed for the status change; access was already
                // decided by validateBills above.
                billingService.markBillAsPaidOrUnpaid(billingIDList,BillingServiceConstants.MARK_BILL_PAID,getDCUserFromContext().getName());
                return Response.ok().build();
            }
        }
        // Validation returned -1, so no bill was changed and the caller gets 204.
        return null;
    }

    
    @PUT
    @Path("/markBillAsUnpaid")
    @Consumes("application/billingIDList.v1+json")
    public Response markBillAsUnpaid(Map billingIDMap, @DefaultValue("true") @QueryParam("strictValidation")Boolean strictValidation) throws DCAPIException{
        if (billingIDMap == null || billingIDMap.size()==0 || !billingIDMap.containsKey("billingIDs")) {
            throw new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.NO_BILLING_IDS_PROVIDED,"dc.msp.billing.customer_billing_ID_not_provided", new String[]{" to mark Bills as Unpaid"});
        }
        else{
            List billingIDList  = (ArrayList)billingIDMap.get("billingIDs");
            billingIDList = (ArrayList)billingIDList.stream().map(s -> Long.parseLong(s.toString())).collect(Collectors.toList());
            // Mirrors markBillAsPaid with MARK_BILL_UNPAID in both calls.
            Long customerID = billingService.validateBills(billingIDList,BillingServiceConstants.MARK_BILL_UNPAID,strictValidation,getDCUserFromContext());
            if(customerID != -1){
                billingService.markBillAsPaidOrUnpaid(billingIDList,BillingServiceConstants.MARK_BILL_UNPAID,getDCUserFromContext().getName());
                return Response.ok().build();
            }
        }
        // Same -1 fall-through as the paid case: no change is made and the response is 204.
        return null;
    }
    
    
    @GET
    @Path("/{billingID}/otherAmounts")
    @Produces("application/otherAmountDetails.v1+json")
    public Map getOtherAmountDetails(@PathParam("billingID") Long billingID) throws DCAPIException {
        // Access is decided by the bill alone; the listed extra amounts are read only after the
        // check passes.
        if(!billingService.isBillAccessibleByUser(billingID,getDCUserFromContext())){
            logger.log(Level.SEVERE, "User {0} is unauthorized to access customer Bill Details : {1}", new Object[]{getDCUserFromContext().getName(),billingID});
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.rest.authentication.unauthorized", new String[]{});
        }
        return billingService.getOtherAmountDetails(billingID);
    }
    
    @POST
    @Path("/{billingID}/otherAmounts")
    @Produces("application/addOtherAmountStatus.v1+json")
    @Consumes("application/otherAmountDetails.v1+json")
    public Map addOtherAmount(@PathParam("billingID") Long billingID, Map otherAmountMap) throws DCAPIException {
        // Same bill-level check as the read, made before the service adds anything to the bill.
        if(!billingService.isBillAccessibleByUser(billingID,getDCUserFromContext())){
            logger.log(Level.SEVERE, "User {0} is unauthorized to access customer Bill Details : {1}", new Object[]{getDCUserFromContext().getName(),billingID});
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.rest.authentication.unauthorized", new String[]{});
        }
        return billingService.addOtherAmounts(billingID,otherAmountMap,getDCUserFromContext().getName());
    }
    
    @PUT
    @Path("/{billingID}/otherAmounts/{otherAmountID}")
    @Consumes("application/otherAmountDetails.v1+json")
    public Response updateOtherAmount(@PathParam("billingID") Long billingID, @PathParam("otherAmountID") Long otherAmountID, Map otherAmountMap) throws DCAPIException {
        // Only the bill is checked; otherAmountID is passed on together with billingID for the
        // service to resolve.
        if(!billingService.isBillAccessibleByUser(billingID,getDCUserFromContext())){
            logger.log(Level.SEVERE, "User {0} is unauthorized to access customer Bill Details : {1}", new Object[]{getDCUserFromContext().getName(),billingID});
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.rest.authentication.unauthorized", new String[]{});
        }
        // The string "update" selects the operation inside modifyOtherAmounts; deleteOtherAmount
        // uses "delete" with a null map.
        billingService.modifyOtherAmounts(billingID,otherAmountID,otherAmountMap,"update",getDCUserFromContext().getName());
        return Response.ok().build();
    }
    
    @DELETE
    @Path("/{billingID}/otherAmounts/{otherAmountID}")
    public Response deleteOtherAmount(@PathParam("billingID") Long billingID, @PathParam("otherAmountID") Long otherAmountID) throws DCAPIException {
        if(!billingService.isBillAccessibleByUser(billingID,getDCUserFromContext())){
            logger.log(Level.SEVERE, "User {0} is unauthorized to access customer Bill Details : {1}", new Object[]{getDCUserFromContext().getName(),billingID});
            throw new DCAPIException(Response.Status.UNAUTHORIZED, DCAPIErrorCodes.UAC_UNAUTHORIZED,"dc.rest.authentication.unauthorized", new String[]{});
        }
        billingService.modifyOtherAmounts(billingID,otherAmountID,null,"delete",getDCUserFromContext().getName());
        return Response.ok().build();
    }
    
    @PUT
    @Path("/rebrandPromoAccessStatus")
    @Consumes("application/rebrandPromoAccessStatus.v1+json")
    public Response updateRebrandPromoAccessStatus() throws DCAPIException{
        // Writes one server-wide SoM parameter rather than a per-user value. No request body is
        // read, and the value written is always "true".
        SoMUtil.updateSoMParameter("rebrandPromoClicked", "true");
        return Response.ok().build();
    }
    
    @GET
    @Path("/rebrandPromoAccessStatus")
    @Produces("application/rebrandPromoAccessStatus.v1+json")
    public Map getRebrandPromoAccessStatus() throws DCAPIException{
        // Read counterpart of the flag set above, returned as a map built by the service.
        return billingService.getRebrandPromoAccessStatus();
    }
    
    
    @GET
    @Path("/gettingStartedStatus")
    @Produces("application/gettingStartedStatus.v1+json")
    public Map isGettingStartedClosed(@Context SecurityContext securityContext){
        // Uses the SecurityContext injected as a method parameter instead of the field; the DCUser
        // cast is the same.
        DCUser dcUser = (DCUser) securityContext.getUserPrincipal();
        Map gettingStartedMap = new HashMap<>();
        // The response carries a single key, isGettingStartedClosed. The service is asked about
        // the caller's user ID under the BillingGettingStartedClose key.
        gettingStartedMap.put("isGettingStartedClosed", billingService.isGettingStartedClosed(dcUser.getUserID(), "BillingGettingStartedClose"));
        return gettingStartedMap;
    }

}
