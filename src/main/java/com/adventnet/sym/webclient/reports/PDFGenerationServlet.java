/*
 * Serves a report as a downloadable PDF, with the report chosen by the numeric "toolID" parameter.
 * The request first passes permission checks: an optional RESOURCE_ID must belong to a computer
 * the login manages, and some view IDs need the All_Managed_Computer role. A branch for each view
 * ID then builds the PDF into a ByteArrayOutputStream and derives the download file name. The
 * buffer is sent as an attachment with its exact length. A denied check returns 403, a failure
 * inside the main block returns 500, and the buffer is closed in every case.
 */
package com.adventnet.sym.webclient.reports;

import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.authentication.DCCoreUserHandler;
import com.adventnet.sym.server.config.ConfigUtil;
import com.adventnet.sym.webclient.common.FileUploadUtil;
import com.adventnet.sym.webclient.common.SYMClientUtil;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.patch.util.DeploymentUtils;
import com.me.dc.vulnerability.core.NetworkDevicesUtil;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.uems.patch_mgmt.deployment.apd.util.APDPDFUtil;
import com.me.uems.patch_mgmt.deployment.test_group.api.v1.service.TestGroupService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

public class PDFGenerationServlet extends HttpServlet {
    private static Logger out = Logger.getLogger(PDFGenerationServlet.class.getName());
        
    /**
     * For these views, view 12 is checked against the requested computer, while every other view
     * in the list needs the All_Managed_Computer role.
     */
    private static final List<Integer> SOM_VIEW_IDS = Arrays.asList(11, 12, 15, 17, 13, 16, 18, 20, 30, 19,40,14, 5);
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
        // The instance serves the branches that call createDocument or generateDocument on pdfUtil
        // (52/53, 91000, 1514, 81000), and the other branches use static calls.
        PDFUtil pdfUtil = new PDFUtil();
        ByteArrayOutputStream streamToWritePdf = null;
        try
        {
            // Fonts are set up before any branch generates a document.
            PDFUtil.setFonts();
            String toolID = request.getParameter("toolID");
            String resourceid = request.getParameter("RESOURCE_ID");
            Long resourceID = null;
            // A missing or empty RESOURCE_ID leaves resourceID null, while a non-numeric one
            // throws here and reaches the outer catch, which only logs.
            if(resourceid != null && !resourceid.equals(""))
            {
                resourceID = new Long(resourceid);
            }
            try
            {
                Long userID = SYMClientUtil.getCurrentlyLoggedInUserID(request);
                Long loginId = DCCoreUserHandler.getLoginId();
                // These tool IDs are matched as strings, and the managed-computer check runs only
                // when a resource was given.
                if(resourceID != null && Arrays.asList("17001","17002","91000","35100","66","1514").contains(toolID))
                {
                    if(!DCCoreUserHandler.isUserManagingComputer(loginId, resourceID))
                    {
                        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                }
                // A null or non-numeric toolID throws here and reaches the catch that sets status
                // 500.
                int viewID = Integer.parseInt(toolID);
                if(SOM_VIEW_IDS.contains(viewID))
                {
                    if(viewID == 12)
                    {
                        // View 12 is checked only when a resource was given, and without one it
                        // passes.
                        if(resourceID != null && !DCCoreUserHandler.isUserManagingComputer(loginId, resourceID))
                        {
                            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                            return;
                        }
                    }
                    else
                    {
                        if(!DMUserHandler.isUserInRole(loginId, "All_Managed_Computer") )
                        {
                            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                            return;
                        }
                    }
                }
                // The design file name is the base of the download name, but branches 91000, 1514
                // and 81000 replace it with their own names.
                String fileName = PDFDataUtil.getDesignFileName(viewID);
                String nameOfResource = null;
                if(resourceID != null) {
                    nameOfResource = SYMClientUtil.getNameOfResource(resourceID);
                }
                if(viewID == 1140 || viewID == 1906 )
                {
                	// Unlike the check on the tool ID list, this check runs even when no
                	// RESOURCE_ID was sent.
                	if(!DCCoreUserHandler.isUserManagingComputer(loginId, resourceID))
                	{
                		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                		return;
                	}
                	String selectedTab = request.getParameter("selectedTab");
                	
                	String searchVal = null;
                	String searchCol = null;
                	String searchTable = null;
                	ArrayList conditions = null;
                	ArrayList searchValues = new ArrayList();
                	ArrayList searchColumns = new ArrayList();
                	StringTokenizer st = null;
                	// Only view 1906 reads search conditions from cookies, so view 1140 passes
                	// null conditions.
                	if(viewID == 1906){
                		Cookie[] cookies = request.getCookies();
                		// search conditions are carried in cookies as "SEARCH_VALUE:v1,v2/SEARCH_COLUMN:Table.COL1,Table.COL2/"
                		for(int cs=0;cookies != null && cs<cookies.length;cs++){
                			String value = cookies[cs].getValue();
                			// After one URL decode, any "%2C" that is still present is turned into
                			// a comma, so values encoded twice still split correctly.
                			value = URLDecoder.decode(value,"UTF-8");
                			value = value.replaceAll("%2C", ",");
                			out.log(Level.INFO, "cookie processed in export as pdf : "+cookies[cs].getName());
                			int valIndex = value.indexOf("SEARCH_VALUE"); 
                			if(valIndex >= 0){
                				// The offset 13 skips "SEARCH_VALUE" plus one separator, so
                				// "SEARCH_VALUE:a,b/SEARCH_COLUMN:T.X,T.Y/" becomes
                				// "a,b/SEARCH_COLUMN:T.X,T.Y/".
                				value = value.substring(valIndex+13,value.length());
                				int colIndex = value.indexOf("SEARCH_COLUMN");
                				if(valIndex >= 0 && colIndex > 0){
                					// The values run up to the first "/", so "a,b" yields the
                					// tokens a and b.
                					int nextIndex = value.indexOf("/");
                					searchVal = value.substring(0,nextIndex);
                					st = new StringTokenizer(searchVal,",");
                					while(st.hasMoreTokens()){
                						searchValues.add(st.nextToken());
                					}
                					// The offset 14 skips "SEARCH_COLUMN" plus one separator,
                					// leaving "T.X,T.Y/", and the column text is cut at the next
                					// "/".
                					value = value.substring(colIndex+14,value.length());
                					int nextColIndex = value.indexOf("/");
                					searchCol = value.substring(0,nextColIndex);
                					st = new StringTokenizer(searchCol,",");
                					while(st.hasMoreTokens()){
                						searchColumns.add(st.nextToken());
                					}
                					// Value i is paired with column i, and the column is split at
                					// its first dot, so "T.X" with "a" gives {T, X, a}. The value
                					// and column lists are declared outside the cookie loop, so
                					// they gather entries from every matching cookie, and
                					// conditions is rebuilt from all of them each time.
                					conditions = new ArrayList();
                					for(int ind=0;ind<searchValues.size();ind++){
                						String string = (String)searchColumns.get(ind);
                						searchVal = (String)searchValues.get(ind);
                						searchTable = string.substring(0,string.indexOf("."));
                						searchCol = string.substring(string.indexOf(".")+1,string.length());
                						String[] set = {searchTable,searchCol,searchVal};
                						conditions.add(set);
                					}
                				}
                			}
                		}
                	}
                	// Conditions stay null when no cookie held SEARCH_VALUE followed by
                	// SEARCH_COLUMN.
                	streamToWritePdf = PDFUtil.generateDocument(toolID, resourceID, selectedTab, userID, conditions, request);
                	fileName = fileName + "-" + nameOfResource + ".pdf";
                }
                else if(viewID == 66)
                {
                    // The tool ID "66" is in the string list checked above, so the login must
                    // manage any given resource.
                    String selectedTab = request.getParameter("selectedTab");
                    streamToWritePdf = PDFUtil.generateDocument(toolID, resourceID, selectedTab, userID, null,request);
                    fileName = fileName + "-" + nameOfResource + ".pdf";
                }
                else if(viewID == 53 || viewID == 52)
                {
                    streamToWritePdf = pdfUtil.createDocument(toolID, resourceID, userID, request);
                    fileName = fileName + ".pdf";
                }
                else if(viewID == 91000)
                {
                    // A missing or non-numeric TASK_ID throws and ends in status 500.
                    Long taskId=Long.parseLong(request.getParameter("TASK_ID"));
                    // Task access is checked with the user ID, while the computer checks above use
                    // the login ID.
                    if(!APDPDFUtil.isAPDTaskAccessible(taskId, userID)){
                        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                        return;
                    }
                    String taskName=request.getParameter("taskName");
                    streamToWritePdf = pdfUtil.generateDocument(toolID, taskId, userID, request, taskName);
                    // Commas are stripped before the name goes into the unquoted filename in the
                    // Content-disposition header.
                    String taskFileName = taskName.replaceAll(",","");
                    fileName = "apdDetails-" + taskFileName + ".pdf";
                }
                else if(viewID == 1514)
                {
                	Long nwDeploymentId=Long.parseLong(request.getParameter("nwDeploymentId"));
                	if(!NetworkDevicesUtil.getInstance().userAccessToNWDeployment(userID, nwDeploymentId)){
                		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                		return;
                	}
                	String taskName=request.getParameter("nwDeploymentName");
                	// The deployment name is screened by FileUploadUtil before it becomes part of
                	// the download file name, and a rejected name gets 403.
                	if(FileUploadUtil.hasVulnerabilityInFileName(taskName)){
                		response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                		return;
                	}
                	streamToWritePdf = pdfUtil.generateDocument(toolID, nwDeploymentId, userID, request, taskName);
                	String taskFileName = taskName.replaceAll(",","");
                	fileName = "nwDeploymentDetails-" + taskFileName + ".pdf";
                }
                else if(viewID == 81000)
                {
                    Long collectionId=Long.parseLong(request.getParameter("collectionID"));
                    // The role result is used only when scope-based approval is disabled.
                    boolean allComputersManagingUser = DCCoreUserHandler.isUserInRole(loginId, "All_Managed_Computer");
                    boolean scopeBasedApprovalEnabled = DeploymentUtils.getInstance().isScopeBasedApprovalEnabled();
                    Boolean isTestGroupAccessible = false;
                    TestGroupService testGroupService = new TestGroupService();
                    try{
                        // The test group's custom group is looked up for the current customer and
                        // user. With scope-based approval on, that group must be in the login's
                        // scope, and otherwise the role decides.
                        Long cgId = testGroupService.getTestGroupDetails(CustomerInfoUtil.getInstance().getCustomerId(), userID, collectionId).getCustomGroupResID();
                        isTestGroupAccessible = scopeBasedApprovalEnabled ?
                                    DeploymentUtils.getInstance().isCGInScope(Arrays.asList(cgId), loginId) : allComputersManagingUser;
                        if(!isTestGroupAccessible){
                            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                            return;
                        }
                        String collectionName = ConfigUtil.getCollectionName(collectionId);
                        streamToWritePdf = pdfUtil.generateDocument(toolID, collectionId, userID, request, collectionName);
                        String taskFileName = collectionName.replaceAll(",","");
                        fileName = "testGroupDetails-" + taskFileName + ".pdf";
                    }
                    catch(Exception e){
                        out.log(Level.WARNING, "Exception while exporting test group details in PDFGenerationServlet", e);
                        // A DCAPIException with status UNAUTHORIZED becomes 403 and any other
                        // exception becomes 500. The return skips the shared writing code, while
                        // the finally below still closes the buffer.
                        boolean denied = e instanceof DCAPIException && ((DCAPIException) e).getHttpStatus() == Response.Status.UNAUTHORIZED;
                        response.setStatus(denied ? HttpServletResponse.SC_FORBIDDEN : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        return;
                    }
                }
                else
                {
                    // Every view ID not handled above uses this generator with the design file
                    // name plus ".pdf".
                    streamToWritePdf = PDFUtil.generateDocument(toolID, resourceID, userID, request);
                    fileName = fileName + ".pdf";
                }

                boolean imgReqd = false;
                int length= streamToWritePdf.size();
                if(length > Integer.MAX_VALUE) {
                    out.log(Level.WARNING, " Content Size is too large to process");
                } else {
                    // The content length is the exact buffer size, and max-age=0 with "public"
                    // stops a cached copy from being reused without revalidation.
                    response.setContentType("application/pdf");
                    response.setContentLength(length);
                    response.setHeader("Pragma", "public");
                    response.setHeader("Cache-Control", "max-age=0");
                    response.setHeader("Content-disposition", "attachment; filename="+ fileName);
                    OutputStream responseStream = null;
                    try
                    {
                        responseStream = response.getOutputStream();
                        // The whole PDF is held in memory and copied in one write, and an
                        // IOException here is only logged.
                        streamToWritePdf.writeTo(responseStream);
                    }
                    catch(IOException ie)
                    {
                        out.log(Level.WARNING, "Exception while writing in response OutputStream", ie);
                    }
                    finally
                    {
                        try
                        {
                            if(responseStream != null)
                            {
                                // The response stream is closed whether or not the write
                                // succeeded.
                                responseStream.close();
                            }
                        }
                        catch(IOException ie)
                        {
                            out.log(Level.WARNING, "response OutputStrem not open ", ie);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                out.log(Level.WARNING, "Exception while exporting in PDFGenerationServlet", e);
                // Parse errors, failures in the generators and a null buffer all end here as
                // status 500.
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            finally
            {
                try
                {
                    if(streamToWritePdf != null)
                    {
                        // This finally also runs on the early 403 returns, so a buffer that was
                        // already created is always closed.
                        streamToWritePdf.close();
                    }
                }
                catch(IOException ie)
                {
                    out.log(Level.WARNING, "ByteArrayOutputStream not open", ie);
                }
            }
        }
        catch(Exception ex)
        {
            // Only failures outside the inner block land here, such as a font setup error or a
            // non-numeric RESOURCE_ID, and no status is set.
            out.log(Level.WARNING, "Exception while exporting in PDFGenerationServlet", ex);
        }
    }
}
