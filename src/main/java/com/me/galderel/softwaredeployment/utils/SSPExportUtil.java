/*
 * Renders a chart to a PNG file through the PhantomJS custom export library and returns the file
 * path. The static block starts the export service once, when the class loads. Failures there are
 * only logged, so the class still loads and later exports may fail. exportChartAsImage builds a
 * JavaScript drawChart call from the chart data and swaps quoted placeholder names for raw
 * function text. It then points the export at the module's index.html with the D3, Zc and theme
 * scripts and runs it, reporting any failure as a PhantomException.
 */
package com.me.galderel.softwaredeployment.utils;

import com.me.galderel.server.reports.phantomjs.PhantomException;
import com.me.galderel.server.reports.phantomjs.PhantomUtils;
import com.me.ems.report.ReportException;
import com.phantomjs.export.api.CustomExport;
import com.phantomjs.export.api.CustomExportUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SSPExportUtil 
{
    private static Logger logger = Logger.getLogger("SSPUsageReportLogger");
	private SSPExportUtil() {
	}

	 static {
		 try {
			 logger.log(Level.INFO, "Starting SSPExportUtil once");
			 CustomExportUtil.startCustomExport(PhantomUtils.getChartProperties(), PhantomUtils.getCustomChartPropertyLocation());
		}
		catch (IOException e) 
		{
			logger.log(Level.SEVERE, "Error starting SSPExportUtil", e);
		}
		catch(ReportException e) 
		{
			logger.log(Level.SEVERE, "Error starting SSPExportUtil", e);
		}
	}

	
	public static String exportChartAsImage(String chartName, String moduleName, HashMap chartData, HashMap jsFunction) throws PhantomException
	{
		String chartOutPath=null;
		try 
		{
			long currentTime = System.currentTimeMillis();
			CustomExport ce = new CustomExport();
			
			// The millisecond time keeps repeated exports of one chart apart; chart "bar" at time
			// 42 gives "bar42.png" in the output folder.
			chartOutPath = PhantomUtils.getChartOutLocation()+chartName+currentTime+".png";
			
			double canvasWidth = 900, canvasHeight = 500; 
			boolean plotOnly = false;
			String type = "#container";
			
			// Doubles print with a decimal, so this ends in "drawChart(data, 900.0, 500.0,
			// false)", with chartData's toString text as the data.
			String function = " var data =" + chartData + "; drawChart(data, "+canvasWidth+", "+canvasHeight+", "+ plotOnly+")";
			
			if(jsFunction != null) 
			{
				Iterator functionItr = jsFunction.keySet().iterator();
				
				while(functionItr.hasNext()) 
				{
					Object functionName = functionItr.next();
					String functionValue = jsFunction.get(functionName).toString();
					
					// Only the name wrapped in double quotes is replaced, turning a quoted
					// placeholder into raw JS. The name and the value are both taken as literal
					// text.
					function = function.replace( "\"" + functionName + "\"", functionValue);
				}
			}
			
			//setting custom export parameters
			ce.addFileName(chartOutPath);
			ce.addViewPortWidth((int)canvasWidth);
			ce.addQuality(95);
			ce.addSelector(type);
			ce.addModule(moduleName, "index.html");
			String chartThemeLoc = PhantomUtils.getJsLoc() + "zcustom-export"+File.separator+"script"+File.separator+"modules"+File.separator+moduleName+File.separator+"chart-theme.js";
			String[] jsFiles = {PhantomUtils.getD3Loc(), PhantomUtils.getZcLoc(), chartThemeLoc};
			ce.addJSExecution(jsFiles, function);
			// Tells the export to wait for window.canvasLoaded on the page before it captures.
			ce.addWaitFor("window.canvasLoaded");
			
			logger.log(Level.FINE,"----------------------------------Accessing phantomJS export util---------------------------------------");
			File generatedChart = (File) CustomExportUtil.exportFromPhantomjs(ce);
			logger.log(Level.FINE,"----------------------------------Chart Rendering Successful---------------------------------------");
		} 
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception in Chart Export. Message :: " + e.getMessage(), e);
			throw new PhantomException("Exception in Chart Export. Message :: " + e.getMessage(), e);
		}
		// Reached only when nothing was thrown, so the returned path is never null.
		return chartOutPath;
	}
}
