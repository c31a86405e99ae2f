package com.me.dc.msp.core.billing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date arithmetic of the MSP billing, in the customer's time zone: a billing cycle is a number of
 * months (1, 3, 6 or 12), a bill period runs from the start of its first day to the end of its
 * last day, and a bill is due a number of days after its period ends.
 */
public class BillingDateTimeUtils {

    /** The date format of the bill and due dates on an invoice. */
    private static final String INVOICE_DATE_FORMAT = "MMM dd, yyyy";

    /** The first or last millisecond of the day that lies n days after the given time. */
    public Long getMillisAfterNdays(long millis, int days, DayBoundary boundary, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(millis);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return toBoundary(calendar, boundary);
    }

    /** The time, formatted with the pattern, in the time zone. */
    public String getDateFromMillisecond(long millis, String pattern, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }

    /** The start of the day, given as MM/dd/yyyy, in the time zone. */
    public long getTimeFromDays(String date, TimeZone timeZone) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        format.setTimeZone(timeZone);
        return format.parse(date).getTime();
    }

    /** The end of the last day of the bill period that starts at startDate and lasts billingCycle months. */
    public Long getExpectedEndDateMillis(Long customerId, Long startDate, int billingCycle, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(startDate);
        calendar.add(Calendar.MONTH, billingCycle);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return toBoundary(calendar, DayBoundary.END);
    }

    /**
     * The bill date and the due date of a bill, formatted for the invoice: the bill date is the date
     * the bill was made, else the end of its period; it is due dueDays after its period ends. A
     * period without an end ends after one billing cycle from its start.
     */
    public String[] getBillAndDueDate(Long customerId, Long startDate, Long endDate, Long billDate, int billingCycle, int dueDays, TimeZone timeZone) {
        Long periodEnd = endDate != null ? endDate : getExpectedEndDateMillis(customerId, startDate, billingCycle, timeZone);
        Long billedOn = billDate != null ? billDate : periodEnd;
        Long dueOn = getMillisAfterNdays(periodEnd, dueDays, DayBoundary.END, timeZone);
        return new String[]{getDateFromMillisecond(billedOn, INVOICE_DATE_FORMAT, timeZone), getDateFromMillisecond(dueOn, INVOICE_DATE_FORMAT, timeZone)};
    }

    /** True when both times fall on the same calendar day of the server's time zone. */
    public static boolean isSameDay(Date first, Date second) {
        Calendar one = Calendar.getInstance();
        one.setTime(first);
        Calendar two = Calendar.getInstance();
        two.setTime(second);
        return one.get(Calendar.YEAR) == two.get(Calendar.YEAR) && one.get(Calendar.DAY_OF_YEAR) == two.get(Calendar.DAY_OF_YEAR);
    }

    private static Long toBoundary(Calendar calendar, DayBoundary boundary) {
        boolean start = boundary == DayBoundary.START;
        calendar.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
        calendar.set(Calendar.MINUTE, start ? 0 : 59);
        calendar.set(Calendar.SECOND, start ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, start ? 0 : 999);
        return calendar.getTimeInMillis();
    }
}
