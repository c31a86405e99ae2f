/*
 * Serves a servlet endpoint where GET and POST both go through doPost, which takes the action from
 * the query parameter or, when that is absent, from a JSON request body. The request is then
 * logged with a filtered set of parameters, checked by validateAPIKey, and dispatched by action
 * name to a private wrapper. Each wrapper forwards to the handler returned by
 * SdpFactoryProvider.getDCRequestHandler() and logs any exception instead of throwing it. Around
 * dispatch, the customer filter in CustomerInfoThreadLocal is switched off and the request carries
 * a fixed system login name.
 */
package com.me.galderel.webclient.sdp;

import com.adventnet.sym.server.admin.CustomerInfoThreadLocal;
import com.me.galderel.webclient.sdp.factory.SdpFactoryProvider;
import com.me.devicemanagement.framework.utils.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DCRequestHandler extends HttpServlet
{


    private static Logger sdpLogger = Logger.getLogger("SDPLogger");
    private static Logger out = Logger.getLogger("HSKeyAuthenticator");

    public DCRequestHandler()
    {
    	
    }

    public void init (ServletConfig config) throws ServletException {
       super.init (config);
     }

     /**
      * GET requests take the same path as POST, so actions sent as query parameters work with
      * either method.
      */
     public void doGet (HttpServletRequest request, HttpServletResponse res)
     throws ServletException, IOException {
       doPost(request, res);
     }

    public void doPost (HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException 
    {

       // A non-empty action query parameter wins; the request body is read only when it is null or
       // empty.
       String action = request.getParameter("action");
       if (action == null || action.equals(""))
       {
           DataInputStream dis = null;
           try
           {
               // The body is read to its end in 1024-byte chunks and decoded as UTF-8, so the
               // whole payload is held in memory before parsing.
               dis = new DataInputStream (request.getInputStream());
               ByteArrayOutputStream data = new ByteArrayOutputStream ();
               byte[] readBuffer = new byte[1024];
               int len = 0;
               while((len = dis.read(readBuffer)) != -1)
               {
                      data.write(readBuffer, 0, len);
               }
               String jsonData = data.toString("UTF-8");
               // Only a body starting with '{' is parsed as JSON; anything else, including an
               // empty body, throws to the catch below, and action keeps its null or empty value.
               if(jsonData != null && jsonData.startsWith("{"))
               {
                   sdpLogger.log(Level.INFO, " Checking the request body of POST ");
                   JSONObject jsonObject = new JSONObject(jsonData);
                   action = jsonObject.getString("action");
                   // Only addPlugInUser, in any case, is accepted from the body; any other JSON
                   // action is reset to empty so nothing is dispatched, and the throw only routes
                   // to the warning log.
                   if(!action.equalsIgnoreCase("addPlugInUser"))
                   {
                       action = "";
                       throw new Exception();
                   }
                   // The parsed map is kept as the jsonParamMap request attribute, which
                   // logParamsName reads instead of the query parameters.
                   request.setAttribute("jsonParamMap", JsonUtils.convertJSONtoMap(jsonObject));
               }
               else
               {
                    throw new Exception();
               }
           }
           catch(Exception e)
           {
              sdpLogger.log(Level.WARNING, " Not addPluginUser call (or) Exception while getting data from the request body ", e);
           }
           finally
           {
               try
               {
                   if(dis != null)
                   {
                       dis.close();
                   }
               }
               catch(Exception e)
               {
                  sdpLogger.log(Level.WARNING, " Exception while closing the stream  ", e);
               }
           }
       }
       // Logging runs before key validation, so requests with a rejected key are logged too.
       logParamsName(request);
  
       // This method writes no response for a rejected key; it only stops, and the response object
       // has already been passed to the factory check.
       boolean isValidAPIKey = validateAPIKey(request,response,action);
       if(isValidAPIKey == false)
       {
           return;
       }
       
       // action can still be null here when the query parameter was missing and no usable body was
       // found; it is set to empty so the equalsIgnoreCase chain below cannot throw.
       if(action == null)
       {
           action = "";
       }
       // The customer filter is off for the whole dispatch and switched back after it; since each
       // wrapper catches Exception, ordinary handler failures do not skip the reset.
       CustomerInfoThreadLocal.setSkipCustomerFilter("true");
       request.setAttribute("loginName", "SDP-SYSTEM-USER");
       
       // Action names match case-insensitively; an unknown or empty name matches no branch and
       // nothing is written to the response.
       if(action.equalsIgnoreCase("updateMailSettings"))
       {
           updateMailserverDetails(request, response);
       }
       else if(action.equalsIgnoreCase("addPlugInUser"))
       {
            synchronizePluginUser(request, response);
       }
       else if(action.equalsIgnoreCase("setCustomerID"))
       {
           updateCustomerID(request,response);
       }
       else if(action.equalsIgnoreCase("getCustomerID"))
       {
           getCustomerID(request, response);
       }
       else if(action.equalsIgnoreCase("addRemoteOffice"))
       {
           addBranchOffice(request, response);
       }
       else if(action.equalsIgnoreCase("addAccount"))
       {
            addCustomer(request, response);
       }
       else if(action.equalsIgnoreCase("updateAccount"))
       {
            updateCustomer(request, response);
       }
       else if(action.equalsIgnoreCase("updateMapping"))
       {
            updateMapping(request, response);
       }
       else if(action.equalsIgnoreCase("deleteMapping"))
       {
           deleteMapping(request, response);
       }
       CustomerInfoThreadLocal.setSkipCustomerFilter("false");
    }

     /**
      * Returns the factory handler's verdict; any exception during the check counts as an invalid
      * key.
      */
     private boolean validateAPIKey(HttpServletRequest request, HttpServletResponse response, String action) 
     {
         try
         {
            boolean isValidAPIKey = SdpFactoryProvider.getDCRequestHandler().validateAPIKey(request, response, action);
            return isValidAPIKey;
         }
        catch(Exception e)
        {
            sdpLogger.log(Level.WARNING, "validateAPIKey Error ---------- ", e);
        }
       return false;
     }
     
     private void updateMailserverDetails(HttpServletRequest request, HttpServletResponse response) 
     {
         try
         {
            SdpFactoryProvider.getDCRequestHandler().updateMailserverDetails(request, response);
         }
        catch(Exception e)
        {
            sdpLogger.log(Level.WARNING, "updateMailserverDetails Error ---------- ", e);
        }
     }
     
     private void getCustomerID(HttpServletRequest request, HttpServletResponse response) 
     {
         try
         {
            SdpFactoryProvider.getDCRequestHandler().getCustomerID(request, response);
         }
        catch(Exception e)
        {
            sdpLogger.log(Level.WARNING, "getCustomerID Error --------- ", e);
        }
     }
     
     private void addBranchOffice(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException
     {
         try
         {
            SdpFactoryProvider.getDCRequestHandler().addBranchOffice(request, response);
         }
        catch(Exception e)
        {
            sdpLogger.log(Level.WARNING, "addBranchOffice Error --------- ", e);
        }
     }
     
     private void addCustomer(HttpServletRequest request, HttpServletResponse response) 
     {
         try
         {
            SdpFactoryProvider.getDCRequestHandler().addCustomer(request, response);
         }
        catch(Exception e)
        {
            sdpLogger.log(Level.WARNING,"addCustomer Error --------- ", e);
        }
     }
     
     private void updateCustomer(HttpServletRequest request, HttpServletResponse response) 
     {
         try
         {
            SdpFactoryProvider.getDCRequestHandler().updateCustomer(request,response);
         }
        catch(Exception e)
        {
            sdpLogger.log(Level.WARNING,"updateCustomer Error --------- ", e);
        }
     }
     
    private void updateMapping(HttpServletRequest request, HttpServletResponse response) 
     {
         try
         {
            SdpFactoryProvider.getDCRequestHandler().updateMapping(request,response);
         }
        catch(Exception e)
        {
            sdpLogger.log(Level.WARNING,"Exception while getCustomers");
        }
     }
     
    private void deleteMapping(HttpServletRequest request, HttpServletResponse response)
     {
         try
         {
            SdpFactoryProvider.getDCRequestHandler().deleteMapping(request,response);
         }
        catch(Exception e)
        {
        	sdpLogger.log(Level.WARNING,"Exception while getCustomers");
        }
     }
    
     private void updateCustomerID(HttpServletRequest request, HttpServletResponse response) 
     {
         try
         {
            SdpFactoryProvider.getDCRequestHandler().updateCustomerID(request, response);
         }
        catch(Exception e)
        {
            sdpLogger.log(Level.WARNING, "updateCustomerID Error --------- ", e);
        }
     }

     private void synchronizePluginUser(HttpServletRequest request, HttpServletResponse res) 
     {
         try
         {
            SdpFactoryProvider.getDCRequestHandler().synchronizePluginUser(request,res);
         }
         catch(Exception e)
         {
             sdpLogger.log(Level.WARNING, "synchronizePluginUser Error --------- ", e);
         }
     }
     
     /**
      * Builds a parameter map for logging, from the JSON body map for body-driven POSTs or from
      * the query parameters otherwise, then logs only whitelisted keys.
      */
     private void logParamsName(HttpServletRequest request)
     {
         String action = request.getParameter("action");
         Map paramMap = new Hashtable();
         // The JSON map is used only when there is no action query parameter, the method is POST
         // and doPost stored jsonParamMap, which it does only for an addPlugInUser body.
         if((action == null || action.equals("")) && request.getMethod().equalsIgnoreCase("POST") && request.getAttribute("jsonParamMap")!=null)
         {
              paramMap = (Map) request.getAttribute("jsonParamMap");
              action = paramMap.get("action").toString();
         } else {
             Enumeration paramNames = request.getParameterNames();
             while (paramNames.hasMoreElements()) 
             {
              String paramName = (String)paramNames.nextElement();
              // apiKey is skipped in any case, so its value is never copied into the map.
              if(paramName.equalsIgnoreCase("apiKey"))
              {
                  continue;
              }
              String[] paramValues = request.getParameterValues(paramName);
              String paramValue = "";
              // Multi-valued parameters are joined with commas, e.g. the values a, b and c become
              // "a,b,c".
              if (paramValues.length == 1) 
              {
                 paramValue = paramValues[0];
              }
              else
              {
                  for(int i = 0; i < paramValues.length; i++)
                  {
                      paramValue = paramValue + paramValues[i];
                      if(i < (paramValues.length - 1))
                      {
                        paramValue = paramValue + ",";
                      }
                  }
              }
              paramMap.put(paramName,paramValue);
             }
         }
         // The user name is logged only for the plug-in user action, matched case-insensitively.
         if("addPluginUser".equalsIgnoreCase(action))
            {
                sdpLogger.log(Level.INFO,"synchronizePluginUser Helpdesk user Params : "+paramMap.get("userName"));
            }
        
         HashMap userDetails = new HashMap();
        
         // Only these seven keys, matched exactly, reach the final log; every other parameter,
         // whether from the query or the JSON body, is dropped.
         ArrayList<String> keyArray = new ArrayList(Arrays.asList("CallbackURL","isHiddenUser","userName","userDomain","role","sdpRole","operation"));
         
         for(Object key:paramMap.keySet()){
             if(keyArray.contains(key))
                userDetails.put(key, paramMap.get(key));
            }
         // Logged at SEVERE with the action and the filtered details passed as message arguments.
         sdpLogger.log(Level.SEVERE, "DCRequestHandler Requested action {0} and Params : {1}", new Object[]{action, userDetails});
    }
}
