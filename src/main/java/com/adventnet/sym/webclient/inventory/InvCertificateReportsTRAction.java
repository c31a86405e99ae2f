/*
 * Narrows the query behind the certificate inventory reports according to request parameters.
 * setCriteria first builds a Criteria from the shared domain, branch and custom-group filters,
 * then adds a filter chosen by the view's unique id. It merges the result with any criteria
 * already on the query, adds joins, marks the query distinct and finally calls the parent's
 * setCriteria. The private helpers build the date-range, expiring-within and issuer-subquery
 * criteria used by those view branches.
 */
package com.adventnet.sym.webclient.inventory;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.inventory.InvCertificateUtils;
import com.adventnet.sym.server.inventory.InvUtil;
import com.adventnet.sym.webclient.common.DCViewRetrieverAction;
import com.me.devicemanagement.framework.webclient.reportcriteria.ReportCriteriaUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvCertificateReportsTRAction extends DCViewRetrieverAction {
	static String className = InvCertificateReportsTRAction.class.getName();
	static Logger logger = Logger.getLogger(className);

	/**
	 * Each filter starts as null when its parameter is absent, and the 'crit == null ? x :
	 * crit.and(x)' steps fold present filters together, so a missing parameter adds no condition.
	 */
	@Override
	public void setCriteria(SelectQuery selectQuery, ViewContext viewCtx) {
		logger.log(Level.FINE,
				"Inventory Manangement : setCriteria in InvCertificateReportsTRAction");
		HttpServletRequest request = viewCtx.getRequest();
		Criteria crit = null;
		String viewName = viewCtx.getUniqueId();
		// Read once here; it decides whether InvExpiringCertReport gets a default window and
		// whether saved schedule criteria joins are added below.
		boolean isScheduledReport = InvUtil.isScheduleReport(request);
		String domainName = request.getParameter("domain");
		// An empty domain or the value "all" means no domain filter.
		if (domainName != null && !domainName.equals("")
				&& !"all".equals(domainName)) {
			crit = new Criteria(
					Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"),
					domainName, 0, false);
		}
		String branch = request.getParameter("branchOffice");
		// "branchOffice" takes precedence; "branch" is only read when "branchOffice" is absent,
		// and "all" skips the filter.
		if (branch == null) {
			branch = request.getParameter("branch");
		}
		if (branch != null && !"all".equals(branch)) {
			Criteria branchCrit = new Criteria(
					Column.getColumn("BranchMemberResourceRel",
							"BRANCH_OFFICE_ID"), branch, 0);
			crit = InvReportsUtil.addCriteria(crit, branchCrit);
		}
		String customgroup = request.getParameter("customGroup");
		// The join to CustomGroupMemberRel is added only in this case, so the group criteria has a
		// table to refer to; the id is parsed with Long.parseLong, which throws on non-numeric
		// input, and expanded into the id set from getAllMappedSubCustomGroupIDs.
		if (customgroup != null && !customgroup.equals("")
				&& !"all".equals(customgroup)) {
			selectQuery.addJoin(new Join("Resource", "CustomGroupMemberRel",
					new String[] { "RESOURCE_ID" },
					new String[] { "MEMBER_RESOURCE_ID" }, 2));
			Criteria cgCrit = new Criteria(
					Column.getColumn("CustomGroupMemberRel",
							"GROUP_RESOURCE_ID"),
					InvUtil.getAllMappedSubCustomGroupIDs(Long
							.parseLong(customgroup)),
							8, false);
			crit = InvReportsUtil.addCriteria(crit, cgCrit);
		}
		if (viewName.equalsIgnoreCase("InvCertView")) {
			String storeID = request.getParameter("storeID");
			String resource = request.getParameter("resourceID");
			String issuerfilter = request.getParameter("certificateIssuers");
			String expiringIn = request.getParameter("expiringIn");
			String startDate = request.getParameter("startDate");
			String endDate = request.getParameter("endDate");
			// Falls back to the "RESOURCE_ID" parameter when "resourceID" is absent.
			if (resource == null) {
				resource = request.getParameter("RESOURCE_ID");
			}
			Column storeCol = Column.getColumn("InvCertToComputerRel",
					"STORE_ID");
			Column resourceCol = Column.getColumn("InvCertToComputerRel",
					"COMPUTER_ID");
			Criteria certViewCrit = null;
			if (resource != null) {
				certViewCrit = new Criteria(resourceCol,
						Long.parseLong(resource), 0);
			}
			if (storeID != null) {
				Criteria storeCrit = new Criteria(storeCol,
						Integer.parseInt(storeID), 0);
				certViewCrit = certViewCrit == null ? storeCrit : certViewCrit
						.and(storeCrit);
			}

			// Issuer, expiringIn and date parameters only take effect when a resource or store id
			// was given; otherwise certViewCrit stays null here.
			if (certViewCrit != null) {
				if (issuerfilter != null) {
					try {
						// The issuer is URL-decoded before the "all" check and before it is used
						// as the match value.
						issuerfilter = URLDecoder.decode(issuerfilter, "UTF-8");
						if (!issuerfilter.equalsIgnoreCase("all")) {
							Column issuerCol = Column.getColumn("InvCertificates",
									"ISSUED_BY");
							certViewCrit = certViewCrit
									.and(new Criteria(issuerCol, issuerfilter,
											0));
						}
					} catch (UnsupportedEncodingException e) {
						logger.log(Level.SEVERE,
								"Exception while fetching setting Issuer filter :",
								e);
					}
				}
				// In this view expiringIn wins over a start/end date pair when both are sent.
				if (expiringIn != null) {
					certViewCrit = certViewCrit
							.and(getExpiringInCriteria(expiringIn));
				} else if (startDate != null && endDate != null) {
					certViewCrit = certViewCrit.and(getStartEndDateCriteria(
							startDate, endDate));
				}
			}
			crit = crit == null ? certViewCrit : crit.and(certViewCrit);
		} else if (viewName.equalsIgnoreCase("InvExpiredCertReport")) {
			Column statusCol = Column.getColumn("InvCertificates", "STATUS");
			Criteria expiredCriteria = new Criteria(statusCol, 1,
					0);
			crit = crit == null ? expiredCriteria : crit.and(expiredCriteria);
		} else if (viewName.equalsIgnoreCase("InvExpiringCertReport")) {
			String expiringIn = request.getParameter("expiringIn");
			String startDate = request.getParameter("startDate");
			String endDate = request.getParameter("endDate");
			// Interactive requests without expiringIn default to "60"; scheduled reports keep
			// null. A start/end pair still wins over expiringIn here, so an interactive request
			// with both dates uses the date range even though expiringIn became "60".
			expiringIn = (expiringIn == null && !isScheduledReport) ? "60"
					: expiringIn;
			Criteria expiringInCrit = null;
			if (startDate != null && endDate != null) {
				expiringInCrit = getStartEndDateCriteria(startDate, endDate);
			} else if (expiringIn != null) {
				expiringInCrit = getExpiringInCriteria(expiringIn);
			}
			crit = crit == null ? expiringInCrit : crit.and(expiringInCrit);
		} else if (viewName.equalsIgnoreCase("InvSmallKeyCertReport")) {
			String smallKey = request.getParameter("smallKey");
			// Without a "smallKey" parameter the key-length threshold is "1024", parsed with
			// Integer.parseInt.
			smallKey = smallKey == null ? "1024" : smallKey;
			Column pklengthCol = Column.getColumn("InvCertificates",
					"PUBLIC_KEY_LENGTH");
			Integer pklengthCrit = Integer.parseInt(smallKey);
			Criteria pkCrit = new Criteria(pklengthCol, pklengthCrit,
					6);
			crit = crit == null ? pkCrit : crit.and(pkCrit);
		} else if (viewName.equalsIgnoreCase("InvWeakAlgCertReport")) {
			String weakAlg = request.getParameter("weakAlg");
			// Without a "weakAlg" parameter the signature hash algorithm is matched against "MD5".
			weakAlg = weakAlg == null ? "MD5" : weakAlg;
			Column hashAlgCol = Column.getColumn("InvCertificates",
					"SIGN_HASH_ALGORITHM");
			Criteria weakAlgCrit = new Criteria(hashAlgCol, weakAlg,
					12);
			crit = crit == null ? weakAlgCrit : crit.and(weakAlgCrit);
		} else if (viewName.equalsIgnoreCase("InvComputersByCert")) {
			// Start time for the FINE timing log written after the criteria is built.
			Long startTime = System.currentTimeMillis();
			String criteriaJSON = request.getParameter("criteriaList");
			Criteria compCrit = null;
			Column invCompIDCol = Column.getColumn("InvComputer", "COMPUTER_ID");
			boolean success = false;
			// A missing or malformed criteriaList, or one without a "CRIT" array, leaves compCrit
			// null, so this view adds no computer filter.
			if (criteriaJSON != null) {
				try {
					JSONObject criteria = new JSONObject(criteriaJSON);
					JSONArray critArray = criteria.optJSONArray("CRIT");
					if (critArray != null) {
						compCrit = getResourceIDCriteria(critArray);
						if(compCrit!=null)
							success = true;
					}

				} catch (JSONException e) {
					logger.log(Level.SEVERE,
							"JSONException while fetching parsing request JSON :",
							e);
				}
			}
			crit = InvReportsUtil.addCriteria(crit, compCrit);
			Long endTime = System.currentTimeMillis();
			logger.log(Level.FINE,
					"Time taken for generating report:"
							+ (endTime - startTime));
		}
		// Criteria already present on the query are combined with the filters built above.
		crit = InvReportsUtil.addCriteria(crit, selectQuery.getCriteria());
		if (crit != null) {
			selectQuery.setCriteria(crit);
		}
		// Every view except InvComputersByCert gets the join from InvCertToComputerRel to
		// ManagedComputer.
		if (!viewName.equalsIgnoreCase("InvComputersByCert")) {
			selectQuery.addJoin(new Join("InvCertToComputerRel",
					"ManagedComputer", new String[] { "COMPUTER_ID" },
					new String[] { "RESOURCE_ID" }, 2));
		}
		selectQuery.setDistinct(true);
		// Saved schedule criteria only matter for interactive runs of a schedule that has custom
		// criteria; if they refer to CGResource.NAME, the three joins bring in CustomGroup and a
		// second Resource aliased CGResource so that column can be resolved.
		String scheduleId = request.getParameter("scheduleID");
		if (ReportCriteriaUtil.getInstance().hasCustomScheduleCriteria(
				scheduleId)
				&& !isScheduledReport) {
			String criteriaList = ReportCriteriaUtil.getInstance()
					.getScheduleReportCriteriaString(scheduleId);
			logger.log(Level.INFO, "Criteria :", criteriaList);
			if (criteriaList.contains("CGResource.NAME")) {
				selectQuery.addJoin(new Join("Resource",
						"CustomGroupMemberRel",
						new String[] { "RESOURCE_ID" },
						new String[] { "MEMBER_RESOURCE_ID" },
						2));
				selectQuery.addJoin(new Join("CustomGroupMemberRel",
						"CustomGroup",
						new String[] { "GROUP_RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, 2));
				selectQuery.addJoin(new Join("CustomGroup", "Resource",
						new String[] { "RESOURCE_ID" },
						new String[] { "RESOURCE_ID" }, "CustomGroup",
						"CGResource", 2));
			}
		}
		// The parent runs last so it sees the final criteria, joins and distinct flag.
		super.setCriteria(selectQuery, viewCtx);
	}

	/**
	 * Integer.parseInt throws on a non-numeric value; the window itself is built by
	 * InvCertificateUtils.
	 */
	private Criteria getExpiringInCriteria(String expiringIn) {
		return new InvCertificateUtils().getExpiringInCriteria(Integer
				.parseInt(expiringIn));
	}

	/**
	 * Both dates are converted with getLongValueOfDate, and VALID_TO is bounded by start and end
	 * with two criteria joined by AND.
	 */
	private Criteria getStartEndDateCriteria(String startDate, String endDate) {
		long start = new InvReportsUtil().getLongValueOfDate(startDate);
		long end = new InvReportsUtil().getLongValueOfDate(endDate);
		Criteria criteria1 = new Criteria(Column.getColumn("InvCertificates",
				"VALID_TO"), start, 4);
		Criteria criteria2 = new Criteria(Column.getColumn("InvCertificates",
				"VALID_TO"), end, 6);
		return criteria1.and(criteria2);
	}

	/**
	 * Each "CRIT" element becomes a condition comparing InvComputer.COMPUTER_ID against a distinct
	 * subquery of COMPUTER_ID values from InvCertToComputerRel joined to InvCertificates and
	 * filtered on ISSUED_BY. The elements are chained left to right using each later element's
	 * "logOperator"; the first element's operator is never read.
	 */
	private Criteria getResourceIDCriteria(JSONArray critArray) {
		Criteria compCrit = null;
		Column invCompIDCol = Column.getColumn("InvComputer", "COMPUTER_ID");
		try {
			for (int i = 0; i < critArray.length(); i++) {
				JSONObject crit = critArray.optJSONObject(i);

				// A missing key makes get throw JSONException, and a non-object entry makes
				// optJSONObject return null; either way the catch below ends the loop and returns
				// the conditions built so far.
				String certCrit = crit.get("certCrit").toString();
				// "notlike" and "notequal" keep the same issuer comparator as "like" and "equal"
				// and only change the comparator used on computer ids.
				Integer certComparator = 0;
				Integer compIDComparator = 8;

				if (certCrit.equalsIgnoreCase("like")) {
					certComparator = 2;
				} else if (certCrit.equalsIgnoreCase("notlike")) {
					certComparator = 2;
					compIDComparator = 9;
				} else if (certCrit.equalsIgnoreCase("notequal")) {
					compIDComparator = 9;
				} else if (certCrit.equalsIgnoreCase("equal")) {
					// equal has already been set. No more operations
				} else {
					// Falls back to the default equal comparator.
					logger.log(Level.WARNING,
							"Unknown value received for Criteria. Using equals");
				}

				SelectQuery subQuery = new SelectQueryImpl(
						Table.getTable("InvCertToComputerRel"));

				Join certToCompRelJoin = new Join("InvCertToComputerRel",
						"InvCertificates", new String[] { "CERTIFICATE_ID" },
						new String[] { "CERTIFICATE_ID" }, 2);

				Column certCompIDCol = Column.getColumn("InvCertToComputerRel",
						"COMPUTER_ID");

				subQuery.addSelectColumn(certCompIDCol);

				subQuery.addJoin(certToCompRelJoin);

				Column issuedByCol = Column
						.getColumn("InvCertificates", "ISSUED_BY");
				String issuedBy = crit.get("certIssuedBy").toString();

				if (certCrit.equalsIgnoreCase("like")
						|| certCrit.equalsIgnoreCase("notlike")) {
					// For the like forms the issuer text is wrapped in asterisks, so "Acme"
					// becomes "*Acme*" before it becomes the match value.
					issuedBy = "*" + issuedBy + "*";
				}

				Criteria issuedByCrit = new Criteria(issuedByCol, issuedBy,
						certComparator, false);

				subQuery.setCriteria(issuedByCrit);

				subQuery.setDistinct(true);

				Column derivedColumn = new DerivedColumn("COMPUTER_ID",
						subQuery);

				// For example, entries [{like Acme}, {equal Beta, or}] give the first condition
				// from the "*Acme*" subquery, then OR the condition from the "Beta" subquery onto
				// it.
				if (i == 0) {
					compCrit = new Criteria(invCompIDCol, derivedColumn,
							compIDComparator);
				} else {
					String logicalOperator = crit.get("logOperator").toString();

					if (logicalOperator.equalsIgnoreCase("and")) {
						compCrit = compCrit.and(new Criteria(invCompIDCol,
								derivedColumn, compIDComparator));
					} else if (logicalOperator.equalsIgnoreCase("or")) {
						compCrit = compCrit.or(new Criteria(invCompIDCol,
								derivedColumn, compIDComparator));
					} else {
						// An unknown operator stops processing: only conditions from earlier
						// entries are returned and later entries are dropped.
						logger.log(Level.WARNING,
								"Unknown value received for logical operator. Exiting");
						return compCrit;
					}

				}

			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,
					"Exception while fetching computerIDs :", e);
		}
		return compCrit;
	}

}
