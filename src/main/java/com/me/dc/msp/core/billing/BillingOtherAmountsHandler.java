package com.me.dc.msp.core.billing;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.dc.msp.api.v1.service.BillingServiceConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The charges and discounts a bill carries beside its device charges (table BillingOtherAmounts,
 * one row an amount of a CustomerBillingDetails bill). A cost below zero is a discount. Amounts are
 * given and handed back as maps of amountID, amountDesc and cost.
 */
public class BillingOtherAmountsHandler {

    private static final String TABLE = "BillingOtherAmounts";

    /** Adds the amount (amountDesc, cost) to the bill; the map returned holds its amountID. */
    public Map addOtherAmounts(Long billingID, Map otherAmountMap) throws DataAccessException {
        Row row = new Row(TABLE);
        row.set("CUSTOMER_BILLING_ID", billingID);
        row.set("AMOUNT_DESC", String.valueOf(otherAmountMap.get(BillingServiceConstants.AMOUNT_DESCRIPTION)));
        row.set("COST", new BigDecimal(otherAmountMap.get(BillingServiceConstants.COST).toString()));
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        dataObject = SyMUtil.getPersistence().add(dataObject);
        Map result = new HashMap();
        result.put(BillingServiceConstants.AMOUNT_ID, dataObject.getFirstRow(TABLE).get("BILL_OTHER_AMOUNT_ID"));
        return result;
    }

    /** The cost of the amount; null when there is no such amount. */
    public static BigDecimal getOtherAmounts(Long billOtherAmountId) throws DataAccessException {
        Row row = getAmountRow(billOtherAmountId);
        return row == null ? null : new BigDecimal(row.get("COST").toString());
    }

    private static Row getAmountRow(Long billOtherAmountId) throws DataAccessException {
        DataObject dataObject = SyMUtil.getPersistence().get(TABLE, new Criteria(Column.getColumn(TABLE, "BILL_OTHER_AMOUNT_ID"), billOtherAmountId, 0));
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(TABLE);
    }

    /**
     * Changes the description and cost of an amount of the bill to those in the map (either may be
     * left out); FAILURE when the bill has no such amount.
     */
    public Integer updateOtherAmount(Long billingID, Long billOtherAmountId, Map otherAmountMap) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "BILL_OTHER_AMOUNT_ID"), billOtherAmountId, 0)
                .and(new Criteria(Column.getColumn(TABLE, "CUSTOMER_BILLING_ID"), billingID, 0));
        DataObject dataObject = SyMUtil.getPersistence().get(TABLE, criteria);
        if (dataObject.isEmpty()) {
            return BillingServiceConstants.FAILURE;
        }
        Row row = dataObject.getFirstRow(TABLE);
        if (otherAmountMap.get(BillingServiceConstants.AMOUNT_DESCRIPTION) != null) {
            row.set("AMOUNT_DESC", otherAmountMap.get(BillingServiceConstants.AMOUNT_DESCRIPTION).toString());
        }
        if (otherAmountMap.get(BillingServiceConstants.COST) != null) {
            row.set("COST", new BigDecimal(otherAmountMap.get(BillingServiceConstants.COST).toString()));
        }
        dataObject.updateRow(row);
        SyMUtil.getPersistence().update(dataObject);
        return BillingServiceConstants.SUCCESS;
    }

    /** Removes the amount; FAILURE when there is no such amount. */
    public Integer deleteOtherAmount(Long billOtherAmountId) throws DataAccessException {
        Row row = getAmountRow(billOtherAmountId);
        if (row == null) {
            return BillingServiceConstants.FAILURE;
        }
        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn(TABLE, "BILL_OTHER_AMOUNT_ID"), billOtherAmountId, 0));
        return BillingServiceConstants.SUCCESS;
    }

    /** The amounts of the bill in the order they were added, each a map of amountID, amountDesc and cost. */
    public List getOtherAmountsforBillId(Long billingID) throws DataAccessException {
        List amounts = new ArrayList();
        Iterator rows = getAmountsDO(billingID).getRows(TABLE);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Map amount = new HashMap();
            amount.put(BillingServiceConstants.AMOUNT_ID, row.get("BILL_OTHER_AMOUNT_ID"));
            amount.put(BillingServiceConstants.AMOUNT_DESCRIPTION, row.get("AMOUNT_DESC"));
            amount.put(BillingServiceConstants.COST, new BigDecimal(row.get("COST").toString()));
            amounts.add(amount);
        }
        return amounts;
    }

    public int getOtherAmountsCount(Long billingID) throws DataAccessException {
        return Math.max(0, getAmountsDO(billingID).size(TABLE));
    }

    /** The sum of the bill's amounts, discounts subtracting; zero when it has none. */
    public BigDecimal getOtherAmountsTotalforBillId(Long billingID) throws DataAccessException {
        BigDecimal total = BigDecimal.ZERO;
        Iterator rows = getAmountsDO(billingID).getRows(TABLE);
        while (rows.hasNext()) {
            total = total.add(new BigDecimal(((Row) rows.next()).get("COST").toString()));
        }
        return total;
    }

    private DataObject getAmountsDO(Long billingID) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(TABLE));
        query.addSelectColumn(Column.getColumn(TABLE, "*"));
        query.setCriteria(new Criteria(Column.getColumn(TABLE, "CUSTOMER_BILLING_ID"), billingID, 0));
        query.addSortColumn(new SortColumn(Column.getColumn(TABLE, "BILL_OTHER_AMOUNT_ID"), true));
        return SyMUtil.getPersistence().get(query);
    }
}
