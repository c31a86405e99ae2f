/*
 * Formats cells of power-on/off report tables by letting the default transformer render each cell
 * first and then overwriting its "VALUE" attribute according to the column alias. Duration columns
 * hold milliseconds and are shown as hours plus minutes. Time columns are offsets added to the
 * row's date (or detail_date) and formatted through Utils.getTime. Date columns add the row's
 * boot_time before formatting. When the request carries isExport=true, some branches leave the
 * default rendering in place, and any exception is printed so the cell keeps whatever was set
 * before the failure.
 */
package com.adventnet.sym.webclient.reports.action;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.Utils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class PowerTimeTransformer extends DefaultTransformer
{
	private Logger logger = Logger.getLogger(PowerTimeTransformer.class.getName());
	public void renderCell(TransformerContext tableContext)
	{
		this.logger.log(Level.FINE, "Entering PowerTimeTransformer...");
		try
		{
			super.renderCell(tableContext);
			HashMap columnProperties = tableContext.getRenderedAttributes();
			ViewContext viewContext = tableContext.getViewContext();
			HttpServletRequest request = viewContext.getRequest();
			String isExport = request.getParameter("isExport");
			Object data = tableContext.getPropertyValue();
			String columnalais = tableContext.getPropertyName();
			this.logger.log(Level.FINE, "Columnalais : " + columnalais);
			// Rounds milliseconds to the nearest minute, where only a remainder strictly above
			// 30000 rounds up, and pads both parts to two digits. Example: 5430000 ms gives 90
			// minutes with remainder 30000, which is not rounded up, so the result is 1 h 30 min,
			// shown as "01" + hours label + "  " + "30" + minutes label.
			if ((columnalais.equals("booted_duration")) || (columnalais.equals("shutdown_dutation")) || (columnalais.equals("up_duration")))
			{
				Object objectTime = data;
				String stringTime = objectTime.toString();
				Float time = Float.parseFloat(stringTime);
				long timeMins = (long) (time / 60000.0F);
				if (time % 60000.0F > 30000.0F)
				{
					timeMins += 1L;
				}
				long timeHrs = timeMins / 60L;
				long remainingMins = timeMins - (timeHrs * 60L);
				String hrString = timeHrs + I18N.getMsg("dc.common.HOURS", new Object[0]);
				if (timeHrs < 10L)
				{
					hrString = "0" + timeHrs + I18N.getMsg("dc.common.HOURS", new Object[0]);
				}
				String minString = remainingMins + I18N.getMsg("dc.common.MINUTES", new Object[0]);
				if (remainingMins < 10L)
				{
					minString = "0" + remainingMins + I18N.getMsg("dc.common.MINUTES", new Object[0]);
				}
				String timeDisplay = hrString + "  " + minString;
				columnProperties.put("VALUE", timeDisplay);
			}
			else if ((columnalais.equals("Comp_booted_duration")) || (columnalais.equals("Comp_shutdown_dutation")))
			{
				// Uses the same rounding, but truncates the float to a long first and does integer
				// arithmetic, and applies no zero padding, so 3 h 5 min shows as "3" + hours label
				// + "  " + "5" + minutes label.
				Object objectTime = data;
				String stringTime = objectTime.toString();
				Float floatVal = new Float(stringTime);
				long time = floatVal.longValue();
				long timeMins = time / 60000L;
				if (time % 60000L > 30000L)
				{
					timeMins += 1L;
				}
				long timeHrs = timeMins / 60L;
				long remainingMins = timeMins - (timeHrs * 60L);
				String hrString = timeHrs + I18N.getMsg("dc.common.HOURS", new Object[0]);
				String minString = remainingMins + I18N.getMsg("dc.common.MINUTES", new Object[0]);
				String timeDisplay = hrString + "  " + minString;
				columnProperties.put("VALUE", timeDisplay);
			}
			if (columnalais.equals("lastContact"))
			{
				Object objectTime = data;
				String stringTime = objectTime.toString();
				// The value "-1" marks a row with no contact and is shown as "NA" without any date
				// arithmetic.
				if (stringTime.equals("-1"))
				{
					columnProperties.put("VALUE", "NA");
					return;
				}
				Long DETAIL_DATE = (Long) tableContext.getAssociatedPropertyValue("detail_date");
				Long DATE = (Long) tableContext.getAssociatedPropertyValue("date");
				long time = Long.parseLong(stringTime);
				// The offset is added to date when that column is present, otherwise to
				// detail_date; if both are null, the NullPointerException is caught below and the
				// default rendering stays.
				if (DATE != null)
				{
					time += DATE.longValue();
				}
				else
				{
					time += DETAIL_DATE.longValue();
				}
				columnProperties.put("VALUE", Utils.getTime(Long.valueOf(time)));
			}
			if ((columnalais.equals("boot_time")) || (columnalais.equals("shutdown_time")))
			{
				Integer EVENT_TYPE = (Integer) tableContext.getAssociatedPropertyValue("EVENT_TYPE");
				Integer EVENT_STATUS = (Integer) tableContext.getAssociatedPropertyValue("EVENT_STATUS");
				Long DETAIL_DATE = (Long) tableContext.getAssociatedPropertyValue("detail_date");
				Long DATE = (Long) tableContext.getAssociatedPropertyValue("date");
				// PAYLOAD is set before the early return below, so the event type and status reach
				// the cell in every case, including the one where VALUE is not overwritten.
				JSONObject payload = new JSONObject();
				payload.put("eventType", EVENT_TYPE);
				payload.put("eventStatus", EVENT_STATUS);
				columnProperties.put("PAYLOAD", payload);
				Object objectTime = data;
				String stringTime = objectTime.toString();
				long time = Long.parseLong(stringTime);
				// 86399999 is 24*3600*1000-1, the last millisecond of a day. For shutdown_time
				// with status 5 and any other offset, only an export gets the "system running"
				// message; the on-screen cell keeps its default value.
				if ((columnalais.equals("shutdown_time")) && (EVENT_STATUS.equals(new Integer(5))) && (time != 86399999L))
				{
					if ((isExport != null) && (isExport.equals("true")))
					{
						columnProperties.put("VALUE", I18N.getMsg("dc.rep.PowerTimeTransformer.system_running", new Object[0]));
					}
					return;
				}
				if (DATE != null)
				{
					time += DATE.longValue();
				}
				else
				{
					time += DETAIL_DATE.longValue();
				}
				columnProperties.put("VALUE", Utils.getTime(Long.valueOf(time)));
			}
			if (columnalais.equals("name"))
			{
				// Exports keep the default rendering; otherwise the raw value's toString replaces
				// it.
				if ((isExport != null) && (isExport.equals("true"))) {
					return;
				}
				Object object = data;
				String name = object.toString();
				columnProperties.put("VALUE", name);
			}
			if (columnalais.equals("date"))
			{
				Object object = data;
				// With an associated boot_time the displayed date is date plus boot_time; without
				// one it is the date value alone. Both values must be Long, or the cast fails and
				// is caught below.
				Long lobj = (Long) tableContext.getAssociatedPropertyValue("boot_time");
				if (lobj != null)
				{
					long data1 = lobj.longValue();
					long data2 = ((Long) data).longValue();
					data1 += data2;
					lobj = Long.valueOf(data1);
				}
				else
				{
					lobj = (Long) data;
				}
				columnProperties.put("VALUE", Utils.getDate(lobj.longValue(), viewContext));
				if ((isExport != null) && (isExport.equals("true")))
				{
					return;
				}
				// Outside an export, the formatted date object is replaced by its String form.
				String dateValeStr = columnProperties.get("VALUE").toString();
				columnProperties.put("VALUE", dateValeStr);
			}
			if ("detail_date".equals(columnalais))
			{
				// This branch needs a non-null boot_time. A negative sum is shown as "--" instead
				// of a formatted date.
				Long lobj = (Long) tableContext.getAssociatedPropertyValue("boot_time");
				long data1 = lobj.longValue();
				long data2 = ((Long) data).longValue();
				data1 += data2;
				lobj = Long.valueOf(data1);
				if (lobj.longValue() >= 0L)
				{
					columnProperties.put("VALUE", Utils.getDate(lobj.longValue(), viewContext));
				}
				else
				{
					columnProperties.put("VALUE", "--");
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(e);
			e.printStackTrace();
		}
	}

	/**
	 * Escapes every single quote as &apos;. A null input yields "" because the exception is
	 * swallowed.
	 */
	private String removeSingeCote(String string)
	{
		String replacedString = "";
		try
		{
			replacedString = string.replaceAll("\\'", "&apos;");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return replacedString;
	}
}
