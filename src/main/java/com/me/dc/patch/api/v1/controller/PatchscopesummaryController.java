/*
 * Exposes GET endpoints that create summary scopes for a technician or branch office and run full
 * or diff patch scope summaries through ScopePatchReportHandler. Each endpoint first resolves a
 * summary scope id, either from PatchUtil or from the custom-group query in this class, and checks
 * the query parameters. It then calls reportHandler.generateScopeSummary with a null patch array
 * for a full run, or with a checked patch array of at most 10 ids for a diff run. Every full run
 * is followed by PatchUtil.deleteSummaryRequiredScopes for the same scope ids; diff runs never
 * make that call. Results and rejections are both returned as plain message strings.
 */
package com.me.dc.patch.api.v1.controller;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.patch.report.ScopePatchReportHandler;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.summaryscope.utils.SummaryScopeConstants;
import com.me.ems.framework.summaryscope.utils.SummaryScopeHandler;
import com.me.ems.framework.summaryscope.utils.SummaryScopeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("patch/scopesummary")
public class PatchscopesummaryController {

	/**
	 * One handler per controller instance, shared by every endpoint; all summary and branch XML
	 * generation goes through it.
	 */
	ScopePatchReportHandler reportHandler = new ScopePatchReportHandler();
	/**
	 * Used only as the class label inside two log messages.
	 */
	private static String sourceClass = PatchSystemsController.class.getName();
	private static Logger logger = Logger.getLogger("PatchscopesummaryLogger");

	/**
	 * Creates a summary scope for exactly one of techid or boid when none exists yet, then runs a
	 * full summary for it and clears its pending entry. Every outcome, including bad input and
	 * database errors, comes back as a message string rather than an exception.
	 */
	@GET
	@CustomerSegmented
	@Path("generateScope")
	@Produces("application/generateScope.v1+json")
	public String generateSummaryScopes(@QueryParam("techid") Long techid, @QueryParam("boid") Long boid,
			@Context ContainerRequestContext requestContext) {
		logger.log(Level.FINE, "generateSummaryScopes :  techid:" + techid + " boid:" + boid);
		String returnmsg = null;
		// Enforces exactly one of the two ids: both missing and both present are rejected before
		// any lookup.
		if (techid == null && boid == null) {
			return "Both techid and boid cannot be empty";
		} else if (techid != null && boid != null) {
			return "Both techid and boid cannot be provided ";
		}

		if (techid != null) {
			// A nonzero id means the technician already has a scope, so nothing is created; only a
			// result of 0 goes on to creation.
			Long techScopeID = PatchUtil.getInstance().getSummaryScopeIdForTechnician(techid);
			if (techScopeID != 0) {
				return "SummaryscopeId is already available";
			} else if (techScopeID == 0) {
				// Confirms the technician exists as an AaaLogin row before a scope is built for
				// it.
				Criteria criteria = new Criteria(new Column("AaaLogin", "LOGIN_ID"), techid, QueryConstants.EQUAL);
				try {
					DataObject dataObject = DataAccess.get("AaaLogin", criteria);
					if (dataObject.isEmpty()) {
						return "Please enter a valid ID";
					}
					Long techSummaryScopeId;
					Integer scopeType = -1;
					// if both custom group association and remote office association specified then
					// mapped custom group will take the preference
					if (DCCoreUserHandler.isUserMappedWithCustomGroup(techid)) {
						scopeType = SummaryScopeConstants.CUSTOM_GROUP;
					} else if (DCCoreUserHandler.isUserMappedWithRO(techid)) {
						scopeType = SummaryScopeConstants.REMOTE_OFFICE;
					} else {
						scopeType = SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP;
					}
					// The mapping details are paired with the scope type chosen above, so the new
					// scope is tied to a custom group, a remote office, or the customer or all
					// managed computers.
					ArrayList scopeList = DCCoreUserHandler.getMappingDetails(techid);
					techSummaryScopeId = SummaryScopeHandler.getInstance().addTechnicianScope(techid, scopeList,
							scopeType);
					// Full summary (null patch array) for just the new scope, typed as a
					// technician scope even though the scope itself was created with the mapping's
					// type.
					reportHandler.generateScopeSummary(new Long[] { techSummaryScopeId },
							SummaryScopeConstants.TECHNICIAN, null);
					logger.log(Level.INFO, "SummaryTask : Full Summary : techid: " + techSummaryScopeId);
					// Runs only after generation returns, so a failed generation leaves the scope
					// still marked as needing a summary.
					PatchUtil.getInstance()
							.deleteSummaryRequiredScopes(new ArrayList<>(Arrays.asList(techSummaryScopeId)));
					return "Full Summary generation completed for given technicianId : " + techid;

				} catch (DataAccessException e) {
					logger.log(Level.SEVERE, "SummaryTask :TechId:Exception:: ", e);
					returnmsg = "Invalid Parameter";
					return returnmsg;
				}

			}

		} else if (boid != null) {
			// Same rule as the technician branch: a nonzero id means the branch office already has
			// a scope.
			Long boScopeId = PatchUtil.getInstance().getSummaryScopeIdForRemoteOffice(boid);
			if (boScopeId != 0) {
				return "SummaryscopeId is already available";
			}

			Criteria criteria = new Criteria(new Column("BranchOfficeDetails", "BRANCH_OFFICE_ID"), boid, QueryConstants.EQUAL);

			try {
				// Rejects branch office ids that have no BranchOfficeDetails row.
				DataObject dataObject = DataAccess.get("BranchOfficeDetails", criteria);
				if (dataObject.isEmpty()) {
					return "Please enter a valid ID";
				}
				// Unlike the technician path, a branch office scope is created directly from the
				// id with the REMOTE_OFFICE type, and no mapping lookup is done.
				Long boSummaryScopeId = SummaryScopeUtil.getInstance().createSummaryScope(boid,
						SummaryScopeConstants.REMOTE_OFFICE);
				reportHandler.generateScopeSummary(new Long[] { boSummaryScopeId }, SummaryScopeConstants.REMOTE_OFFICE,
						null);
				logger.log(Level.INFO, "SummaryTask : Full Summary : BranchofficeID: " + boSummaryScopeId);
				PatchUtil.getInstance()
						.deleteSummaryRequiredScopes(new ArrayList<>(Arrays.asList(boSummaryScopeId)));
				return "Full Summary generation completed for given BranchofficeID : " + boid;

			} catch (DataAccessException e) {
				logger.log(Level.SEVERE, "SummaryTask :BranchOfficeId:Exception:: ", e);
				returnmsg = "Invalid Parameter";
				return returnmsg;
			}

		}
		return "Invalid Parameter";
	}

	/**
	 * Runs a full or diff summary for one summary scope, or for all of them when scopeid is
	 * omitted. "fullSummary" is matched case-sensitively, while "diffSummary" is matched ignoring
	 * case.
	 */
	@GET
	@CustomerSegmented
	@Path("generateScopeSummary")
	@Produces("application/generateScopeSummary.v1+json")
	public String generateScopeSummary(@QueryParam("type") String type, @QueryParam("patch") String patch,
			@QueryParam("scopeid") Long scopeid, @Context ContainerRequestContext requestContext)
			throws DCAPIException {
		logger.log(Level.FINE, "SummaryTask :type" + type);

		if (type == null) {

			return "Please enter either full/diff summary";
		}

		if (type.equals("fullSummary")) {
			try {
				logger.log(Level.FINE, "SummaryTask : Full Summary");
				if (patch != null) {
					return "In Full Summary patchid is not required";
				} else if (scopeid == null) {
					// Distinct scope types present in SummaryScopeDefn; each type is fetched and
					// processed as its own group.
					Set<Integer> SCOPETYPE = getAllScopetype();
					ArrayList<Long> scopeList = null;
					for (Integer type1 : SCOPETYPE) {
						// Reset on each pass so that a scope type with no matching branch below is
						// skipped, rather than reusing the previous type's list.
						scopeList = null;
						if (type1.equals(SummaryScopeConstants.TECHNICIAN)) {
							scopeList = (ArrayList<Long>) PatchUtil.getInstance().getSummaryScopeIdForTechnicians();
						} else if (type1.equals(SummaryScopeConstants.REMOTE_OFFICE)) {
							scopeList = (ArrayList<Long>) PatchUtil.getInstance().getSummaryScopeIdForRemoteOffice();
						} else if (type1.equals(SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP)) {
							scopeList = (ArrayList<Long>) PatchUtil.getInstance().getSummaryScopeIdForCustomer();

						}

						if (scopeList != null) {
							Long[] scopelistall = scopeList.toArray(new Long[0]);
							int sizeall = scopelistall.length;
							// summaries are generated in batches of 100 scopes
							int splitTurnsall = sizeall / 100;
							int startall = 0, endall = 100;

							for (int i = 0; i < splitTurnsall; i++) {
								Long[] splitPatchList = Arrays.copyOfRange(scopelistall, startall, endall);
								logger.log(Level.INFO,
										"type :" + type1 + "splitPatchList::" + Arrays.toString(splitPatchList));
								reportHandler.generateScopeSummary(splitPatchList, type1, null);
								startall = endall;
								endall = endall + 100;
							}
							// Remainder batch; it applies only when at least one full batch of 100
							// ran and ids are left over.
							if (splitTurnsall > 0 && startall < sizeall) {
								Long[] splitPatchList = Arrays.copyOfRange(scopelistall, startall, sizeall);
								logger.log(Level.INFO,
										"type :" + type1 + "splitPatchList::" + Arrays.toString(splitPatchList));
								reportHandler.generateScopeSummary(splitPatchList, type1, null);
							}
							// Fewer than 100 ids: no batch ran, so the whole list is sent once.
							if (splitTurnsall == 0) {
								logger.log(Level.INFO,
										"type :" + type1 + "scopeListComplete" + Arrays.toString(scopelistall));
								reportHandler.generateScopeSummary(scopelistall, type1, null);
							}
							// Clears all of this type's scopes at once, after every batch for the
							// type has run.
							PatchUtil.getInstance().deleteSummaryRequiredScopes(scopeList);
						}
					}
					return "Full Scope Summary generation completed.";
				} else {
					// A specific scope must exist in SummaryScopeDefn; otherwise no generation or
					// cleanup happens.
					if (!isValidId(scopeid, "SummaryScopeDefn", "SUMMARY_SCOPE_ID")) {
						return "Invalid ScopeId specified";
					}
					// Uses the two-argument overload with no scope type, unlike the per-type batch
					// calls above.
					reportHandler.generateScopeSummary(new Long[] { scopeid }, null);
					logger.log(Level.INFO, "SummaryTask : Full Summary : specific : scopeid: " + scopeid);
					PatchUtil.getInstance()
							.deleteSummaryRequiredScopes(new ArrayList<Long>(Arrays.asList(scopeid)));
					return "Full Summary generation completed for the given Summary Scope Id : " + scopeid;

				}

			} catch (Exception e) {
				// Any failure in the full path, including one in the middle of a batch, ends the
				// whole request with this message. Types already processed keep their generated
				// summaries and deletions.
				logger.log(Level.SEVERE, "SummaryTask : Exception while generating full summary:: ", e);

				return "Full Scope Summary generation failed.";
			}
		} else if (type.equalsIgnoreCase("diffSummary")) {
			Long[] patchArray = null;
			logger.log(Level.INFO, "SummaryTask : Diff Summary:patch: " + patch);
			if (patch != null) {
				try {
					// A null result means the list had more than 10 entries; a non-numeric entry
					// throws and is reported as a bad patch list.
					patchArray = convertStringToLongArray(patch);
					if (patchArray == null) {
						return "Max patch length is 10";
					}
					for (Long patchid : patchArray) {
						// Every patch id must exist in the Patch table; the first missing one
						// rejects the whole request.
						if (!isValidId(patchid, "Patch", "PATCHID")) {
							return "Invalid PatchIds";
						}
					}
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "SummaryTask : Diff Summary:patch: ", ex);
					return "Enter correct patch list";
				}
			} else {
				return "Diff Scope Summary should contain atleast single patchid";
			}
			try {
				logger.log(Level.FINE, "Diff Summary:Patch list not null try");
				if (scopeid == null) {
					// Without a scopeid, every SummaryScopeDefn row is processed one scope per
					// call; unlike the full path, nothing is batched by type.
					DataObject dataObject = DataAccess.get("SummaryScopeDefn", (Criteria) null);
					if (dataObject != null && !dataObject.isEmpty()) {
						Iterator itr = dataObject.getRows("SummaryScopeDefn");
						while (itr.hasNext()) {
							Row row = (Row) itr.next();
							Long scopeId = (Long) row.get("SUMMARY_SCOPE_ID");
							logger.log(Level.INFO, "SummaryTask : Diff Summary : scopeid: " + scopeId);
							reportHandler.generateScopeSummary(new Long[] { scopeId }, patchArray);
						}
					}
					return "Diff Scope Summary generation completed";

				} else {
					if (!isValidId(scopeid, "SummaryScopeDefn", "SUMMARY_SCOPE_ID")) {
						return "Invalid ScopeId specified";
					}
					// Diff runs do not clear the scope's pending entry; only full runs do.
					reportHandler.generateScopeSummary(new Long[] { scopeid }, patchArray);
					logger.log(Level.INFO, "SummaryTask : Diff Summary: specific : scopeid: " + scopeid);
					return "Diff Scope Summary generation completed for Summary Scope Id : " + scopeid;

				}

			} catch (Exception e) {
				logger.log(Level.SEVERE, "SummaryTask : Exception while generating summary", e);
				return "Diff Scope Summary generation failed";
			}

		} else {
			return "Invalid parameter";
		}
	}

	/**
	 * Runs a full or diff summary over all summary scopes of one technician. The technician must
	 * hold PatchMgmt_Read or Report_Read, and that role check happens before the scope lookup and
	 * before type is checked.
	 */
	@GET
	@CustomerSegmented
	@Path("generateTechSummary")
	@Produces("application/generateTechSummary.v1+json")
	public String generatetechSummary(@QueryParam("type") String type, @QueryParam("patch") String patch,
			@QueryParam("techid") Long techid, @Context ContainerRequestContext requestContext)
			throws DCAPIException {
		logger.log(Level.INFO, "SummaryTask : type: " + type + " patchlist:" + patch + " techid:" + techid);
		if (!DCCoreUserHandler.isUserInRole(techid, "PatchMgmt_Read")
				&& !DCCoreUserHandler.isUserInRole(techid, "Report_Read")) {
			return "Either provided Tech id is invalid or doesnot have role access for summary generation";
		}

		// A null list is treated as an unknown technician; otherwise every scope id in it is
		// summarised together.
		List<Long> techScopeList = PatchUtil.getInstance().getSummaryScopeIdForTechnicians(new Long[] { techid });
		if (techScopeList == null) {
			return "Please provide proper technician id";
		}
		if (type == null) {
			return "Invalid Parameter";
		}

		if (type.equals("fullSummary")) {
			if (patch != null) {
				return "For Technician full summary patchid is not required";
			} else {
				// All of the technician's scopes go in one call with no scope type, and all are
				// cleared afterwards.
				reportHandler.generateScopeSummary(techScopeList.toArray(new Long[0]), null);
				logger.log(Level.INFO, "SummaryTask : Full Summary : techid: " + techid);
				PatchUtil.getInstance().deleteSummaryRequiredScopes(techScopeList);
				return "Full Summary generation completed for given technicianId : " + techid;
			}
		} else if (type.equalsIgnoreCase("diffSummary")) {

			Long[] patchArray = null;
			// A diffSummary request without patch ids skips this block and ends with "Invalid
			// Parameter".
			if (patch != null) {
				try {
					patchArray = convertStringToLongArray(patch);
					if (patchArray == null) {
						return "Max patch length is 10";
					}
					for (Long patchid : patchArray) {
						if (!isValidId(patchid, "Patch", "PATCHID")) {
							return "Invalid PatchIds";
						}
					}
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "SummaryTask : Enter correct patch list:: ", ex);
					return "Enter correct patch list";
				}
				reportHandler.generateScopeSummary(techScopeList.toArray(new Long[0]), patchArray);
				logger.log(Level.INFO, "SummaryTask : Diff Summary : techid: " + techid);
				return "Diff Summary generation  completed for  given technicianId : " + techid;
			}

		}
		return "Invalid Parameter";
	}

	/**
	 * Runs a full or diff summary for the single summary scope of a branch office, always passing
	 * the REMOTE_OFFICE scope type.
	 */
	@GET
	@CustomerSegmented
	@Path("generateROSummary")
	@Produces("application/generateROSummary.v1+json")
	public String generateroSummary(@QueryParam("type") String type, @QueryParam("patch") String patch,
			@QueryParam("boid") Long boid, @Context ContainerRequestContext requestContext)
			throws DCAPIException {

		logger.log(Level.INFO, "SummaryTask : type: " + type + " patchlist:" + patch + " boid:" + boid);
		// A return of 0 means the branch office has no summary scope, so the request stops before
		// type is checked.
		Long boScopeId = PatchUtil.getInstance().getSummaryScopeIdForRemoteOffice(boid);
		logger.log(Level.INFO, "SummaryTask :  boscopeid for rosumamry:" + boScopeId);
		if (boScopeId == 0) {
			return "Please provide proper RemoteOfficeId ";
		}
		if (type == null) {
			return "Invalid Parameter";
		}
		if (type.equals("fullSummary")) {
			if (patch != null) {
				return "For Remoteoffice Full Summary patchid is not required";
			} else {
				reportHandler.generateScopeSummary(new Long[] { boScopeId }, SummaryScopeConstants.REMOTE_OFFICE, null);
				logger.log(Level.INFO, "SummaryTask : Full Summary : boid: " + boid);
				PatchUtil.getInstance().deleteSummaryRequiredScopes(new ArrayList<>(Arrays.asList(boScopeId)));
				return "Full Summary generation completed for given branchOfficeid : " + boid;
			}
		} else if (type.equalsIgnoreCase("diffSummary")) {
			Long[] patchArray = null;

			if (patch != null) {
				try {
					patchArray = convertStringToLongArray(patch);
					if (patchArray == null) {
						return "Max patch length is 10";
					}
					for (Long patchid : patchArray) {
						if (!isValidId(patchid, "Patch", "PATCHID")) {
							return "Invalid PatchIds";
						}
					}
				} catch (Exception ex) {
					logger.log(Level.INFO, "SummaryTask : Enter correct patch list:: ", ex);
					return "Enter correct patch list";
				}
				reportHandler.generateScopeSummary(new Long[] { boScopeId }, SummaryScopeConstants.REMOTE_OFFICE,
						patchArray);
				logger.log(Level.INFO, "SummaryTask : Diff Summary : boid: " + boid);
				return "Diff Summary generation completed for given branchOfficeId : " + boid;
			}
		}
		return "Invalid Parameter";
	}

	/**
	 * Runs a full or diff summary for the customer or all-managed-computers scope. The customer id
	 * comes from the request only on MSP setups, and from CustomerInfoUtil otherwise.
	 */
	@GET
	@CustomerSegmented
	@Path("generateAllManagedSummary")
	@Produces("application/generateAllManagedSummary.v1+json")
	public String generateallmanagedcomputerSummary(@QueryParam("type") String type, @QueryParam("patch") String patch,
			@QueryParam("custid") Long custid, @Context ContainerRequestContext requestContext)
			throws DCAPIException {

		logger.log(Level.INFO,
				"SummaryTask :allmanagedcomputer: type: " + type + " patchlist:" + patch + " custid:" + custid);
		CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
		boolean isMSP = customerInfoUtil.isMSP();
		Long custId=null;
				// Non-MSP: custid must be absent and the setup's own customer id is used. MSP:
				// custid is required and used as given.
				if (!isMSP) {
					if(custid!=null) {
						return "Customerid should be provided only in case of MSP";
					}
					custId = CustomerInfoUtil.getInstance().getCustomerId();
				}else {
					if(custid==null) {
						return "Please provide customerid for scopesummary generation";
					}
					custId=custid;
				}
		// A return of 0 means no scope exists for the resolved customer.
		Long custScopeId = PatchUtil.getInstance().getSummaryScopeIdForCustomer(custId);
		if (custScopeId == 0) {
			return "scopeid for given customer is not available";
		}
		if (type == null) {
			return "Invalid Parameter";
		}
		if (type.equals("fullSummary")) {
			if (patch != null) {
				return "For Allmanagedcomputer Full Summary  patchid is not required";
			} else {
				reportHandler.generateScopeSummary(new Long[] { custScopeId },
						SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP, null);
				logger.log(Level.INFO, "SummaryTask : Full Summary : custid: " + custId);
				PatchUtil.getInstance().deleteSummaryRequiredScopes(new ArrayList<>(Arrays.asList(custScopeId)));
				return "Summary generation completed for the given customerid : " + custId;
			}
		} else if (type.equalsIgnoreCase("diffSummary")) {
			Long[] patchArray = null;
			if (patch != null) {
				try {
					patchArray = convertStringToLongArray(patch);
					if (patchArray == null) {
						return "Max patch length is 10";
					}
					for (Long patchid : patchArray) {
						if (!isValidId(patchid, "Patch", "PATCHID")) {
							return "Invalid PatchIds";
						}
					}
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "SummaryTask : Enter correct patch list:: ", ex);
					return "Enter correct patch list";
				}
				reportHandler.generateScopeSummary(new Long[] { custScopeId },
						SummaryScopeConstants.CUSTOMER_OR_ALL_MANAGED_COMP, patchArray);
				logger.log(Level.INFO, "SummaryTask : Diff Summary : custid: " + custId);
				return "Summary generation  completed for given customerid : " + custId;
			}
		}
		return "Invalid Parameter";
	}

	/**
	 * Runs a full or diff summary for the summary scope of one custom group, found through
	 * getSummaryScopeIdForcustomgroup in this class.
	 */
	@GET
	@CustomerSegmented
	@Path("generateCGSummary")
	@Produces("application/generateCGSummary.v1+json")
	public String generatecgSummary(@QueryParam("type") String type, @QueryParam("patch") String patch,
			@QueryParam("cgid") Long cgid, @Context ContainerRequestContext requestContext)
			throws DCAPIException {

		logger.log(Level.INFO, "SummaryTask :cgsummary: type: " + type + " patchlist:" + patch + " custid:" + cgid);
		// Returns 0 both when no matching scope row exists and when the lookup fails, so either
		// case gives the same message below.
		Long cgScopeId = getSummaryScopeIdForcustomgroup(cgid);
		logger.log(Level.FINE, "cgscopeid for custom group summmry:" + cgScopeId);
		if (cgScopeId == 0) {
			return "please provide proper customgroupid";
		}
		if (type == null) {
			return "Invalid Parameter";
		}
		if (type.equals("fullSummary")) {
			if (patch != null) {
				return "For CustomGroup Full Summary patchid is not required";
			} else {
				reportHandler.generateScopeSummary(new Long[] { cgScopeId }, SummaryScopeConstants.CUSTOM_GROUP, null);
				logger.log(Level.INFO, "SummaryTask : Full Summary : cgid: " + cgid);
				PatchUtil.getInstance().deleteSummaryRequiredScopes(new ArrayList<>(Arrays.asList(cgScopeId)));
				return "Summary generation completed for the given customgroup id : " + cgid;
			}
		} else if (type.equalsIgnoreCase("diffSummary")) {
			Long[] patchArray = null;
			if (patch != null) {
				try {
					patchArray = convertStringToLongArray(patch);
					if (patchArray == null) {
						return "Max patch length is 10";
					}
					for (Long patchid : patchArray) {
						if (!isValidId(patchid, "Patch", "PATCHID")) {
							return "Invalid PatchIds";
						}
					}
				} catch (Exception ex) {
					logger.log(Level.SEVERE, "SummaryTask : Enter correct patch list:: ", ex);
					return "Enter correct patch list";
				}
				reportHandler.generateScopeSummary(new Long[] { cgScopeId }, SummaryScopeConstants.CUSTOM_GROUP,
						patchArray);
				logger.log(Level.INFO, "SummaryTask : Diff Summary : cgid: " + cgid);
				return "Summary generation completed for the given customgroupid : " + cgid;
			}
		}
		return "Invalid Parameter";
	}

	/**
	 * Rebuilds the branch patches XML for one branch office's summary scope; no summary is
	 * generated and no scope is cleared.
	 */
	@GET
	@CustomerSegmented
	@Path("regenerateBranchPatchesXML")
	@Produces("application/regenerateBranchPatchesXML.v1+json")
	public String regenerateBranchPatchesXML(@QueryParam("boid") Long boid,
			@Context ContainerRequestContext requestContext) throws DCAPIException {
		Long boScopeId = PatchUtil.getInstance().getSummaryScopeIdForRemoteOffice(boid);

		if (boScopeId == 0) {
			return "scopeId for given branchOfficeId is not available";
		}
		reportHandler.generateBranchPatchesXML(new Long[] { boScopeId });
		logger.log(Level.INFO, "regenerateBranchPatchesXML completed: " + boScopeId);
		return "BranchPatchesXML has been generated for given branchOfficeId : " + boid;

	}

	/**
	 * Same flow as regenerateBranchPatchesXML, but it rebuilds the branch languages XML.
	 */
	@GET
	@CustomerSegmented
	@Path("regenerateBranchLanguagesXML")
	@Produces("application/regenerateBranchLanguagesXML.v1+json")
	public String regenerateBranchLanguagesXML(@QueryParam("boid") Long boid,
			@Context ContainerRequestContext requestContext) throws DCAPIException {

		Long boScopeId = PatchUtil.getInstance().getSummaryScopeIdForRemoteOffice(boid);

		if (boScopeId == 0) {
			return "ScopeId for given branchOfficeId is not available";
		}
		reportHandler.generateBranchLanguagesXML(new Long[] { boScopeId });
		logger.log(Level.INFO, "generateBranchLanguagesXML completed: " + boScopeId);
		return "BranchLanguagesXML has been generated for given branchOfficeId : " + boid;

	}

	/**
	 * Splits a comma-separated id list into Longs and returns null when there are more than 10
	 * entries. Example: "101,102" gives [101, 102]. "1,,2" throws NumberFormatException on the
	 * empty entry, as does " 2" because of the space. A trailing comma, as in "1,2,", is dropped
	 * by split. Exceptions are logged and rethrown to the caller, which turns them into a message.
	 */
	private Long[] convertStringToLongArray(String patch) throws Exception {
		Long[] result = null;
		try {
			String[] patchlist = patch.split(",");
			if (patchlist.length > 10) {
				return result;
			}
			result = Arrays.stream(patchlist).map(Long::valueOf).toArray(Long[]::new);
			return result;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "SummaryTask : Exception while converting string to long");
			throw e;
		}
	}

	/**
	 * True when at least one row of tableName has criteriaColumnName equal to Id; a database error
	 * propagates to the caller's catch.
	 */
	private boolean isValidId(Long Id, String tableName, String criteriaColumnName) throws DataAccessException {
		DataObject validateDO = DataAccess.get(tableName,
				new Criteria(Column.getColumn(tableName, criteriaColumnName), Id, QueryConstants.EQUAL));
		return !(validateDO.isEmpty());
	}

	/**
	 * Looks up the summary scope of a custom group. It joins CGScopeRel to SummaryScopeDefn on
	 * SUMMARY_SCOPE_ID and keeps only CUSTOM_GROUP scopes for the given group resource id. The
	 * first CGScopeRel row supplies the id. If there is no row or any exception occurs, 0 is
	 * returned.
	 */
	public Long getSummaryScopeIdForcustomgroup(Long cgid) {
		Long cgScopeID = 0L;
		String methodName = "getSummaryScopeIdForCG";
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CGScopeRel"));
			selectQuery.addJoin(new Join("CGScopeRel", "SummaryScopeDefn", new String[] { "SUMMARY_SCOPE_ID" },
					new String[] { "SUMMARY_SCOPE_ID" }, Join.INNER_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("CGScopeRel", "*"));
			Criteria cgCriteria = new Criteria(Column.getColumn("CGScopeRel", "GROUP_RESOURCE_ID"), cgid, QueryConstants.EQUAL);
			Criteria cgScopeCriteria = new Criteria(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"),
					SummaryScopeConstants.CUSTOM_GROUP, QueryConstants.EQUAL);
			// Both conditions are needed: the group link alone could match a scope of another
			// type.
			selectQuery.setCriteria(cgCriteria.and(cgScopeCriteria));
			selectQuery.setDistinct(Boolean.TRUE);
			DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
			// Logs the SQL only after the query has already run, so a failure in the query is
			// logged without this line.
			logger.log(Level.INFO, "Query is " + RelationalAPI.getInstance().getSelectSQL(selectQuery));
			if (dataObject != null && !dataObject.isEmpty()) {
				Row cgScopeRelRow = dataObject.getRow("CGScopeRel");
				if (cgScopeRelRow != null) {
					cgScopeID = (Long) cgScopeRelRow.get("SUMMARY_SCOPE_ID");
				}
			}
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred in Class :: " + sourceClass + "." + "Method :: " + methodName
					+ ".  Exception is " + exp);
		}
		return cgScopeID;
	}

	/**
	 * Collects every value of one column of a table with no filter. scopeType appears only in the
	 * error log. On failure it returns the ids gathered before the error, which may be an empty
	 * list.
	 */
	public ArrayList<Long> getScopeId(Integer scopeType, String tableName, String columnName) {
		ArrayList<Long> valueIDs = new ArrayList<>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, columnName));
			DataObject dataObject = SyMUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows(tableName);
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					Long valueID = (Long) row.get(columnName);
					valueIDs.add(valueID);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception:: While fetching the summary scope ID of valueIDs:"
					+ Arrays.toString(valueIDs.toArray()) + ", scopeType:" + scopeType + ". Stacktrace::", ex);
		}
		return valueIDs;
	}

	/**
	 * Reads the SCOPE_TYPE column of every SummaryScopeDefn row through a raw connection and
	 * deduplicates the values with a set. On error, the types read so far are returned, possibly
	 * none, which makes the full-summary loop do nothing.
	 */
	public Set<Integer> getAllScopetype() {
		Connection conn = null;
		DataSet dataSet = null;
		Set<Integer> scopetypeset = new HashSet<>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("SummaryScopeDefn"));

			query.addSelectColumn(Column.getColumn("SummaryScopeDefn", "SCOPE_TYPE"));
			conn = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, conn);
			if (dataSet != null) {
				while (dataSet.next()) {
					// Column 1 is the only selected column, SCOPE_TYPE.
					scopetypeset.add((Integer) dataSet.getValue(1));
				}
			}
			logger.log(Level.INFO, "scopetypeset inside getAllScopetype" + scopetypeset);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Caught exception while Fetching scope Ids mapped To specific ScopeType ", ex);
		} finally {
			// The data set is closed before its connection. A failure while closing is logged and
			// does not change the returned set.
			try {
				if (dataSet != null) {
					dataSet.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ex) {
				logger.log(Level.SEVERE,
						"Exception occurred in Class ::" + sourceClass + " for scopeid the Exception is "
								+ ex.getMessage());
			}
		}
		return scopetypeset;
	}
}
