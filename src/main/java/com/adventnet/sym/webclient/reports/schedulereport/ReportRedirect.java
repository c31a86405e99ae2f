/*
 * Serves a published scheduled report file as a download over HTTP. GET and POST both run doGet,
 * which accepts only alphanumeric report IDs and asks validateReportUser whether the current user
 * may read that report. It then resolves the stored path, falling back to a path under the server
 * home, and streams the file with a content type picked from its extension. Rejected users and
 * absent files are forwarded to JSP pages with a message attribute, while other failures become a
 * 500 if nothing has been committed. The server_home field is set once in init, or lazily on the
 * first request when init fails.
 */
package com.adventnet.sym.webclient.reports.schedulereport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.webclient.schedulereport.PublishedReportHandler;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public  class ReportRedirect extends HttpServlet
{
    private static Logger logger = Logger.getLogger("QueryExecutorLogger");
    /**
     * Canonical server home shared by every request this servlet instance handles; it is null when
     * init failed until doGet fills it from the installation directory.
     */
    String server_home;

    public void init() throws ServletException {
        try {

            File serverhome_file = new File(ApiFactoryProvider.getUtilAccessAPI().getServerHome());
            server_home = serverhome_file.getCanonicalPath();

        }
        catch (Exception ex) {
            // Leaving it null makes doGet fall back to SyMUtil.getInstallationDir() on the next
            // request.
            server_home = null;
        }
    }


    /**
     * Method to fetch the report and send it to the User
     */
    public void doPost(HttpServletRequest servReq, HttpServletResponse servResp)
    {
        // POST is handled exactly like GET.
        doGet(servReq,servResp);
    }

    public void doGet (HttpServletRequest request,HttpServletResponse response)
    {

        OutputStream outStream     = null;
        InputStream inStream     = null;

        try
        {
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            logger.log(Level.INFO,"Schedule Report :Entered into ReportRedirect.exportReport()"); //No I18N
            
            // String.valueOf turns a missing parameter into the text "null" instead of null, so
            // the matcher below never receives null.
            String reportID = String.valueOf(request.getParameter("reportID")); //No I18N
            // The star quantifier also accepts an empty ID, so an empty parameter still reaches
            // the owner check.
            Pattern pattern = Pattern.compile("^[a-zA-Z0-9]*$"); //No I18N
            Matcher matcher = pattern.matcher(reportID);
            if (matcher.matches()) {
                // The ownership check runs before any path lookup, so a refused user learns
                // nothing about the file.
                if(!validateReportUser(reportID)){
                	Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                    String logoPath = CustomerInfoUtil.getInstance().getLogoPath(customerId);
                    request.setAttribute("MSGFROMSERVER", I18N.getMsg("dc.rep.reportDetails.unauthorizedreport")); //No I18N
                    request.setAttribute("productLogoURL", logoPath); //No I18N
                    RequestDispatcher rd = request.getRequestDispatcher("/jsp/common/userAccessRestricted.jsp"); //No I18N
                    rd.forward(request, response);
                    return;
                }

                String fileName = null;
                // May return null when the ID has no stored path; that case is handled below.
                String urlStr = PublishedReportHandler.getReportPath(reportID);

                if(server_home==null)
                	server_home = SyMUtil.getInstallationDir();

                String file = null;
                if (urlStr != null) {
                    // A stored path not found as given is treated as relative to the server home,
                    // e.g. "reports/a b.pdf" becomes server_home + separator + "reports/a b.pdf".
                    if(!fileAccessAPI.isFileExists(urlStr)){
                        urlStr = server_home + File.separator + urlStr;
                    }
                    File f = new File(urlStr);
                    fileName = f.getName();
                    // Spaces become underscores for the header name, e.g. "Weekly Report.pdf"
                    // gives "Weekly_Report.pdf".
                    file = fileName.replaceAll(" ", "_"); //No I18N

                } else {
                    // An empty path keeps the existence check below from receiving null.
                    urlStr = ""; //No I18N
                }

                if (fileAccessAPI.isFileExists(urlStr)) {
                    outStream = response.getOutputStream();
                    // The format is the text after the last dot: "sales.csv" has its dot at index
                    // 5, giving "csv". With no dot, lastIndexOf is -1, the whole name becomes the
                    // format, and the Excel type is used.
                    int startIndex = file.lastIndexOf("."); //No I18N
                    String format = file.substring(startIndex+1, file.length());
                    logger.log(Level.INFO,"The url for file to be download is {0}",urlStr); //No I18N
                    if (format.equals("pdf")) { //No I18N
                        // Only the PDF branch clears the buffer and headers already set on the
                        // response before choosing the type.
                        response.reset();
                        response.setContentType("application/pdf"); //No I18N
                    } else if (format.equals("csv")) { //No I18N
                        response.setContentType("application/text"); //No I18N
                    } else {
                        response.setContentType("application/vnd.ms-excel"); //No I18N
                    }
                    // The long size from FileAccessAPI is narrowed to int for the header.
                    response.setContentLength((int)fileAccessAPI.getFileSize(urlStr));

                    String reportName= new String(file);
                    // The name is not quoted, so the underscores from the earlier replacement keep
                    // it one token.
                    response.setHeader("Content-Disposition","attachment; filename="+reportName); //No I18N

                    byte[] buf = new byte[1024];
                    int i = 0;
                    inStream = fileAccessAPI.getInputStream(urlStr);

                    // Copies in 1 KB chunks until read returns no more bytes.
                    while ((i = inStream.read(buf)) > 0) {
                        outStream.write(buf, 0, i);
                    }
                } else {
                    request.setAttribute("MSGFROMSERVER", I18N.getMsg("dc.rep.reportDetails.filenotfound")); //No I18N
                    RequestDispatcher rd = request.getRequestDispatcher("/jsp/common/fileNotFound.jsp"); //No I18N
                    rd.forward(request, response);
                }
            }
            else{
                request.setAttribute("MSGFROMSERVER", I18N.getMsg("dc.rep.reportDetails.filenotfound")); //No I18N
                RequestDispatcher rd = request.getRequestDispatcher("/jsp/common/fileNotFound.jsp"); //No I18N
                rd.forward(request, response);
            }
        }
        catch (Exception exp)
        {
            logger.log(Level.WARNING,"Exception while exporting Report",exp); //No I18N
            try
            {
                // After any bytes have been streamed the response is committed, so the error
                // status is sent only when nothing was written yet.
                if (!response.isCommitted())
                {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
            catch (Exception se)
            {
                logger.log(Level.WARNING,"Exception while sending error response",se); //No I18N
            }
        }
        finally
        {
            try
            {
                // Closes whichever streams were opened; both stay null when the request was
                // forwarded to a JSP.
                if (inStream != null)
                {
                    inStream.close();
                }
                if (outStream != null)
                {
                    outStream.close();
                }

            }
            catch (Exception ee)
            {
                logger.log(Level.WARNING,"Exception while exporting Report",ee); //No I18N
            }
        }

    }


    /**
     * Looks up the recorded owner of a published report and returns true when no owner is found,
     * or when it equals the logged-in user's ID. Any exception is logged and yields false, which
     * doGet treats as unauthorized.
     */
    private boolean validateReportUser(String reportID) {
        Boolean isValidReportUser = Boolean.FALSE;
        try {
            Long userID = null;
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PublishedReportDetails")); //No I18N
            selectQuery.addSelectColumn(new Column("PublishedReportDetails", "USER_ID")); //No I18N
            selectQuery.addSelectColumn(new Column("PublishedReportDetails", "REPORT_ID")); //No I18N
            selectQuery.setCriteria(new Criteria(Column.getColumn("PublishedReportDetails", "REPORT_ID"), reportID, QueryConstants.EQUAL)); //No I18N
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if(dataObject != null && !dataObject.isEmpty()){
                // Only the first matching row is used if several share the ID.
                Row row = dataObject.getFirstRow("PublishedReportDetails");
                userID = (Long)row.get("USER_ID");
            }
            // With no matching row userID stays null, so unknown IDs pass here and end at the
            // file-not-found page in doGet.
            isValidReportUser = (userID == null || userID.equals(ApiFactoryProvider.getAuthUtilAccessAPI().getUserID()));
        } catch (Exception exception) {
            logger.log(Level.SEVERE,"Exception while validating the user", exception);
        }
        return isValidReportUser;
    }


}
