/*
 * Turns patch and system filter criteria, given as JSON, into SQL join fragments, WHERE fragments
 * and SelectQuery objects for patch and computer views. getJoinString and getRuleCriteriaString
 * read the same "criteria" array: for each entry they look at the integer "selcol". The first adds
 * the tables that column needs, and the second adds a condition on an alias chosen by viewType and
 * the subquery number. getResourceSelectQuery and getPatchSelectQuery build framework query
 * objects instead, and add optional joins only when DCViewFilterUtil finds a matching filter. The
 * remaining helpers read CRColumns metadata through persistence to classify, remap or describe
 * column IDs. The class keeps no state besides its logger, and most methods catch exceptions and
 * return their starting value.
 */
package com.adventnet.sym.server.patch.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.patch.util.PatchUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.common.api.v1.model.DCViewFilterCriteria;
import com.me.devicemanagement.framework.server.dcViewFilter.DCViewFilterUtil;
import com.me.devicemanagement.framework.server.sql.SQLProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DMIAMEncoder;
import com.me.devicemanagement.framework.server.util.DateTimeUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.audit.EventViewerTRAction;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper with no instance fields. Its methods depend only on their arguments, on database metadata
 * such as CRColumns and ViewToCRColumnsRel, and on other singletons such as PatchUtil and
 * DCViewFilterUtil.
 */
public class PatchFilterUtil {

    /**
     * Only getRuleCriteriaString and getResIDForNotInCG log through this logger; the other methods
     * print stack traces instead.
     */
    private static final Logger logger = Logger.getLogger(PatchFilterUtil.class.getName());

    /**
     * Each call creates a new object and nothing is cached. Because the class holds no state, any
     * instance works the same as any other.
     */
    public static PatchFilterUtil getInstance() {
        return new PatchFilterUtil();
    }

    /**
     * Get Join String Based on selected filters
     *
     * @see #getRuleCriteriaString(JSONObject, String, int, int)
     */
    public String getJoinString(JSONObject jsonObject, String joinString, int viewType, int subJoinNum) {
        // If the JSON is malformed or a "selcol" is not an integer, the stack trace is printed and
        // the method returns joinString with whatever joins it had added before the failure.
        try {
            // Each entry of "criteria" has to carry a "selcol" that parses as an int; a missing
            // key makes get() throw and stops the loop.
            JSONArray catArr = jsonObject.getJSONArray("criteria");
            for (int i = 0; i < catArr.length(); i++) {
                JSONObject childJSONObject = catArr.getJSONObject(i);
                String column = childJSONObject.get("selcol").toString();
                int selectedColumn = Integer.parseInt(column);
                // The join is reset for each entry. It stays empty when the selected column needs
                // no join for this viewType/subJoinNum pair, and the `!join.equals("")` checks
                // below rely on that.
                String join = "";
                // Two alias schemes are used. When viewType is 0 and subJoinNum is 0, the aliases
                // are bare (pad, pr). When viewType is 1 and subJoinNum is non-zero, the number is
                // added to the alias, so subJoinNum 2 gives pad2 and pr2, and the caller's query
                // must already define matching aliases such as p2 or ppt2. Column numbers not
                // listed here add no join.
                switch (selectedColumn) {
                    case 21:
                        // PatchApplicableDetails is appended before Product because the Product
                        // join refers to pad.PRODUCTID. Reversing the two appends would reference
                        // an alias before it is defined.
                        if (viewType == 0 && subJoinNum == 0) {
                            String padjoin = "INNER JOIN PatchApplicableDetails pad ON p.PATCHID=pad.PATCHID AND pad.AFFECTEDSTATUS=1 ";
                            // Duplicates are found by substring match on the accumulated string.
                            // When several criteria (for example selcol 21 and 22) need the same
                            // table, it is joined only once.
                            if (!joinString.contains("INNER JOIN PatchApplicableDetails")) {
                                joinString = joinString + padjoin;
                            }
                            join = "INNER JOIN Product pr ON pad.PRODUCTID=pr.PRODUCTID ";
                        } else if (viewType == 1 && subJoinNum != 0) {
                            // In the numbered variant only Product is added; pad<n> must already
                            // be present in the join string passed in.
                            join = "INNER JOIN Product pr" + subJoinNum + " ON pad" + subJoinNum + ".PRODUCTID=pr" + subJoinNum + ".PRODUCTID ";
                        }
                        // Selcol 34 builds this same Product join. Because of this check,
                        // whichever of 21 or 34 comes second adds nothing.
                        if (!join.equals("") && !joinString.contains("INNER JOIN Product")) {
                            joinString = joinString + join;
                        }
                        break;
                    case 22:
                        // Selcol 22 only filters on pad.SERVICEPACKID, so it needs just
                        // PatchApplicableDetails and no Product join.
                        if (viewType == 0 && subJoinNum == 0) {
                            String padjoin = "INNER JOIN PatchApplicableDetails pad ON p.PATCHID=pad.PATCHID AND pad.AFFECTEDSTATUS=1 ";
                            if (!joinString.contains("INNER JOIN PatchApplicableDetails")) {
                                joinString = joinString + padjoin;
                            }
                        }
                        break;
                    case 25:
                        // The vendor join is built only for the numbered patch view. In the
                        // unnumbered case getRuleCriteriaString refers to Vendor.NAME directly, so
                        // the caller's base query has to supply that table.
                        if (viewType == 1 && subJoinNum != 0) {
                            String venJoin = "INNER JOIN Vendor v" + subJoinNum + " ON p" + subJoinNum + ".VENDORID=v" + subJoinNum + ".VENDORID  ";
                            if (!joinString.contains("INNER JOIN Vendor")) {
                                joinString = joinString + venJoin;
                            }
                        }
                        break;
                    case 26:
                        if (viewType == 1 && subJoinNum != 0) {
                            // The join keys on ppt<n>.TYPE, so the caller's subquery must already
                            // join the patch-type table under that alias.
                            join = "INNER JOIN UpdateDefinition ud" + subJoinNum + " ON ppt" + subJoinNum + ".TYPE=ud" + subJoinNum + ".UPDATEID ";
                        }
                        if (!join.equals("") && !joinString.contains("INNER JOIN UpdateDefinition")) {
                            joinString = joinString + join;
                        }
                        break;
                    case 27:
                        if (viewType == 1 && subJoinNum != 0) {
                            // This is a LEFT JOIN so that patches with no CustomerPatchStatus row
                            // for the customer stay in the result with a null STATUS_ID.
                            // getRuleCriteriaString matches that case with "is null" for selcol
                            // 27.
                            join = "LEFT JOIN CustomerPatchStatus cps" + subJoinNum + " on cps" + subJoinNum + ".PATCH_ID=ppl" + subJoinNum + ".PATCHID and cps" + subJoinNum + ".CUSTOMER_ID=r" + subJoinNum + ".CUSTOMER_ID ";
                        }
                        if (!join.equals("") && !joinString.contains("LEFT JOIN CustomerPatchStatus")) {
                            joinString = joinString + join;
                        }
                        break;
                    case 28:
                        if (viewType == 1 && subJoinNum != 0) {
                            // The status 221 test sits in the ON clause, so patches without such a
                            // store-location row stay in the result with nulls.
                            // getRuleCriteriaString selcol 28 tests for "!= 221 or is null" to
                            // pick them out.
                            join = "LEFT JOIN PatchStoreLocation psl" + subJoinNum + " on ppl" + subJoinNum + ".PATCHID=psl" + subJoinNum + ".PATCHID and psl" + subJoinNum + ".STATUS_ID=" + 221 + " ";
                            // When a selcol 31 language filter is present, the store-location rows
                            // are also limited to those languages plus 0. For example, selValues
                            // "5" gives "and psl2.LANGUAGEID IN (0,5)".
                            String languageStr = PatchFilterUtil.getInstance().getLanguageIdStringFromJSon(jsonObject);
                            if (!languageStr.equals("")) {
                                join += "and psl" + subJoinNum + ".LANGUAGEID IN " + languageStr + " ";
                            }
                        }
                        if (!join.equals("") && !joinString.contains("LEFT JOIN PatchStoreLocation")) {
                            joinString = joinString + join;
                        }
                        break;
                    case 33:
                        if (viewType == 1 && subJoinNum != 0) {
                            // Adds MSPatch keyed on p<n>.PATCHID so that selcol 33 can filter on
                            // msp<n>.SQNUMBER.
                            join = "INNER JOIN MSPatch msp" + subJoinNum + " ON p" + subJoinNum + ".PATCHID=msp" + subJoinNum + ".PATCHID ";
                        }
                        if (!join.equals("") && !joinString.contains("INNER JOIN MSPatch")) {
                            joinString = joinString + join;
                        }
                        break;
                    case 34:
                        // Builds the same joins as selcol 21. The two selectors differ only in
                        // that both map to product criteria in getRuleCriteriaString.
                        if (viewType == 0 && subJoinNum == 0) {
                            String padjoin = "INNER JOIN PatchApplicableDetails pad ON p.PATCHID=pad.PATCHID AND pad.AFFECTEDSTATUS=1 ";
                            if (!joinString.contains("INNER JOIN PatchApplicableDetails")) {
                                joinString = joinString + padjoin;
                            }
                            join = "INNER JOIN Product pr ON pad.PRODUCTID=pr.PRODUCTID ";
                        } else if (viewType == 1 && subJoinNum != 0) {
                            join = "INNER JOIN Product pr" + subJoinNum + " ON pad" + subJoinNum + ".PRODUCTID=pr" + subJoinNum + ".PRODUCTID ";
                        }
                        if (!join.equals("") && !joinString.contains("INNER JOIN Product")) {
                            joinString = joinString + join;
                        }
                        break;
                    case 35:
                        // Same as selcol 22: only the applicable-details join is needed, for
                        // pad.SERVICEPACKID.
                        if (viewType == 0 && subJoinNum == 0) {
                            String padjoin = "INNER JOIN PatchApplicableDetails pad ON p.PATCHID=pad.PATCHID AND pad.AFFECTEDSTATUS=1 ";
                            if (!joinString.contains("INNER JOIN PatchApplicableDetails")) {
                                joinString = joinString + padjoin;
                            }
                        }
                        break;
                    case 41:
                        if (viewType == 1 && subJoinNum != 0) {
                            // The platform table is keyed on ppt<n>.PLATFORM_ID, which again
                            // assumes a ppt<n> alias in the caller's query.
                            join = "INNER JOIN PlatForm pf" + subJoinNum + " ON  ppt" + subJoinNum + ".PLATFORM_ID=pf" + subJoinNum + ".PLATFORM_ID ";
                        }
                        if (!join.equals("") && !joinString.contains("INNER JOIN PlatForm")) {
                            joinString = joinString + join;
                        }
                        break;
                    case 44:
                        // Unlike most cases, this join is added for viewType 0 with a non-zero
                        // subJoinNum. It uses bare aliases (m, bmr, bod) and appends two LEFT
                        // JOINs at once, but only the first table name is checked for duplicates.
                        if (viewType == 0 && subJoinNum != 0) {
                            join = "LEFT JOIN BranchMemberResourceRel bmr ON m.RESOURCE_ID=bmr.RESOURCE_ID LEFT JOIN BranchOfficeDetails bod on bmr.BRANCH_OFFICE_ID=bod.BRANCH_OFFICE_ID ";
                        }
                        if (!join.equals("") && !joinString.contains("LEFT JOIN BranchMemberResourceRel")) {
                            joinString = joinString + join;
                        }
                        break;
                    case 45:
                        if (viewType == 0 && subJoinNum != 0) {
                            // The custom-group joins are accepted for two opposite combinations:
                            // viewType 0 with a non-zero subJoinNum, and viewType 1 with
                            // subJoinNum 0. Both reuse the bare r alias for the resource table.
                            // These are the same combinations getRuleCriteriaString uses for
                            // selcol 45.
                            join = "LEFT JOIN CustomGroupMemberRel c ON r.RESOURCE_ID=c.MEMBER_RESOURCE_ID LEFT JOIN Resource cr on cr.RESOURCE_ID = c.GROUP_RESOURCE_ID ";
                        } else if (viewType == 1 && subJoinNum == 0) {
                            join = "LEFT JOIN CustomGroupMemberRel c ON r.RESOURCE_ID=c.MEMBER_RESOURCE_ID LEFT JOIN Resource cr on cr.RESOURCE_ID = c.GROUP_RESOURCE_ID ";
                        }
                        if (!join.equals("") && !joinString.contains("LEFT JOIN CustomGroupMemberRel")) {
                            joinString = joinString + join;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ee) {
            // Any partial joinString built before the exception is still returned below.
            ee.printStackTrace();
        }
        return joinString;
    }

    /**
     * Get Criteria String
     */
    public String getRuleCriteriaString(JSONObject jsonObject, String criteria, int viewType, int subqueryNum) {
        // If any entry fails to parse, the exception is logged and the criteria built so far is
        // returned. In that case the default-language clause at the end is not appended.
        try {
            JSONArray catArr = jsonObject.getJSONArray("criteria");
            // Records whether any entry is a language filter (selcol 47 or 31). If none is, a
            // default language restriction is added after the loop.
            boolean islangFilterAvailable = Boolean.FALSE;
            for (int i = 0; i < catArr.length(); i++) {
                JSONObject childJSONObject = catArr.getJSONObject(i);
                // criteriaColumn stays null when the selected column has no meaning for this
                // viewType/subqueryNum pair. The whole entry is then skipped, with no operator and
                // no combination.
                String criteriaColumn = null;
                // The type decides how IN lists are formatted: "str" values are quoted and
                // encoded, while "int" and "long" values are parsed as numbers, which rejects
                // anything that is not numeric.
                String type = "str";
                // Only "and" (case-insensitive) joins the clause with AND; any other "comp" value
                // joins it with OR.
                String operator = childJSONObject.get("comp").toString();
                String column = childJSONObject.get("selcol").toString();
                String selectedCriteria = childJSONObject.get("selCrit").toString();
                // selValues is a comma-separated list for IN operators, the search text for LIKE
                // operators, and "start,end" for the custom date range.
                String value = childJSONObject.get("selValues").toString();
                int selectedColumn = Integer.parseInt(column);
                if (selectedColumn == 47 || selectedColumn == 31) {
                    islangFilterAvailable = Boolean.TRUE;
                }
                switch (selectedColumn) {
                    case 21:
                        if (viewType == 0 && subqueryNum == 0) {
                            // Equality operators compare by numeric product id. Text operators
                            // such as "contains" compare against the product name, which is why
                            // the Product join exists.
                            if (selectedCriteria.equalsIgnoreCase("equal") || selectedCriteria.equalsIgnoreCase("not equal")) {
                                criteriaColumn = "pad.PRODUCTID";
                                type = "int";
                            } else {
                                criteriaColumn = "pr.NAME";
                                type = "str";
                            }
                        } else if (viewType == 1 && subqueryNum != 0) {
                            if (selectedCriteria.equalsIgnoreCase("equal") || selectedCriteria.equalsIgnoreCase("not equal")) {
                                criteriaColumn = "pad" + subqueryNum + ".PRODUCTID";
                                type = "int";
                            } else {
                                criteriaColumn = "pr" + subqueryNum + ".NAME";
                                type = "str";
                            }
                        }
                        break;

                    case 22:
                        if (viewType == 0 && subqueryNum == 0) {
                            // The service-pack filter is numeric and is applied only in the two
                            // patch-view combinations.
                            criteriaColumn = "pad.SERVICEPACKID";
                            type = "int";
                        } else if (viewType == 1 && subqueryNum != 0) {
                            criteriaColumn = "pad" + subqueryNum + ".SERVICEPACKID";
                            type = "int";
                        }
                        break;

                    case 23:
                        if (viewType == 0 && subqueryNum == 0) {
                            // Severity is matched by id as an integer list.
                            criteriaColumn = "p.SEVERITYID";
                            type = "int";
                        } else if (viewType == 1 && subqueryNum != 0) {
                            criteriaColumn = "p" + subqueryNum + ".SEVERITYID";
                            type = "int";
                        }
                        break;

                    case 24:
                        if (viewType == 0 && subqueryNum == 0) {
                            // Bulletin ids keep the default "str" type, so an IN list is quoted,
                            // for example "('x','y')".
                            criteriaColumn = "p.BULLETINID";
                        } else if (viewType == 1 && subqueryNum != 0) {
                            criteriaColumn = "p" + subqueryNum + ".BULLETINID";
                        }
                        break;

                    case 25:
                        if (viewType == 0 && subqueryNum == 0) {
                            // In the unnumbered patch view the table is referred to by its name
                            // Vendor rather than an alias; the numbered view uses v<n> from
                            // getJoinString.
                            criteriaColumn = "Vendor.NAME";
                        } else if (viewType == 1 && subqueryNum != 0) {
                            criteriaColumn = "v" + subqueryNum + ".NAME";
                        }
                        break;

                    case 26:
                        if (viewType == 0 && subqueryNum == 0) {
                            // Update-type criteria compare UPDATEID as integers.
                            criteriaColumn = "ud.UPDATEID";
                            type = "int";
                        } else if (viewType == 1 && subqueryNum != 0) {
                            criteriaColumn = "ud" + subqueryNum + ".UPDATEID";
                            type = "int";
                        }
                        break;

                    case 27:
                        if (viewType == 0 && subqueryNum == 0) {
                            // Approval status. The int values are rewritten into special
                            // comparisons further down instead of a plain IN list.
                            criteriaColumn = "cps.STATUS_ID";
                            type = "int";
                        } else if (viewType == 1 && subqueryNum != 0) {
                            criteriaColumn = "cps" + subqueryNum + ".STATUS_ID";
                            type = "int";
                        }
                        break;

                    case 28:
                        if (viewType == 0 && subqueryNum == 0) {
                            // Download status. Like selcol 27, the values are rewritten further
                            // down.
                            criteriaColumn = "psl.STATUS_ID";
                            type = "int";
                        } else if (viewType == 1 && subqueryNum != 0) {
                            criteriaColumn = "psl" + subqueryNum + ".STATUS_ID";
                            type = "int";
                        }
                        break;

                    case 29:
                        // Deploy status is applied for any viewType as long as subqueryNum is
                        // non-zero, using the i<n> alias.
                        if (subqueryNum != 0) {
                            criteriaColumn = "i" + subqueryNum + ".DEPLOY_STATUS_ID";
                        }
                        type = "long";
                        break;

                    case 31:
                        if (viewType == 0 && subqueryNum == 0) {
                            criteriaColumn = "ppl.LANGUAGEID";
                            type = "int";
                        } else if (viewType == 1 && subqueryNum != 0) {
                            criteriaColumn = "ppl" + subqueryNum + ".LANGUAGEID";
                            type = "int";
                        }
                        // Language 0 is always included along with the chosen language, so "5"
                        // becomes "0,5". parseInt means selValues must be a single integer here; a
                        // list such as "5,6" throws and ends the whole method through the outer
                        // catch.
                        value = "0," + String.valueOf(Integer.parseInt(value));
                        break;
                    case 32:
                        // For viewType 0 the column is set only when subqueryNum is 0; otherwise
                        // it stays null and the entry is skipped.
                        if (viewType == 0) {
                            if (subqueryNum == 0) {
                                criteriaColumn = "p.UNINSTALL_STATUS";
                            }
                        } else if (viewType == 1 && subqueryNum != 0) {
                            criteriaColumn = "p" + subqueryNum + ".UNINSTALL_STATUS";
                        }
                        type = "int";
                        break;
                    case 33:
                        if (viewType == 0 && subqueryNum == 0) {
                            // Sequence numbers keep the default "str" type and are compared as
                            // quoted strings.
                            criteriaColumn = "msp.SQNUMBER";
                        } else if (viewType == 1 && subqueryNum != 0) {
                            criteriaColumn = "msp" + subqueryNum + ".SQNUMBER";
                        }
                        break;
                    case 34:
                        // Same product handling as selcol 21: id for equality, name for text
                        // operators.
                        if (viewType == 0 && subqueryNum == 0) {
                            if (selectedCriteria.equalsIgnoreCase("equal") || selectedCriteria.equalsIgnoreCase("not equal")) {
                                criteriaColumn = "pad.PRODUCTID";
                                type = "int";
                            } else {
                                criteriaColumn = "pr.NAME";
                                type = "str";
                            }
                        } else if (viewType == 1 && subqueryNum != 0) {
                            if (selectedCriteria.equalsIgnoreCase("equal") || selectedCriteria.equalsIgnoreCase("not equal")) {
                                criteriaColumn = "pad" + subqueryNum + ".PRODUCTID";
                                type = "int";
                            } else {
                                criteriaColumn = "pr" + subqueryNum + ".NAME";
                                type = "str";
                            }
                        }
                        break;
                    case 35:
                        if (viewType == 0 && subqueryNum == 0) {
                            // Same service-pack mapping as selcol 22.
                            criteriaColumn = "pad.SERVICEPACKID";
                            type = "int";
                        } else if (viewType == 1 && subqueryNum != 0) {
                            criteriaColumn = "pad" + subqueryNum + ".SERVICEPACKID";
                            type = "int";
                        }
                        break;
                    case 41:
                        if (viewType == 0 && subqueryNum == 0) {
                            // Platform filters use the id for equality and the name otherwise. A
                            // third branch covers viewType 1 with subqueryNum 0 through the OS
                            // platform columns of the opt alias.
                            if (selectedCriteria.equalsIgnoreCase("equal") || selectedCriteria.equalsIgnoreCase("not equal")) {
                                criteriaColumn = "pf.PLATFORM_ID";
                                type = "int";
                            } else {
                                criteriaColumn = "pf.PLATFORM_NAME";
                                type = "str";
                            }
                        } else if (viewType == 1 && subqueryNum != 0) {
                            if (selectedCriteria.equalsIgnoreCase("equal") || selectedCriteria.equalsIgnoreCase("not equal")) {
                                criteriaColumn = "pf" + subqueryNum + ".PLATFORM_ID";
                                type = "int";
                            } else {
                                criteriaColumn = "pf" + subqueryNum + ".PLATFORM_NAME";
                                type = "str";
                            }
                        } else if (viewType == 1 && subqueryNum == 0) {
                            if (selectedCriteria.equalsIgnoreCase("equal") || selectedCriteria.equalsIgnoreCase("not equal")) {
                                criteriaColumn = "opt.OS_PLATFORM_ID";
                                type = "int";
                            } else {
                                criteriaColumn = "opt.OS_PLATFORM_NAME";
                                type = "str";
                            }
                        }
                        break;
                    case 42:
                        if (viewType == 0 && subqueryNum != 0) {
                            // The computer-attribute columns 42 through 45 take the opposite
                            // combinations from the patch columns: viewType 0 with a numbered
                            // subquery, or viewType 1 without one. Both branches use the bare r
                            // alias.
                            criteriaColumn = "r.NAME";
                        } else if (viewType == 1 && subqueryNum == 0) {
                            criteriaColumn = "r.NAME";
                        }
                        break;
                    case 43:
                        if (viewType == 0 && subqueryNum != 0) {
                            criteriaColumn = "r.DOMAIN_NETBIOS_NAME";
                        } else if (viewType == 1 && subqueryNum == 0) {
                            criteriaColumn = "r.DOMAIN_NETBIOS_NAME";
                        }
                        break;
                    case 44:
                        if (viewType == 0 && subqueryNum != 0) {
                            // Depends on the bod alias that getJoinString adds for selcol 44.
                            criteriaColumn = "bod.BRANCH_OFFICE_NAME";
                        } else if (viewType == 1 && subqueryNum == 0) {
                            criteriaColumn = "bod.BRANCH_OFFICE_NAME";
                        }
                        break;
                    case 45:
                        if (viewType == 0 && subqueryNum != 0) {
                            // Matches the custom group's name through the cr alias that
                            // getJoinString adds for selcol 45.
                            criteriaColumn = "cr.NAME";
                        } else if (viewType == 1 && subqueryNum == 0) {
                            criteriaColumn = "cr.NAME";
                        }
                        break;
                    case 46:
                        if (viewType == 0 && subqueryNum != 0) {
                            // OS name uses a numbered poi alias in the patch view and a bare one
                            // in the system view.
                            criteriaColumn = "poi" + subqueryNum + ".OS_NAME";
                        } else if (viewType == 1 && subqueryNum == 0) {
                            criteriaColumn = "poi.OS_NAME";
                        }
                        break;
                    case 47:
                        // The prefix 0 is added only where the column belongs to the
                        // patch-location alias (ppl). The OS language column (poi) is compared
                        // against the given value alone.
                        if (viewType == 0) {
                            if (subqueryNum != 0) {
                                criteriaColumn = "poi" + subqueryNum + ".LANGUAGEID";
                            } else {
                                criteriaColumn = "ppl.LANGUAGEID";
                                value = "0," + String.valueOf(Integer.parseInt(value));
                            }
                        } else if (viewType == 1) {
                            if (subqueryNum != 0) {
                                criteriaColumn = "ppl" + subqueryNum + ".LANGUAGEID";
                                value = "0," + String.valueOf(Integer.parseInt(value));
                            } else {
                                criteriaColumn = "poi.LANGUAGEID";
                            }
                        }
                        // The type is int for all combinations, so the values must be numeric.
                        type = "int";
                        break;
                    case 52:
                        if (viewType == 0 && subqueryNum != 0) {
                            // Service-pack names on the OS info alias keep the default "str" type.
                            criteriaColumn = "poi" + subqueryNum + ".SERVICE_PACK";
                        } else if (viewType == 1 && subqueryNum == 0) {
                            criteriaColumn = "poi.SERVICE_PACK";
                        }
                        break;
                    case 61:
                        if (viewType == 0 && subqueryNum == 0) {
                            // Release time is a long, which in practice means it is used with the
                            // date operators handled further down.
                            criteriaColumn = "pd.RELEASEDTIME";
                        } else if (viewType == 1 && subqueryNum != 0) {
                            criteriaColumn = "pd" + subqueryNum + ".RELEASEDTIME";
                        }
                        type = "long";
                        break;
                    case 62:
                        if (subqueryNum != 0) {
                            // Installed time needs a numbered subquery, where the i<n> alias
                            // exists.
                            criteriaColumn = "i" + subqueryNum + ".INSTALLED_TIME";
                        }
                        type = "long";
                        break;
                }
                // A clause is built only when a column was mapped above.
                if (criteriaColumn != null) {
                    String queryConstant = "";
                    // The operator text maps to an SQL keyword. "like" is matched case-sensitively
                    // and the others case-insensitively. An unrecognised operator leaves
                    // queryConstant empty, so only the date branches below can still produce a
                    // clause.
                    if (selectedCriteria.equalsIgnoreCase("equal")) {
                        queryConstant = " IN ";
                    } else if (selectedCriteria.equalsIgnoreCase("not equal")) {
                        queryConstant = " NOT IN ";
                    } else if (selectedCriteria.equals("like")) {
                        queryConstant = " LIKE ";
                        // The search text is encoded for a non-pattern context and wrapped in %
                        // wildcards, after the database condition prefix. For example, "abc" gives
                        // prefix + "'%abc%'".
                        value = DBUtil.getConditionPrefix() + "'%" + DMIAMEncoder.encodeSQLForNonPatternContext(value) + "%'";
                    } else if (selectedCriteria.equalsIgnoreCase("contains")) {
                        queryConstant = " LIKE ";
                        value = DBUtil.getConditionPrefix() + "'%" + DMIAMEncoder.encodeSQLForNonPatternContext(value) + "%'";
                    } else if (selectedCriteria.equalsIgnoreCase("not like")) {
                        queryConstant = " NOT LIKE ";
                        value = DBUtil.getConditionPrefix() + "'%" + DMIAMEncoder.encodeSQLForNonPatternContext(value) + "%'";
                    } else if (selectedCriteria.equalsIgnoreCase("starts with")) {
                        queryConstant = " LIKE ";
                        // For "starts with" the wildcard goes only at the end ("'abc%'"); for
                        // "ends with" it goes only at the start ("'%abc'").
                        value = DBUtil.getConditionPrefix() + "'" + DMIAMEncoder.encodeSQLForNonPatternContext(value) + "%'";
                    } else if (selectedCriteria.equalsIgnoreCase("ends with")) {
                        queryConstant = " LIKE ";
                        value = DBUtil.getConditionPrefix() + "'%" + DMIAMEncoder.encodeSQLForNonPatternContext(value) + "'";
                    }

                    // An empty newCrit means nothing is added for this entry.
                    String newCrit = "";
                    if (queryConstant.trim().equalsIgnoreCase("IN") || queryConstant.trim().equalsIgnoreCase("NOT IN")) {
                        if (type.equalsIgnoreCase("long")) {
                            // For a long list, "1,2" becomes "(1,2)", so the clause reads "col IN
                            // (1,2)".
                            newCrit = criteriaColumn + queryConstant + convertAsLongString(value, ",");
                        } else if (type.equalsIgnoreCase("int")) {
                            Integer[] intValue = convertAsIntArray(value, ",");
                            // For approval status, IN and NOT IN are ignored. Each value becomes
                            // its own test: 0 gives "= 211", 2 gives "= 212", and any other value
                            // gives "is null", all joined with OR. Exactly three values produce no
                            // clause. For example, "0,1" gives "( cps.STATUS_ID = 211 or
                            // cps.STATUS_ID is null )".
                            if (selectedColumn == 27) {
                                if (intValue.length != 3) {
                                    newCrit = "(";
                                    StringBuilder newCritBuilder = new StringBuilder(newCrit);
                                    for (int app = 0; app < intValue.length; app++) {
                                        int approveType = intValue[app];
                                        String interCrit = "";
                                        if (approveType == 0) {
                                            interCrit = criteriaColumn + " = " + 211;
                                        } else if (approveType == 2) {
                                            interCrit = criteriaColumn + " = " + 212;
                                        } else {
                                            interCrit = criteriaColumn + " is null";
                                        }
                                        // The builder holds only "(" before the first test, so
                                        // only the first test is added without a leading " or ".
                                        if (newCritBuilder.toString().equalsIgnoreCase("(")) {
                                            newCritBuilder.append(" ").append(interCrit);
                                        } else {
                                            newCritBuilder.append(" or ").append(interCrit);
                                        }
                                    }
                                    newCritBuilder.append(" )");
                                    newCrit = newCritBuilder.toString();
                                }
                            } else if (selectedColumn == 28) {
                                // For download status, two values produce no clause; otherwise
                                // only the first value counts. 0 gives "= 221", and any other
                                // value gives "(col != 221 or col is null)", which also matches
                                // the rows left null by the LEFT JOIN.
                                if (intValue.length != 2) {
                                    int dLoadValue = intValue[0];
                                    if (dLoadValue == 0) {
                                        newCrit = criteriaColumn + " = " + 221;
                                    } else {
                                        newCrit = "(" + criteriaColumn + " != " + 221 + " or " + criteriaColumn + " is null)";
                                    }
                                }
                            } else if (selectedColumn == 32) {
                                // For uninstall status, two values produce no clause. A single 0
                                // or 1 becomes an equality test, and any other first value
                                // produces nothing.
                                if (intValue.length != 2) {
                                    int uninstallStatus = intValue[0];
                                    if (uninstallStatus == 0) {
                                        newCrit = criteriaColumn + "=" + Integer.valueOf(0);
                                    } else if (uninstallStatus == 1) {
                                        newCrit = criteriaColumn + "=" + Integer.valueOf(1);
                                    }
                                }
                            } else {
                                // Other int columns get a plain list, for example "3,4" gives
                                // "pad.SERVICEPACKID IN (3,4)".
                                newCrit = criteriaColumn + queryConstant + convertAsIntString(value, ",");
                            }
                        } else if (type.equalsIgnoreCase("str")) {
                            // String lists are split on commas outside single quotes, and each
                            // piece is quoted after encoding.
                            newCrit = criteriaColumn + queryConstant + convertAsString(value, ",");
                        }
                    } else {
                        // For named ranges, the start and end timestamps come from
                        // Utils.getStartAndEndDates and give "col >= start and col <= end". If no
                        // range comes back, no clause is added.
                        if (selectedCriteria.equalsIgnoreCase("today") || selectedCriteria.equalsIgnoreCase("yesterday") || selectedCriteria.equalsIgnoreCase("this_week") || selectedCriteria.equalsIgnoreCase("last_week") || selectedCriteria.equalsIgnoreCase("this_month") || selectedCriteria.equalsIgnoreCase("last_month") || selectedCriteria.equalsIgnoreCase("current_quarter") || selectedCriteria.equalsIgnoreCase("last_quarter")) {
                            Hashtable startEndDates = Utils.getStartAndEndDates(selectedCriteria, Boolean.valueOf(true));
                            if (startEndDates != null) {
                                Long startDate = (Long) startEndDates.get("startDate");
                                Long endDate = (Long) startEndDates.get("endDate");
                                String startCriteria = criteriaColumn + " >= " + startDate + " ";
                                newCrit = newCrit + startCriteria;
                                String endCriteria = criteriaColumn + " <= " + endDate;
                                newCrit = newCrit + "and " + endCriteria;
                            }
                        } else if (selectedCriteria.equalsIgnoreCase("custom")) {

                            // A custom range needs "start,end" in EventViewerTRAction.dateFormat,
                            // converted in the user's time zone. A value without a comma throws
                            // and ends the method through the outer catch.
                            String startDateStr = value.split(",")[0];
                            String endDateStr = value.split(",")[1];
                            Long startDate = DateTimeUtil.dateInLonginUserTimeZone(startDateStr, EventViewerTRAction.dateFormat);
                            Long endDate = DateTimeUtil.dateInLonginUserTimeZone(endDateStr, EventViewerTRAction.dateFormat);
                            String startCriteria = criteriaColumn + " >= " + startDate + " ";
                            newCrit = newCrit + startCriteria;
                            String endCriteria = criteriaColumn + " <= " + endDate;
                            newCrit = newCrit + "and " + endCriteria;
                        } else if (!queryConstant.equals("")) {
                            // This branch covers the LIKE family, whose value was already quoted
                            // above.
                            newCrit = criteriaColumn + queryConstant + value;
                        }
                    }
                    if (!newCrit.equalsIgnoreCase("")) {
                        // The criteria built so far is wrapped in parentheses before each join, so
                        // clauses group from left to right. Starting from "A", an "and" entry B
                        // and then an "or" entry C give " ( (A) and B) or C". The incoming
                        // criteria is wrapped as is, so it has to be a complete condition by
                        // itself.
                        if (operator.equalsIgnoreCase("and")) {
                            criteria = " (" + criteria + ") and " + newCrit;
                        } else {
                            criteria = " (" + criteria + ") or " + newCrit;
                        }
                    }
                }
            }
            // If no language filter was given, patch locations are limited to language 0 and the
            // default from PatchUtil. For example, a default of 1 gives "ppl.LANGUAGEID IN (0,1)".
            // This applies only in the two patch-view combinations.
            if (!islangFilterAvailable) {
                int languageid = PatchUtil.getInstance().getPatchDefaultLanguageId();
                if (viewType == 0 && subqueryNum == 0) {
                    criteria = " (" + criteria + ") and " + "ppl.LANGUAGEID IN (0," + languageid + ")";
                } else if (viewType == 1 && subqueryNum != 0) {
                    criteria = " (" + criteria + ") and " + "ppl" + subqueryNum + ".LANGUAGEID IN (0," + languageid + ")";
                }
            }
        } catch (Exception ee) {
            logger.log(Level.SEVERE, "Exception : ", ee);
        }
        return criteria;
    }

    /**
     * Starts from Resource and adds fixed joins. The INNER joins to ManagedComputer, Computer,
     * PatchMgmtOSInfo and OSLanguage keep only resources that have all of those rows. The LEFT
     * joins to branch, custom-group and OS-family tables keep resources that lack them. No select
     * columns or criteria are set here; the caller adds them.
     */
    public SelectQuery getResourceSelectQuery(JSONArray jsonObject, Long customerId) {
        SelectQuery selectQuery = null;
        try {
            selectQuery = new SelectQueryImpl(Table.getTable("Resource"));

            Join mcJoin = new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join pmosinfoJoin = new Join("ManagedComputer", "PatchMgmtOSInfo", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
            Join osLangJoin = new Join("PatchMgmtOSInfo", "OSLanguage", new String[]{"LANGUAGEID"}, new String[]{"LANGUAGEID"}, Join.INNER_JOIN);
            Join compJoin = new Join("Resource", "Computer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);

            Join bmrrJoin = new Join("Resource", "BranchMemberResourceRel", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN);
            Join bodJoin = new Join("BranchMemberResourceRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN);
            Join cgmrJoin = new Join("Resource", "CustomGroupMemberRel", new String[]{"RESOURCE_ID"}, new String[]{"MEMBER_RESOURCE_ID"}, Join.LEFT_JOIN);
            Join osFamilyJoin = new Join("Computer", "OSFamily", new String[]{"OSFAMILY_ID"}, new String[]{"OSFAMILY_ID"}, Join.LEFT_JOIN);

            // The joins are added so that each join's left table is already in the query: Computer
            // before OSFamily, ManagedComputer before PatchMgmtOSInfo, and BranchMemberResourceRel
            // before BranchOfficeDetails. Keep that order when adding joins.
            selectQuery.addJoin(mcJoin);
            selectQuery.addJoin(compJoin);
            selectQuery.addJoin(bmrrJoin);
            selectQuery.addJoin(cgmrJoin);
            selectQuery.addJoin(osFamilyJoin);
            selectQuery.addJoin(pmosinfoJoin);
            selectQuery.addJoin(osLangJoin);
            selectQuery.addJoin(bodJoin);
            boolean isLangFilterAvailable = false;
            // A computer-category filter on OSLanguage.LANGUAGEID pulls in affected-patch and
            // patch-location rows as INNER joins. This limits the rows to computers with affected
            // patches that have locations, and one resource can then appear on several rows.
            isLangFilterAvailable = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(jsonObject, "dc.common.COMPUTER", "LANGUAGEID", "OSLanguage");
            if (isLangFilterAvailable) {
                Join apsJoin = new Join("ManagedComputer", "AffectedPatchStatus", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN);
                selectQuery.addJoin(apsJoin);
                Join pmpLocJoin = new Join("AffectedPatchStatus", "PMPatchLocation", new String[]{"PATCH_ID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
                selectQuery.addJoin(pmpLocJoin);
            }

        } catch (Exception ee) {
            // The result is null if the base query could not be built, or has only the joins added
            // before the failure.
            ee.printStackTrace();
        }
        return selectQuery;
    }

    /**
     * Starts from Patch with INNER joins to location, applicable-details, patch-type,
     * update-definition and details tables, so only patches with rows in all of them remain.
     * Status tables are joined only when a filter on them is present.
     */
    public SelectQuery getPatchSelectQuery(JSONArray jsonObject, Long customerId) {
        SelectQuery selectQuery = null;
        try {
            selectQuery = new SelectQueryImpl(Table.getTable("Patch"));

            Join pmpatchJoin = new Join("Patch", "PMPatchLocation", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            Join patchappdetailsJoin = new Join("Patch", "PatchApplicableDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            Join pmpatchTypeJoin = new Join("Patch", "PMPatchType", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);
            Join updateDefinitionJoin = new Join("PMPatchType", "UpdateDefinition", new String[]{"TYPE"}, new String[]{"UPDATEID"}, Join.INNER_JOIN);
            Join patchdetailsJoin = new Join("Patch", "PatchDetails", new String[]{"PATCHID"}, new String[]{"PATCHID"}, Join.INNER_JOIN);

            boolean isDeployFilterApplied = false;
            // A deploy filter is either DEPLOY_STATUS_ID or INSTALLED_TIME on InstallPatchStatus;
            // either one needs the affected-status and install-status joins.
            isDeployFilterApplied = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(jsonObject, "desktopcentral.common.patch", "DEPLOY_STATUS_ID", "InstallPatchStatus")
                    || DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(jsonObject, "desktopcentral.common.patch", "INSTALLED_TIME", "InstallPatchStatus");
            if (isDeployFilterApplied) {
                Join affPatchStatusJoin = new Join("Patch", "AffectedPatchStatus", new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN);
                // InstallPatchStatus is matched on both patch and resource. Because it is a LEFT
                // join, affected pairs with no install row stay in the result.
                Criteria ipsJoinCriteria = new Criteria(Column.getColumn("AffectedPatchStatus", "PATCH_ID"), Column.getColumn("InstallPatchStatus", "PATCH_ID"), QueryConstants.EQUAL);
                ipsJoinCriteria = ipsJoinCriteria.and(new Criteria(Column.getColumn("AffectedPatchStatus", "RESOURCE_ID"), Column.getColumn("InstallPatchStatus", "RESOURCE_ID"), QueryConstants.EQUAL));
                Join ipsJoin = new Join("AffectedPatchStatus", "InstallPatchStatus", ipsJoinCriteria, Join.LEFT_JOIN);

                selectQuery.addJoin(affPatchStatusJoin);
                selectQuery.addJoin(ipsJoin);
            }

            // An affected-status filter needs AffectedPatchStatus, but if the deploy block above
            // already joined it, adding it again would put the same table into the query twice.
            if (DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(jsonObject, "desktopcentral.common.patch", "STATUS_ID", "AffectedPatchStatus")) {
                boolean isAffectedTableJoinAvailable = false;
                if (isDeployFilterApplied) {
                    isAffectedTableJoinAvailable = true;
                }
                if (!isAffectedTableJoinAvailable) {
                    Join affPatchStatusJoin = new Join("Patch", "AffectedPatchStatus", new String[]{"PATCHID"}, new String[]{"PATCH_ID"}, Join.INNER_JOIN);
                    selectQuery.addJoin(affPatchStatusJoin);
                }
            }

            // These fixed joins start at Patch, so they can come after the conditional ones.
            // PMPatchType has to come before UpdateDefinition, which joins on its TYPE column.
            selectQuery.addJoin(pmpatchJoin);
            selectQuery.addJoin(patchappdetailsJoin);
            selectQuery.addJoin(pmpatchTypeJoin);
            selectQuery.addJoin(updateDefinitionJoin);
            selectQuery.addJoin(patchdetailsJoin);

            boolean isDownloadFilterApplied = false;
            // The download filter LEFT-joins PatchStoreLocation from PMPatchLocation, so
            // pmpatchJoin has to be added first. Putting STATUS_ID 221 in the ON clause keeps
            // patches without such a row, with nulls, which getCriteriaForLeftJoin tests for.
            isDownloadFilterApplied = DCViewFilterUtil.getInstance().isFilterAvailableInCriteriaJSON(jsonObject, "desktopcentral.common.patch", "STATUS_ID", "PatchStoreLocation");
            if (isDownloadFilterApplied) {
                Criteria joinCrit = new Criteria(Column.getColumn("PMPatchLocation", "PATCHID"), Column.getColumn("PatchStoreLocation", "PATCHID"), QueryConstants.EQUAL);
                Criteria joinCrit1 = new Criteria(Column.getColumn("PatchStoreLocation", "STATUS_ID"), Integer.valueOf(221), QueryConstants.EQUAL);
                Join critJoin = new Join("PMPatchLocation", "PatchStoreLocation", joinCrit.and(joinCrit1), Join.LEFT_JOIN);
                selectQuery.addJoin(critJoin);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return selectQuery;
    }

    /**
     * StringTokenizer treats each character of delim as a separator and skips empty tokens, so
     * "1,,2" gives [1, 2]. A token that is not numeric throws NumberFormatException to the caller.
     */
    private Integer[] convertAsIntArray(String input, String delim) {
        StringTokenizer stt = new StringTokenizer(input, delim);
        stt.countTokens();

        ArrayList<Integer> intList = new ArrayList<>();
        int i = 0;
        while (stt.hasMoreTokens()) {
            String temp = stt.nextToken();
            intList.add(Integer.parseInt(temp));
            i++;
        }
        return intList.toArray(new Integer[0]);
    }

    private String convertAsString(String criteriaValue, String delim) {
        String arrayList = "(";
        if (!criteriaValue.isEmpty()) {
            // The split happens only at commas followed by an even number of single quotes, which
            // means commas outside quoted parts. For example, "a,'b,c'" gives "a" and "'b,c'". The
            // limit -1 keeps trailing empty pieces, so "a," gives "a" and "".
            String[] splitValue = criteriaValue.split(",(?=([^']*'[^']*')*[^']*$)", -1);
            StringBuilder arrayListBuilder = new StringBuilder(arrayList);
            for (String tempVal : splitValue) {
                // Quotes that only grouped a piece are removed, so "'b,c'" becomes b,c before it
                // is encoded and quoted again.
                if (tempVal.contains("'")) {
                    tempVal = tempVal.replaceAll("'", "");
                }
                tempVal = DMIAMEncoder.encodeSQLForNonPatternContext(tempVal);
                // Each piece becomes prefix + "'value',". The final comma is dropped below, so
                // "x,y" gives "(" + P + "'x'," + P + "'y')", where P is
                // DBUtil.getConditionPrefix().
                arrayListBuilder.append(DBUtil.getConditionPrefix()).append("'").append(tempVal).append("',");
            }
            arrayList = arrayListBuilder.substring(0, arrayListBuilder.length() - 1) + ")";
        }
        return arrayList;
    }

    /**
     * Each token is parsed as an int, which both checks that it is numeric and normalises it; for
     * example, "3, 4" fails and "03,4" gives "(3,4)".
     */
    private String convertAsIntString(String input, String delim) {
        StringTokenizer stt = new StringTokenizer(input, delim);
        String arrayList = "(";
        StringBuilder arrayListBuilder = new StringBuilder(arrayList);
        while (stt.hasMoreTokens()) {
            arrayListBuilder.append(Integer.parseInt(stt.nextToken())).append(",");
        }
        // Removes the trailing comma left by the loop and closes the list.
        arrayList = arrayListBuilder.substring(0, arrayListBuilder.length() - 1) + ")";
        return arrayList;
    }

    /**
     * Same as convertAsIntString but parses longs, so values beyond the int range, such as
     * timestamps, are accepted.
     */
    private String convertAsLongString(String input, String delim) {
        StringTokenizer stt = new StringTokenizer(input, delim);
        String arrayList = "(";
        StringBuilder arrayListBuilder = new StringBuilder(arrayList);
        while (stt.hasMoreTokens()) {
            arrayListBuilder.append(Long.parseLong(stt.nextToken())).append(",");
        }
        arrayList = arrayListBuilder.substring(0, arrayListBuilder.length() - 1) + ")";
        return arrayList;
    }

    /**
     * Returns true when any entry's selcol is 41–52, 29, 62 or 63–65. These are the columns for
     * which callers need system-side joins. Malformed input ends the scan and returns what was
     * found up to that point.
     */
    public boolean isJsonHasSystemRelatedFilters(JSONObject jsonObject) {
        Boolean isSystemFiltersAvailable = Boolean.FALSE;
        try {
            JSONArray catArr = jsonObject.getJSONArray("criteria");
            for (int i = 0; i < catArr.length(); i++) {
                JSONObject childJSONObject = catArr.getJSONObject(i);
                String column = childJSONObject.get("selcol").toString();
                int selectedColumn = Integer.parseInt(column);
                // The loop does not break on a match, so every entry is still parsed; a bad entry
                // after a match still triggers the catch, but the flag stays true.
                if ((selectedColumn >= 41 && selectedColumn <= 52) || selectedColumn == 62 || selectedColumn == 29 || (selectedColumn >= 63 && selectedColumn <= 65)) {
                    isSystemFiltersAvailable = Boolean.TRUE;
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return isSystemFiltersAvailable;
    }
    // *****************************Methods to construct static Query from JSON********************************** \\

    public String getStaticSystemsSubqueryForPatchView(int subQueryNum) {
        // Returns an ON fragment that aliases SCOPEAFFSYSTEMCOUNT as q1, q2 or q3 and matches it
        // to the saps alias on patch and scope. The fragment has no JOIN keyword, so the caller
        // supplies both that keyword and saps. Any other number gives "".
        String subquery = "";
        try {
            if (subQueryNum == 1) {
                subquery = "SCOPEAFFSYSTEMCOUNT q1 on saps.PATCH_ID=q1.PATCH_ID and saps.SUMMARY_SCOPE_ID=q1.SUMMARY_SCOPE_ID";
            } else if (subQueryNum == 2) {
                subquery = "SCOPEAFFSYSTEMCOUNT q2 on saps.PATCH_ID=q2.PATCH_ID and saps.SUMMARY_SCOPE_ID=q2.SUMMARY_SCOPE_ID";
            } else if (subQueryNum == 3) {
                subquery = "SCOPEAFFSYSTEMCOUNT q3 on saps.PATCH_ID=q3.PATCH_ID and saps.SUMMARY_SCOPE_ID=q3.SUMMARY_SCOPE_ID";
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return subquery;
    }

    // *****************************Methods to construct Dynamic Query from JSON********************************** \\
    public String getDynamicSystemsSubqueryForPatchView(int subQueryNum) {
        // The SQL text comes from SQLProvider by its ids 41000 to 41002 for subqueries 1 to 3; any
        // other number returns "".
        String subquery = "";
        try {
            if (subQueryNum == 1) {
                subquery = SQLProvider.getInstance().getSQLString(41000, null);
            } else if (subQueryNum == 2) {
                subquery = SQLProvider.getInstance().getSQLString(41001, null);
            } else if (subQueryNum == 3) {
                subquery = SQLProvider.getInstance().getSQLString(41002, null);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return subquery;
    }

    /**
     * Same lookup as getDynamicSystemsSubqueryForPatchView, but with SQLProvider ids 41003 to
     * 41005.
     */
    public String getFullDynamicSystemsSubqueryForPatchView(int subQueryNum) {
        String subquery = "";
        try {
            if (subQueryNum == 1) {
                subquery = SQLProvider.getInstance().getSQLString(41003, null);
            } else if (subQueryNum == 2) {
                subquery = SQLProvider.getInstance().getSQLString(41004, null);
            } else if (subQueryNum == 3) {
                subquery = SQLProvider.getInstance().getSQLString(41005, null);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return subquery;
    }

    /**
     * Finds the name of the first ${name} placeholder. For example, "select ${a} from ${b}" gives
     * "a". Returns null when there is none or the name is empty ("${}"). The caller has to replace
     * the returned placeholder before calling again, or the same name comes back.
     */
    public String getNextPlaceHolder(String sQuery) {
        String placeHolder = "";
        // skip the static view placeholders ${sas_start_id} and ${sas_end_id}
        sQuery = sQuery.replace("${sas_start_id}", "sas_start_id");
        // The two static-view markers are rewritten to plain words only in this local copy, so
        // they are never returned while the caller's string keeps them.
        sQuery = sQuery.replace("${sas_end_id}", "sas_end_id");

        if (sQuery.indexOf("$") != -1) {
            int startIndex = sQuery.indexOf("$");
            // The end is the first "}" in the whole string, and the name lies between "${" and
            // that brace.
            int endIndex = sQuery.indexOf("}");
            placeHolder = sQuery.substring(startIndex + 2, endIndex);
        }
        if (!placeHolder.equals("")) {
            return placeHolder;
        } else {
            return null;
        }
    }

    /**
     * Reads one CRColumns row by id and copies its alias, type, display and category values into a
     * JSONObject. A null id, an id that is not numeric, or a missing row gives an empty object.
     * org.json leaves out keys whose value is null, and getColumnAliasName relies on that.
     */
    public JSONObject getColumnDetails(String columnID) {
        JSONObject columnDetails = new JSONObject();
        try {
            if (columnID != null) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CRColumns"));
                selectQuery.addSelectColumn(Column.getColumn("CRColumns", "COLUMN_ID"));
                selectQuery.addSelectColumn(Column.getColumn("CRColumns", "TABLE_NAME_ALIAS"));
                selectQuery.addSelectColumn(Column.getColumn("CRColumns", "COLUMN_NAME_ALIAS"));
                selectQuery.addSelectColumn(Column.getColumn("CRColumns", "DATA_TYPE"));
                selectQuery.addSelectColumn(Column.getColumn("CRColumns", "DISPLAY_NAME"));
                selectQuery.addSelectColumn(Column.getColumn("CRColumns", "COLUMN_CATEGORY"));
                // Long.valueOf throws for text that is not numeric; the catch below then returns
                // the empty object.
                selectQuery.setCriteria(new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), Long.valueOf(columnID), QueryConstants.EQUAL));

                DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
                if (!dataObject.isEmpty()) {
                    Row row = dataObject.getFirstRow("CRColumns");
                    if (row != null) {
                        columnDetails.put("tableName", (String) row.get("TABLE_NAME_ALIAS"));
                        columnDetails.put("columnName", (String) row.get("COLUMN_NAME_ALIAS"));
                        columnDetails.put("dataType", (String) row.get("DATA_TYPE"));
                        columnDetails.put("displayName", (String) row.get("DISPLAY_NAME"));
                        columnDetails.put("category", (String) row.get("COLUMN_CATEGORY"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columnDetails;
    }

    /**
     * Joins the table and column aliases with a dot, so "pad" and "PRODUCTID" give
     * "pad.PRODUCTID". Returns "" if either key is missing or null.
     */
    public String getColumnAliasName(JSONObject columnDetails) {
        String columnAlias = "";
        try {
            if ((columnDetails.isNull("tableName") == false) && (columnDetails.isNull("columnName") == false)) {
                columnAlias = columnDetails.get("tableName").toString() + "." + columnDetails.get("columnName").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return columnAlias;
    }

    /**
     * Wraps DCViewFilterUtil's native condition as " (" + condition + ")" so the caller can append
     * it directly after an AND or OR. A StringBuilder is returned so that more text can be
     * appended to it.
     */
    public StringBuilder getCriteriaForNativeQuery(String tableAlias, String columnAlias, String dataType, DCViewFilterCriteria dcViewFilterCriteria) {
        StringBuilder criteria = new StringBuilder();
        try {
            criteria.append(" ");
            criteria.append("(");
            criteria.append(DCViewFilterUtil.getInstance().constructNativeCriteria(tableAlias, columnAlias, dataType, dcViewFilterCriteria));
            criteria.append(")");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return criteria;
    }

    /**
     * Runs the given query and collects its RESOURCE_ID values in row order. The query has to
     * select RESOURCE_ID as a Long. If it fails, the error is logged and the ids read so far are
     * returned.
     */
    public ArrayList getResIDForNotInCG(SelectQuery query) {
        ArrayList<Long> resID = new ArrayList<>();
        try {
            DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
            while (ds.next()) {
                resID.add((Long) ds.getValue("RESOURCE_ID"));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception : ", e);
        }
        return resID;
    }

    /**
     * Returns the language ids named in the criteria as Integers. For example, "3,5" gives [3, 5].
     * When none are named, it returns 0 and the PatchUtil default language. Unlike
     * getLanguageIdStringFromJSon, it does not add 0 to an explicit list.
     */
    public Object[] getLangListFromJSON(JSONArray criteriaArray) {
        String langListStr = getInstance().getLangListStrFromJSON(criteriaArray);
        ArrayList<Integer> langList = new ArrayList<>();
        try {
            if (!langListStr.equals("")) {
                // getLangListStrFromJSON joins the language ids with ","
                String langListStrAray[] = langListStr.split(",");
                for (int i = 0; i < langListStrAray.length; i++) {
                    langList.add(Integer.valueOf(langListStrAray[i]));
                }
            } else {
                langList.add(Integer.valueOf(0));
                langList.add(Integer.valueOf(PatchUtil.getInstance().getPatchDefaultLanguageId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return langList.toArray();
    }

    /**
     * Empty name and table arrays make isCategoryFilter skip those IN restrictions, so only the
     * category decides.
     */
    public JSONArray getOnlyCategoryFilters(JSONArray criteriaJSON, String category) {
        return getOnlyCategoryFilters(criteriaJSON, category, new String[]{}, new String[]{});
    }

    /**
     * Keeps the entries whose "columnID" belongs to the given category and, if given, to the
     * listed column and table names. Each entry costs one database query. A bad entry ends the
     * loop and returns the matches found so far.
     */
    public JSONArray getOnlyCategoryFilters(JSONArray criteriaJSON, String category, String[] columnNames, String[] tableNames) {
        JSONArray criteriaArray = new JSONArray();
        try {
            for (int i = 0; i < criteriaJSON.length(); i++) {
                JSONObject criteriaDetails = criteriaJSON.getJSONObject(i);
                String columnID = criteriaDetails.get("columnID").toString();
                boolean isCategoryFilter = isCategoryFilter(Long.valueOf(columnID), category, columnNames, tableNames);
                if (isCategoryFilter) {
                    criteriaArray.put(criteriaDetails);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return criteriaArray;
    }

    /**
     * Returns true when a CRColumns row matches the id and category and, when the arrays are
     * non-empty, has a COLUMN_NAME and TABLE_NAME in those lists. A database failure returns
     * false.
     */
    public boolean isCategoryFilter(Long columnID, String category, String[] columnNames, String[] tableNames) {
        boolean isCatergoryFilter = false;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CRColumns"));
            Criteria criteria = new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), columnID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("CRColumns", "COLUMN_CATEGORY"), category, QueryConstants.EQUAL));
            if (columnNames.length > 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("CRColumns", "COLUMN_NAME"), columnNames, QueryConstants.IN));
            }
            if (tableNames.length > 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("CRColumns", "TABLE_NAME"), tableNames, QueryConstants.IN));
            }
            selectQuery.setCriteria(criteria);
            selectQuery.addSelectColumn(Column.getColumn("CRColumns", "*"));

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                isCatergoryFilter = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isCatergoryFilter;
    }

    /**
     * Maps each entry's columnID to the matching column of the given view and drops entries that
     * have no match (-1). The entry objects are updated in place, so the input array also sees the
     * new ids.
     */
    public JSONArray changeColumndIDForDetailedView(Long viewID, JSONArray criteriaJSON) {
        JSONArray criteriaArray = new JSONArray();
        try {
            for (int i = 0; i < criteriaJSON.length(); i++) {
                JSONObject criteriaDetails = criteriaJSON.getJSONObject(i);
                String columnID = criteriaDetails.get("columnID").toString();
                Long newColumnID = getColumnIDForDetailedView(Long.valueOf(columnID), viewID);
                if (newColumnID != -1) {
                    criteriaDetails.put("columnID", newColumnID);
                    criteriaArray.put(criteriaDetails);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return criteriaArray;
    }

    /**
     * Self-joins CRColumns. crc2 is the given column, and crc1 must have the same column name,
     * table name and display name and be linked to viewID through ViewToCRColumnsRel. The given
     * column can match itself if it belongs to the view. Returns the first match, or -1 when there
     * is none or the query fails.
     */
    public Long getColumnIDForDetailedView(Long columnID, Long viewID) {
        Long newColumnID = -1L;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CRColumns", "crc1"));
            selectQuery.addSelectColumn(Column.getColumn("crc1", "COLUMN_ID"));
            //Join
            Criteria columnNameCriteria = new Criteria(Column.getColumn("crc1", "COLUMN_NAME"), Column.getColumn("crc2", "COLUMN_NAME"), QueryConstants.EQUAL);
            Criteria tableNameCriteria = new Criteria(Column.getColumn("crc1", "TABLE_NAME"), Column.getColumn("crc2", "TABLE_NAME"), QueryConstants.EQUAL);
            Criteria displayNameCriteria = new Criteria(Column.getColumn("crc1", "DISPLAY_NAME"), Column.getColumn("crc2", "DISPLAY_NAME"), QueryConstants.EQUAL);
            Criteria columnIDCriteria = new Criteria(Column.getColumn("crc2", "COLUMN_ID"), columnID, QueryConstants.EQUAL);
            Criteria joinCriteria = columnNameCriteria.and(tableNameCriteria).and(displayNameCriteria).and(columnIDCriteria);
            Join CRCJoin = new Join(new Table("CRColumns", "crc1"), new Table("CRColumns", "crc2"), joinCriteria, Join.INNER_JOIN);

            // This second join limits crc1 to columns registered for the view; the WHERE clause
            // below then fixes the view id.
            Criteria joinCriteria2 = new Criteria(Column.getColumn("crc1", "COLUMN_ID"), Column.getColumn("vccr", "COLUMN_ID"), QueryConstants.EQUAL);
            Join VCCRJoin = new Join(new Table("CRColumns", "crc1"), new Table("ViewToCRColumnsRel", "vccr"), joinCriteria2, Join.INNER_JOIN);

            //Criteria
            Criteria criteria = new Criteria(Column.getColumn("vccr", "VIEW_ID"), viewID, QueryConstants.EQUAL);
            selectQuery.addJoin(CRCJoin);
            selectQuery.addJoin(VCCRJoin);
            selectQuery.setCriteria(criteria);

            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("crc1");
                newColumnID = (Long) row.get("COLUMN_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newColumnID;
    }

    /**
     * Collects the search values of the language-column entries, as checked by isLangColumn, into
     * one comma-joined string. For example, entries [3] and [5,7] give "3,5,7". A value that is
     * not numeric throws inside the loop, and "" is returned.
     */
    public String getLangListStrFromJSON(JSONArray criteriaArray) {
        String langList = "";
        try {
            StringBuilder langListBuilder = new StringBuilder();
            for (int i = 0; i < criteriaArray.length(); i++) {
                JSONObject criteriaDetails = criteriaArray.getJSONObject(i);
                String columnId = criteriaDetails.get("columnID").toString();
                if (isLangColumn(Long.valueOf(columnId))) {
                    List value = DCViewFilterCriteria.dcViewFilterCriteriaMapper(criteriaDetails).getSearchValue();
                    // The lambda appends to the builder declared before the loop, so it must stay
                    // effectively final.
                    value.forEach((valStr) -> {
                        langListBuilder.append(Integer.parseInt((String) valStr)).append(",");
                    });
                }
            }
            // The builder is non-empty only if a value was appended, and then it ends with a comma
            // that is cut off.
            if (!langListBuilder.toString().equals("")) {
                langList = langListBuilder.substring(0, langListBuilder.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return langList;
    }

    /**
     * A column counts as a language column when its alias is LANGUAGEID and its category is either
     * the patch category or the computer category. Each call runs one CRColumns query.
     */
    public boolean isLangColumn(Long columnID) {
        boolean isLangColumn = false;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CRColumns"));
            selectQuery.addSelectColumn(Column.getColumn("CRColumns", "*"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), columnID, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("CRColumns");
                if ("LANGUAGEID".equals((String) row.get("COLUMN_NAME_ALIAS")) && ("desktopcentral.common.patch".equals((String) row.get("COLUMN_CATEGORY")) || "dc.common.COMPUTER".equals((String) row.get("COLUMN_CATEGORY")))) {
                    isLangColumn = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isLangColumn;
    }

    /**
     * Builds a framework Criteria for a status table reached by a LEFT join, with values separated
     * by "$@$". Pattern.quote is needed because "$" has a special meaning in regular expressions.
     * CustomerPatchStatus is compared with 211 and PatchStoreLocation with 221; any other table
     * keeps -1.
     */
    public Criteria getCriteriaForLeftJoin(String dataType, String tableName, String columnName, String comparator, String value, String searchValue2) {
        Criteria criteria = null;
        Integer statusValue = -1;
        try {
            if (tableName.equals("CustomerPatchStatus")) {
                statusValue = 211;
            } else if (tableName.equals("PatchStoreLocation")) {
                statusValue = 221;
            } else if (tableName.equals("AffectedPatchStatus")) {
                // For AffectedPatchStatus each value is handled on its own: "201" gives "= 201",
                // "202" gives "!= 201", and others are ignored. The results are joined with OR, so
                // "201$@$202" matches every non-null status. If no value is recognised, the result
                // is null.
                Criteria crit = null;
                String[] values = value.split(Pattern.quote("$@$"));
                for (String status : values) {
                    if (status.equals(String.valueOf(201))) {
                        Criteria criteria1 = new Criteria(Column.getColumn(tableName, columnName), Integer.valueOf(201), QueryConstants.EQUAL);
                        if (crit != null) {
                            crit = crit.or(criteria1);
                        } else {
                            crit = criteria1;
                        }
                    } else if (status.equals(String.valueOf(202))) {
                        Criteria criteria1 = new Criteria(Column.getColumn(tableName, columnName), Integer.valueOf(201), QueryConstants.NOT_EQUAL);
                        if (crit != null) {
                            crit = crit.or(criteria1);
                        } else {
                            crit = criteria1;
                        }
                    }
                }
                if (crit != null) {
                    return crit;
                }
                return criteria;
            }

            String[] values = value.split(Pattern.quote("$@$"));
            // More than one value returns null, meaning no restriction. A single value decides
            // between the null-or-different test and equality.
            if (values.length != 1) {
                return criteria;
            }

            if (values[0].equalsIgnoreCase("null")) {
                // A "null" value matches rows with no joined row as well as rows with a different
                // status, which is what the LEFT join leaves behind.
                criteria = new Criteria(Column.getColumn(tableName, columnName), null, QueryConstants.EQUAL);
                criteria = criteria.or(Column.getColumn(tableName, columnName), statusValue, QueryConstants.NOT_EQUAL);
            } else {
                criteria = new Criteria(Column.getColumn(tableName, columnName), statusValue, QueryConstants.EQUAL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return criteria;
    }

    /**
     * The string counterpart of getCriteriaForLeftJoin for native SQL. "(1=1)" is the default when
     * there is no restriction. The alias is used only to pick a branch; the generic clauses are
     * built from tableName and columnName.
     */
    public String getCriteriaForLeftJoinForNative(String columnAlias, String tableName, String columnName, String value) {
        String criteria = "(1=1)";
        Integer statusValue = -1;
        try {
            // For the branch-office alias, the table is forced to bods and each value picks a
            // count column: 221 gives success, 223 gives failure, and any other value gives
            // yet-to-download. The tests are joined with OR, so "221$@$223" gives "(
            // (bods.BO_SUCCESS_COUNT>0) OR  (bods.BO_FAILURE_COUNT>0))".
            if (columnAlias.equals("bods.PATCH_ID")) {
                StringBuffer crit = null;
                String[] values = value.split(Pattern.quote("$@$"));
                tableName = "bods";
                for (String status : values) {
                    if (status.equals(String.valueOf(221))) {
                        String successCrit = " (" + tableName + "." + "BO_SUCCESS_COUNT" + ">" + String.valueOf(0) + ")";
                        if (crit != null) {
                            crit = crit.append(" OR ").append(successCrit);
                        } else {
                            crit = new StringBuffer(successCrit);
                        }
                    } else if (status.equals(String.valueOf(223))) {
                        String failureCrit = " (" + tableName + "." + "BO_FAILURE_COUNT" + ">" + String.valueOf(0) + ")";
                        if (crit != null) {
                            crit = crit.append(" OR ").append(failureCrit);
                        } else {
                            crit = new StringBuffer(failureCrit);
                        }
                    } else {
                        String yetToDownloadCrit = " (" + tableName + "." + "BO_YETTODOWNLOAD_COUNT" + ">" + String.valueOf(0) + ")";
                        if (crit != null) {
                            crit = crit.append(" OR ").append(yetToDownloadCrit);
                        } else {
                            crit = new StringBuffer(yetToDownloadCrit);
                        }
                    }
                }
                if (crit != null) {
                    criteria = "(" + crit.toString() + ")";
                }
                return criteria;
            } else if (columnAlias.equals("cps.STATUS_ID")) {
                statusValue = 211;
                // Without the approval setting the status check is inverted
                Long custId = CustomerInfoUtil.getInstance().getCustomerId();
                // The setting is read for the customer from CustomerInfoUtil. When it is enabled,
                // or when several values are given, the generic handling below is used.
                boolean isManualApprovedEnabled = PatchUtil.getInstance().isgeneralPatchSettingsEnabled(custId, "PATCH_APPROVAL");
                if (!isManualApprovedEnabled) {
                    String[] values = value.split(Pattern.quote("$@$"));
                    if (values.length == 1) {
                        if (values[0].equalsIgnoreCase("null")) {
                            // Here "null" gives "=211", and any other single value gives "(is null
                            // OR !=211)", which is the reverse of the generic mapping.
                            criteria = " " + tableName + "." + columnName + "=" + String.valueOf(statusValue);  // NO I18N
                            return criteria;
                        } else {
                            criteria = " " + "(" + tableName + "." + columnName + " " + "is" + " " + "null"; // NO I18N
                            criteria = criteria + " " + "OR" + " " + tableName + "." + columnName + "!=" + String.valueOf(statusValue) + ")"; // NO I18N
                            return criteria;
                        }
                    }
                }
            } else if (columnAlias.equals("psl.STATUS_ID")) {
                // Download status uses 221 in the generic handling below.
                statusValue = 221;
            }

            String[] values = value.split(Pattern.quote("$@$"));
            // With several values the neutral "(1=1)" is returned.
            if (values.length != 1) {
                return criteria;
            }

            // Produces " (t.c is null OR t.c!=status)" for "null" and " t.c=status" otherwise; an
            // unknown alias compares with -1.
            if (values[0].equalsIgnoreCase("null")) {
                criteria = " " + "(" + tableName + "." + columnName + " " + "is" + " " + "null"; // NO I18N

                criteria = criteria + " " + "OR" + " " + tableName + "." + columnName + "!=" + String.valueOf(statusValue) + ")"; // NO I18N
            } else {
                criteria = " " + tableName + "." + columnName + "=" + String.valueOf(statusValue); // NO I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return criteria;
    }

    /**
     * Finds the first selcol 31 entry and returns its languages with 0 added in front. For
     * example, "5,6" gives "(0,5,6)". Returns "" when there is no such entry. getJoinString uses
     * this for the store-location join.
     */
    public String getLanguageIdStringFromJSon(JSONObject jsonObject) {
        String languageIdStr = "";
        try {
            JSONArray catArr = jsonObject.getJSONArray("criteria");
            for (int i = 0; i < catArr.length(); i++) {
                JSONObject childJSONObject = catArr.getJSONObject(i);
                String column = childJSONObject.get("selcol").toString();
                int selectedColumn = Integer.parseInt(column);
                if (selectedColumn == 31) {
                    String value = childJSONObject.get("selValues").toString();
                    languageIdStr = convertAsIntString(value, ",");
                    StringBuffer langStr = new StringBuffer(languageIdStr);
                    // The opening "(" is replaced by "(0,", so language 0 is always the first id
                    // in the list.
                    langStr.replace(langStr.indexOf("("), langStr.indexOf("(") + 1, "(0,");
                    languageIdStr = langStr.toString();
                    break;
                }
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return languageIdStr;
    }

    /**
     * Like changeColumndIDForDetailedView, but columns are matched by display name and category
     * through getColumnIDForSystemComplianceView. Unmatched entries are dropped, and the input
     * entries are changed in place.
     */
    public JSONArray changeColumndIDForSystemComplianceView(Long viewID, JSONArray criteriaJSON) {
        JSONArray criteriaArray = new JSONArray();
        try {
            for (int i = 0; i < criteriaJSON.length(); i++) {
                JSONObject criteriaDetails = criteriaJSON.getJSONObject(i);
                String columnID = criteriaDetails.get("columnID").toString();
                Long newColumnID = getColumnIDForSystemComplianceView(Long.valueOf(columnID), viewID);
                if (newColumnID != -1) {
                    criteriaDetails.put("columnID", newColumnID);
                    criteriaArray.put(criteriaDetails);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return criteriaArray;
    }

    /**
     * Runs two queries. The first reads the given column's display name and category. The second
     * finds a column registered for viewID with the same two values, and its first match is
     * returned. Returns -1 when there is no match or a query fails.
     */
    public Long getColumnIDForSystemComplianceView(Long columnID, Long viewID) {
        Long newColumnID = -1L;
        try {
            SelectQuery displayNameQuery = new SelectQueryImpl(Table.getTable("CRColumns"));
            displayNameQuery.addSelectColumn(Column.getColumn("CRColumns", "COLUMN_ID"));
            displayNameQuery.addSelectColumn(Column.getColumn("CRColumns", "DISPLAY_NAME"));
            displayNameQuery.addSelectColumn(Column.getColumn("CRColumns", "COLUMN_CATEGORY"));
            displayNameQuery.setCriteria(new Criteria(Column.getColumn("CRColumns", "COLUMN_ID"), columnID, QueryConstants.EQUAL));

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("CRColumns"));
            // This join limits the columns to those registered for a view; the criteria below
            // picks the view.
            selectQuery.addJoin(new Join("CRColumns", "ViewToCRColumnsRel", new String[]{"COLUMN_ID"}, new String[]{"COLUMN_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ViewToCRColumnsRel", "VIEW_ID"), viewID, QueryConstants.EQUAL);

            DataObject dataObject = DataAccess.get(displayNameQuery);
            String displayName = (String) dataObject.getFirstValue("CRColumns", "DISPLAY_NAME");
            String categoryOrder = (String) dataObject.getFirstValue("CRColumns", "COLUMN_CATEGORY");

            criteria = criteria.and(new Criteria(Column.getColumn("CRColumns", "DISPLAY_NAME"), displayName, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("CRColumns", "COLUMN_CATEGORY"), categoryOrder, QueryConstants.EQUAL));

            selectQuery.addSelectColumn(Column.getColumn("CRColumns", "COLUMN_ID"));
            selectQuery.setCriteria(criteria);

            dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("CRColumns");
                newColumnID = (Long) row.get("COLUMN_ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newColumnID;
    }

    /**
     * Parses the criteria JSON text and keeps the entries whose column category equals
     * criteriaCategory, ignoring case. Returns {"criteria": [...]}, or null when the input is null
     * or no entry matches. Malformed JSON, or a column id with no CRColumns row (getString finds
     * no "category" key), throws to the caller.
     */
    public JSONObject getPatchOrSystemCriteria(String criteriaJSONString, String criteriaCategory) throws Exception {
        if (criteriaJSONString != null) {
            JSONObject criteriaJSON = new JSONObject(criteriaJSONString);
            JSONArray criteriaArray = criteriaJSON.getJSONArray("criteria");
            JSONArray newCriteriaArray = new JSONArray();
            JSONObject newCriteriaJson = new JSONObject();
            for (int i = 0; i < criteriaArray.length(); i++) {
                JSONObject json = criteriaArray.getJSONObject(i);
                DCViewFilterCriteria dc = DCViewFilterCriteria.dcViewFilterCriteriaMapper(json);
                String columnID = String.valueOf(dc.getColumnID());
                // Each entry costs one CRColumns lookup through getColumnDetails.
                JSONObject columnDetails = PatchFilterUtil.getInstance().getColumnDetails(columnID);
                String category = columnDetails.getString("category");
                if (category.equalsIgnoreCase(criteriaCategory)) {
                    newCriteriaArray.put(json);
                }
            }
            if (newCriteriaArray.length() == 0) {
                return null;
            } else {
                newCriteriaJson.put("criteria", newCriteriaArray);
                return newCriteriaJson;
            }
        }
        return null;
    }
}
