/*
 * Converts period labels such as "This Week" or "Last 3 Month" into millisecond ranges.
 * lastSelectedValue picks a summary method by label. Each summary method starts from a Calendar
 * set to the current moment, works out a start day and an end day, and formats both as yyyy-MM-dd.
 * It then passes them to customDate, which returns them as a "from,to" string of milliseconds.
 * Each method catches any exception, logs it and returns null. The class keeps no state apart from
 * the static logger.
 */
package com.me.devicemanagement.framework.server.dcViewFilter;

import com.me.devicemanagement.framework.server.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DurationFilter {

    private static Logger logger = Logger.getLogger(DurationFilter.class.getName());

    /**
     * Compares opt exactly, case-sensitively, with ten labels and returns null for any other
     * label. A null opt throws NullPointerException at the first equals.
     */
    public String lastSelectedValue(String opt) {
        logger.log(Level.INFO, "In lastSelectedValue the value is ---->>> {0}", opt);
        String selectedValue = opt;
         String returnText = null;
        if (selectedValue.equals("This Week")) {
            returnText = thisWeekSummary();
        } else if (selectedValue.equals("This Month")) {
            returnText = thisMonthSummary();

        } else if (selectedValue.equals("Last Week")) {
            returnText = lastWeekSummary();

        } else if (selectedValue.equals("Last Month")) {
            // Each "Last N Month" label passes N as the number of whole months to cover before the
            // current month.
            returnText = lastMonthSummary(1);

        } else if (selectedValue.equals("Last 2 Month")) {
            returnText = lastMonthSummary(2);
        } else if (selectedValue.equals("Last 3 Month")) {
            returnText = lastMonthSummary(3);
        } else if (selectedValue.equals("Last 6 Month")) {
            returnText = lastMonthSummary(6);
        } else if (selectedValue.equals("Last 9 Month")) {
            returnText = lastMonthSummary(9);
        } else if (selectedValue.equals("This Year")) {
            returnText = thisYearSummary();
        } else if (selectedValue.equals("Last Year")) {
            returnText = lastYearSummary();
        }
        return returnText;
    }
    
    /**
     * Covers the 1st of the current month through today.
     */
    public String thisMonthSummary()
        {
        try
        {
           
             SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
             Calendar cal=Calendar.getInstance();
             cal.add(Calendar.MONTH, 0);
             String to=sdf.format(cal.getTime());
            
             int todayDate=cal.get(Calendar.DAY_OF_MONTH);
             // For example, on day 17 of a month, 16 days are subtracted, which lands on day 1.
             cal.add(Calendar.DAY_OF_MONTH,  -(todayDate-1));
             String from=sdf.format(cal.getTime());
             
         
              logger.log(Level.INFO, "In thisMonthSummary StartDate and EndDate of the month----> {0} , {1}", new Object[]{from, to});
            return customDate(from, to);
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.WARNING, " Exception {0}", ex);
        }
        return null;
    }
    

    /**
     * Covers January 1 of the current year through today.
     */
    public String thisYearSummary()
    {
        try
        {
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal=Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            
            cal.add(Calendar.YEAR, 0);
            String toDate=sdf.format(cal.getTime());
            
            // Month 0 is January. toDate must be formatted before this line, because set
            // overwrites the calendar's current date.
            cal.set(year,0,cal.getActualMinimum((Calendar.DAY_OF_MONTH)));
            String startDate=sdf.format(cal.getTime());
            
            logger.log(Level.INFO, "In thisYearSummary StartDate and EndDate of the month----> {0} , {1}", new Object[]{startDate, toDate});
            return customDate(startDate, toDate);
            
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.WARNING, " Exception {0}", ex);
        }
        return null;
    }
	
    /**
     * Covers the whole previous calendar year, from January 1 to December 31.
     */
    public String lastYearSummary()
    {
         try
        {
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal=Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            year--;
              
            cal.set(year,0,cal.getActualMinimum((Calendar.DAY_OF_MONTH)));
            String startDate=sdf.format(cal.getTime());
              
            // getActualMaximum is evaluated before this set, while the calendar still holds
            // January, so it returns 31, which is also the length of December.
            cal.set(year,11,cal.getActualMaximum((Calendar.DAY_OF_MONTH)));
            String toDate=sdf.format(cal.getTime());
            
            logger.log(Level.INFO, "In lastYearSummary StartDate and EndDate of the month----> {0} , {1}", new Object[]{startDate, toDate});
            return customDate(startDate, toDate);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.WARNING, " Exception {0}", ex);
        }
        return null;
    }
            
    /**
     * Covers lastMonth whole months, ending with the month before the current one. Months are
     * 0-based, and the lenient Calendar rolls negative months back into the previous year.
     */
    public String lastMonthSummary(int lastMonth)
        {
        
        try
        {
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal=Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            
                

             int month = cal.get(Calendar.MONTH);

             // For example, in March (2) with lastMonth 3, fromMonth is -1, which set resolves to
             // December 1 of the previous year.
             int fromMonth= month-lastMonth ;
             cal.set(year,fromMonth,cal.getActualMinimum((Calendar.DAY_OF_MONTH)));
             String startDate=sdf.format(cal.getTime());
           
            // toMonth is the previous month. Its last day is chosen by hand: 31 for the listed
            // 0-based months, 28 or 29 for February, and 30 for the rest.
            int toMonth=month-1;
            // toMonth -1 is December of the previous year
            if(toMonth==-1 || toMonth==0 || toMonth==2 || toMonth==4 || toMonth==6 || toMonth==7 || toMonth==9 || toMonth==11)
            {
            cal.set(year,toMonth,31);
            }
            else if(toMonth==1)
                {
                       // February gets 29 days whenever the year is divisible by 4.
                       if(year%4==0)
                       {
                       cal.set(year,toMonth,29);
                       }
                        else
                        {
                       cal.set(year,toMonth,28);
                       }
                 }
            else
            {
             cal.set(year,toMonth,30);
            }
           String endDate=sdf.format(cal.getTime());
           
           
            
            logger.log(Level.INFO, "In lastMonthSummary StartDate and EndDate of the month----> {0} , {1}", new Object[]{startDate, endDate});
            return customDate(startDate, endDate);
            
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.WARNING, " Exception {0}", ex);
        }
        return null;
    }
    
    /**
     * Covers this week's Sunday through today. DAY_OF_WEEK counts Sunday as 1 and Saturday as 7.
     */
    public String thisWeekSummary()
    {
        try
        {
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal=Calendar.getInstance();
            String to=sdf.format(cal.getTime());
            int today=cal.get(Calendar.DAY_OF_WEEK);
            // For example, Wednesday (4) steps back 3 days to Sunday, and on a Sunday the date
            // does not move.
            cal.add(Calendar.DAY_OF_MONTH, -(today-1));
            String from=sdf.format(cal.getTime());
            
            logger.log(Level.INFO, "In thisWeekSummary StartDate and EndDate of the month----> {0} , {1}", new Object[]{from, to});
            return customDate(from, to);
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.WARNING, " Exception {0}", ex);
        }
    return null;
    }
    
    /**
     * Covers the previous Sunday-to-Saturday week.
     */
    public String lastWeekSummary()
    {
         try
        {
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal=Calendar.getInstance();
            int today=cal.get(Calendar.DAY_OF_WEEK);
            // Stepping back by the whole day-of-week value lands on the Saturday before the
            // current week; for example, Wednesday (4) minus 4 days. The next step back of 6 days
            // reaches that week's Sunday.
            cal.add(Calendar.DAY_OF_MONTH, -(today));
            String to=sdf.format(cal.getTime());
            cal.add(Calendar.DAY_OF_MONTH, -6);
            String from=sdf.format(cal.getTime());
            
            logger.log(Level.INFO, "In lastWeekSummary StartDate and EndDate of the month----> {0} , {1}", new Object[]{from, to});
            return customDate(from, to);
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.WARNING, " Exception {0}", ex);
        }
    return null;
    }
    
    
    
    
      /**
       * Returns the range for one whole month of a given year. monthy uses Calendar's 0-based
       * month numbering.
       */
      public String monthyear(int yearr, int monthy)
    {
        try
        {
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal=Calendar.getInstance();
            cal.set(Calendar.YEAR, yearr);
            cal.set(Calendar.MONTH, monthy);
            // Calendar fields are only resolved at getTime, so today's day of the month cannot
            // spill into the next month when the target month is shorter.
            cal.set(Calendar.DATE, 1);
            String firtDayOfMonth=sdf.format(cal.getTime());
            
            int lastDateOfMonth=cal.getActualMaximum(Calendar.DATE);
            // Adding the month length minus one to day 1 reaches the last day; for example, a
            // 30-day month adds 29 days.
            cal.add(Calendar.DAY_OF_MONTH, lastDateOfMonth-1);
            String lastDate=sdf.format(cal.getTime());
            
            logger.log(Level.INFO, "In monthyear StartDate and EndDate of the month----> {0} , {1}", new Object[]{firtDayOfMonth, sdf.format(cal.getTime())});
            return customDate(firtDayOfMonth, lastDate);
            
        } 
        catch (Exception ex)
        {
            ex.printStackTrace();
            logger.log(Level.WARNING, " Exception {0}", ex);
        }
        return null;
    }
    
    /**
     * Turns two yyyy-MM-dd strings into millisecond values with Utils.getTime and joins them as
     * "from,to". Any failure is logged and returns null, and every summary method passes that null
     * on to its caller.
     */
    public String customDate(String from, String to)
    {
        try
        {
        Long fromDateLong = Utils.getTime(from);
        // The addition unboxes the Long, so a null from getTime would throw here and be caught
        // below.
        Long toDateLong=Utils.getTime(to)+86400000 - 2000;
                /*24x60x60x1000 - 2000: 1 day, removing 2 seconds from the next day */
        return fromDateLong+","+toDateLong;
       } 
        catch (Exception ex)
            {
            ex.printStackTrace();
            logger.log(Level.WARNING, " Exception {0}", ex);
            }
      return null;
    }
    
}
