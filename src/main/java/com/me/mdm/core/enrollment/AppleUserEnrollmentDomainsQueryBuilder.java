/*
 * Builds a select query over enrollment templates, left-joined to their Apple user enrollment
 * domains, filtered by whatever conditions the caller chains on. Each add method folds one column
 * condition into a single shared criteria with AND and returns the builder for chaining. Calling
 * build then wraps that criteria into the query, so all conditions must be added before build.
 */
package com.me.mdm.core.enrollment;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.server.mdm.enroll.MDMEnrollmentConstants;

public class AppleUserEnrollmentDomainsQueryBuilder {

    /**
     * Accumulated filter: null until the first add call, then extended with AND by each later
     * call.
     */
    private Criteria criteria;

    public AppleUserEnrollmentDomainsQueryBuilder addTemplateActiveCriteria() {
        // Passes the fixed operator 0 rather than a caller-supplied one.
        this.addCriteria("EnrollmentTemplate", "STATUS", MDMEnrollmentConstants.EnrollmentTemplateConstants.ACTIVE, 0);
        return this;
    }

    public AppleUserEnrollmentDomainsQueryBuilder addTemplateTokenCriteria(String templateToken, int operator) {
        this.addCriteria("EnrollmentTemplate", "TEMPLATE_TOKEN", templateToken, operator);
        return this;
    }

    public AppleUserEnrollmentDomainsQueryBuilder addCustomerIdCriteria(long customerId, int operator) {
        this.addCriteria("EnrollmentTemplate", "CUSTOMER_ID", customerId, operator);
        return this;
    }

    public AppleUserEnrollmentDomainsQueryBuilder addTemplateTypeCriteria(long templatType, int operator) {
        this.addCriteria("EnrollmentTemplate", "TEMPLATE_TYPE", templatType, operator);
        return this;
    }

    public AppleUserEnrollmentDomainsQueryBuilder addTemplateIdCriteria(long templateId, int operator) {
        this.addCriteria("EnrollmentTemplate", "TEMPLATE_ID", templateId, operator);
        return this;
    }

    public AppleUserEnrollmentDomainsQueryBuilder addDomainCriteria(String domain, int operator) {
        this.addCriteria("AppleUserEnrollmentTemplateDomains", "DOMAIN", domain, operator);
        return this;
    }

    /**
     * The whole array becomes one criteria value, so the operator given must be one that accepts
     * several values.
     */
    public AppleUserEnrollmentDomainsQueryBuilder addDomainCriteria(Object[] domains, int operator) {
        this.addCriteria("AppleUserEnrollmentTemplateDomains", "DOMAIN", domains, operator);
        return this;
    }

    private void addCriteria(String tableName, String tableColumn, Object tableValue, int operator) {
        // The first condition starts the criteria and later ones are ANDed on, so every added
        // condition must hold.
        this.criteria = this.criteria != null
                ? this.criteria.and(new Criteria(Column.getColumn(tableName, tableColumn), tableValue, operator))
                : new Criteria(Column.getColumn(tableName, tableColumn), tableValue, operator);
    }

    public SelectQuery build() {
        SelectQuery selectQuery = new SelectQueryImpl(new Table("EnrollmentTemplate"));
        // A left join keeps templates that have no domain rows, unless a domain condition filters
        // them out.
        selectQuery.addJoin(new Join("EnrollmentTemplate", "AppleUserEnrollmentTemplateDomains", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));
        // Selects every column from both joined tables.
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }
}
