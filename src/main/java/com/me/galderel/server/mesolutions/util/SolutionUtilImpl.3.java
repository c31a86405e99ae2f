package com.me.galderel.server.mesolutions.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.security.Encoder;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.mesolutions.notification.SDPNotificationUtil;
import com.adventnet.sym.server.mesolutions.util.SolutionUtilAPI;
import com.adventnet.sym.server.sdp.SdpRequestConstants;
import com.adventnet.sym.server.sdp.SdpRequestImpl;
import com.me.galderel.server.mesolutions.util.factory.SolutionFactoryProvider;
import com.me.galderel.webclient.admin.DCSDPImpl;
import com.me.devicemanagement.framework.server.certificate.CertificateUtils;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.mesolutions.util.SolutionUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import org.json.JSONArray;

public class SolutionUtilImpl extends SolutionUtil implements SdpRequestConstants,SolutionUtilAPI
{

private static String className = "SolutionUtilImpl | ";

	@Override
	public void updateSkipAuthentiationValue(Boolean skipAuthentication)
	{
		try
		{
			logger.log(Level.INFO,"Updating the SKIP_AUTHENTICATION in ApplnServerSettings table");
			String baseTableName = "ApplnServerSettings";
			SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
			Column appNameColumn = Column.getColumn("ApplnServerSettings", "APPNAME");
			Criteria appNameCrit = new Criteria(appNameColumn,"HelpDesk",0);
			query.setCriteria(appNameCrit);
			query.addSelectColumn(Column.getColumn("ApplnServerSettings", "*"));
			DataObject applnServerDO = DataAccess.get(query);
			if (!applnServerDO.isEmpty()) {
				Iterator applSettingsRows  = applnServerDO.getRows(baseTableName);
				while(applSettingsRows.hasNext())
				{
					Row mdCommandsRow = (Row)applSettingsRows.next();
					mdCommandsRow.set("SKIP_AUTHENTICATION", skipAuthentication);
					applnServerDO.updateRow(mdCommandsRow);		
				}
				DataAccess.update(applnServerDO);
			}
		}
		catch(Exception ee)
		{
			logger.log(Level.WARNING,"Caught exception while updating the SKIP_AUTHENTICATION in ApplnServerSettings",ee);
		}
		logger.log(Level.INFO,"Updated the SKIP_AUTHENTICATION in ApplnServerSettings suceessfully");
	}
	@Override
	public void updateHelpDeskVideoFileDetails(String videoFile,Long customer_id){
		try{
			SolutionFactoryProvider.getSolutionUtilImplObject().updateHelpDeskVideoFileDetails(videoFile, customer_id);
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in updateHelpDeskVideoFileDetails",e);			
		}
	}
	
	@Override
	public String getVideoFileID(String videoFile){
		
		String videoId = null;
		
		try{		
		    videoId = SolutionFactoryProvider.getSolutionUtilImplObject().getVideoFileID(videoFile);
		}
		catch(Exception e){
			logger.log(Level.INFO, "Exception in getVideoFileID",e);			
		}		
		return videoId;
		
	}
	
	@Override
	public String getSDPAuthenticationKey(String appName) 
	{
		String sdpAuthKey = "";
		try 
		{
			Properties props=getServerSettings(appName);
	        if(props.getProperty("AUTHENDICATION_KEY")!=null){
	        	sdpAuthKey = props.getProperty("AUTHENDICATION_KEY");
	        	sdpAuthKey = Encoder.convertFromBase(sdpAuthKey);
	        }
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			logger.log(Level.WARNING,className+"Exception while creating URL connection to SDP:",ex);
		}
		return sdpAuthKey;
	}
	
	@Override
	public void DeleteHelpDeskOlderVideos() {
		try {
			SolutionFactoryProvider.getSolutionUtilImplObject().DeleteHelpDeskOlderVideos();
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception in DeleteHelpDeskOlderVideos",e);
		}
		
	}
	
	@Override
	public boolean isProductNew(String appname) {
		boolean isFirstTime = false;
		DataObject dataobject = null;

		try {
			String baseTableName1 = "ApplnServerSettings";
			SelectQuery query1 = new SelectQueryImpl(Table.getTable(baseTableName1));
			Column appNameColumn1 = Column.getColumn("ApplnServerSettings", "APPNAME");
			Criteria criteria = new Criteria(appNameColumn1, appname, 0, false);
			query1.setCriteria(criteria);
			query1.addSelectColumn(Column.getColumn("ApplnServerSettings", "*"));
			dataobject = DataAccess.get(query1);
			if (dataobject.size(baseTableName1) == -1 ) {
				isFirstTime = true;
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Exception while check for Product appears first time ," +e);
		}
		return isFirstTime;
	}

	@Override
	public JSONArray getIntegratedAppsProtocol() {
		JSONArray integrationProps = new JSONArray();
		try {
			Properties props = com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getServerSettings("HelpDesk");
			Boolean isSDPEnabled = false, isSDPODEnabled = false, isAEnabled = false;
			org.json.JSONObject integrationValueProps = new org.json.JSONObject();
			if (props != null) {
				isSDPEnabled = (Boolean)props.get("IS_ENABLED");
				if (isSDPEnabled) {
					integrationValueProps.put("APPNAME", "HelpDesk");
					integrationValueProps.put("PROTOCOL", props.getProperty("PROTOCOL"));
					integrationValueProps.put("URL_LINK","webclient#/uems/admin/integrations/service-desk-plus");
					integrationProps.put(integrationValueProps);
				}
			}
			if (!isSDPEnabled) {
				props= com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getServerSettings("HelpDeskOD");
				if (props != null) {
					isSDPODEnabled = (Boolean)props.get("IS_ENABLED");
					if (isSDPODEnabled) {
						integrationValueProps.put("APPNAME", "HelpDeskOD");
						integrationValueProps.put("PROTOCOL", props.getProperty("PROTOCOL"));
						integrationValueProps.put("URL_LINK","webclient#/uems/admin/integrations/service-desk-plus");
						integrationProps.put(integrationValueProps);
					}
				}
			}
			if (!isSDPEnabled && !isSDPODEnabled) {
				props= com.adventnet.sym.server.mesolutions.util.SolutionUtil.getInstance().getServerSettings("AssetExplorer");
				if (props != null) {
					isAEnabled = (Boolean)props.get("IS_ENABLED");
					if (isAEnabled) {
						integrationValueProps.put("APPNAME", "AssetExplorer");
						integrationValueProps.put("PROTOCOL", props.getProperty("PROTOCOL"));
						integrationValueProps.put("URL_LINK","webclient#/uems/admin/integrations/service-desk-plus");
						integrationProps.put(integrationValueProps);
					}
				}
			}
			
			DataObject dataObject = DataAccess.get("ServiceNowCredentials", (Criteria)null);
			if (dataObject != null && !dataObject.isEmpty()) {
				integrationValueProps = new org.json.JSONObject();
				integrationValueProps.put("URL_LINK", "webclient#/uems/admin/integrations/service-now-settings");
				integrationValueProps.put("PROTOCOL", "HTTPS");
				integrationValueProps.put("APPNAME", "ServiceNow");
				integrationProps.put(integrationValueProps);
			}

			DataObject dataObj = DataAccess.get("JiraCredentials",(Criteria) null);
			if (dataObj != null && !dataObj.isEmpty()) {
				Row row = dataObj.getRow("JiraCredentials");
				integrationValueProps = new org.json.JSONObject();
				integrationValueProps.put("URL_LINK", "webclient#/uems/admin/integrations/jira-settings");
				String url = (String) row.get("JIRA_URL");
				integrationValueProps.put("APPNAME", "Jira");
				if (url != null && url.contains("https")) {
					integrationValueProps.put("PROTOCOL", "HTTPS");
				} else {
					integrationValueProps.put("PROTOCOL", "HTTP");
				}
				integrationProps.put(integrationValueProps);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Exception while getting the intergated product details", e);
		}
		return integrationProps;
	}
	
	@Override
	public HttpsURLConnection setSSLFactoryforHttpsURLconnection(HttpsURLConnection uc1) {
		return super.setSSLFactoryforHttpsURLconnection(uc1);
	}
	
	@Override
	public boolean createKeystore(String urlStr) {
		BufferedInputStream is = null;
		ByteArrayOutputStream bos = null;
		boolean toReturn = false;
		try {
			boolean isFileCreated = ((DCSDPImpl)DCSDPImpl.class.newInstance()).handleKeyStoreFile();
			if (isFileCreated) {
				Boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
				// The SDP server status is checked through the V3 API only when not MSP
				if (!isMSP) {
					try {
						Long sdpStatus = SdpRequestImpl.getInstance().getSDPStatusV3API(urlStr);
						if(sdpStatus != null && sdpStatus.longValue() == 2000L) {
							toReturn = true;
						}
					}
					catch(Exception e) {
						logger.log(Level.WARNING, "getting sdp server running status  e : ",e);
					}
				}
				
				if(!toReturn) {
					URLConnection uc = null;
					uc = SDPNotificationUtil.getInstance().createSDPURLConnection("/servlets/SDServerStatusServlet" ,"text/xml; charset=\"UTF-8\"",true,true,false);
					uc.connect();
					toReturn = true;
					InputStream ic = uc.getInputStream();
					is = new BufferedInputStream(ic);

					bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int length = -1;

					if(is.available() > 0) {
						while ((length = is.read(buffer, 0, buffer.length)) != -1) {
							bos.write(buffer, 0, length);
						}
						byte[] result = bos.toByteArray();
						if(result.length > 0){
							toReturn = true;
						}
					}
				}
			}
		} catch(Exception e) {
			logger.log(Level.WARNING, " Exception while creating URL connection to SDP" ,e);
			toReturn = false;
		} finally {
			try {
				if(is != null) {
					is.close();
				}
				if(bos != null) {
					bos.close();
				}
                        }
                        catch(Exception exp){            
                                exp.printStackTrace();
                        }
                }       
		return toReturn;
	}
	
	@Override
	public void handleKeystoreFile(String host, int port, String keyStoreFilePath, char[] keyStorePassPhrase, String certificateAlias) throws Exception {

		try {
			File file = new File(keyStoreFilePath);
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			if (file.exists() && file.length() != 0) {
				ApiFactoryProvider.getFileAccessAPI().deleteFile(keyStoreFilePath);
				ApiFactoryProvider.getFileAccessAPI().createNewFile(keyStoreFilePath);
				keyStore.load(null, keyStorePassPhrase);
			} else {
				ApiFactoryProvider.getFileAccessAPI().createNewFile(keyStoreFilePath);
				keyStore.load(null, keyStorePassPhrase);
			}

			// Create a CUstomized SSLContext which uses our keystore file

			SSLContext context = SSLContext.getInstance("TLS");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
			DCTrustManager tm = new DCTrustManager(defaultTrustManager);
			context.init(null, new TrustManager[] { tm }, null);
			SSLSocketFactory factory = context.getSocketFactory();
			logger.log(Level.INFO, "Opening connection to {0}:{1}...", new Object[] { host, port });
			SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
			socket.setSoTimeout(10000);
			try {
				logger.log(Level.INFO, "Starting SSL handshake...");
				socket.startHandshake();
				socket.close();
				logger.log(Level.INFO, "No errors, certificate is already trusted");
			} catch (Exception ex) { // Handling this Exception extra will help us to store the wrong certificate in
										// keyStore file too.
				logger.log(Level.WARNING, "Exception in Handshake {0}", ex);
			}
			X509Certificate[] chain = tm.getCertificateChain();
			X509Certificate cert = chain[0];
			keyStore.setCertificateEntry(certificateAlias, cert);
			OutputStream out = new FileOutputStream(keyStoreFilePath);
			keyStore.store(out, keyStorePassPhrase);
			out.close();
			logger.log(Level.INFO, "Added certificate to keystore using alias {0}", new Object[] { certificateAlias });

		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while creating keystore file {0}", ex);
		}

	}

	public String getSDPCertificateType(String host, Integer port,X509Certificate sdpCert) {
		String certificateType = null;
		boolean isSelfSigned = true;
		try
		{
			if(sdpCert == null) {
				sdpCert = getCertificateFromSocketConnection(host,port);
			}
			if(sdpCert != null) {
				isSelfSigned = CertificateUtils.isCertificateSelfSigned(sdpCert);
				if(!isSelfSigned) {
					Integer code = createTestConnectionForCA(host, port);	
					if(code != null) {
						certificateType = "CA";
					} else {
						certificateType = "CAKS";
					}
				}else {
					certificateType = "SS";	
				}	
			} 
			else {
				logger.log(Level.INFO, "Certificate is null hence proceed with defautl certificate type");
			}
			
		}catch(Exception e) {
			logger.log(Level.INFO, "Exception while validating SDP certificate {0}", e.getStackTrace());
		}
		logger.log(Level.INFO, "The Certificate type of {0} get from the Host {1} Port {2}", new Object[] {certificateType,host, port});
		return certificateType;
	}

	private Integer createTestConnectionForCA(String host,Integer port) {
		Integer code = null;
		try {
			String baseUrl = "https://" + host + ":" + port + "/";
			URL url = new URL(baseUrl);
			HttpsURLConnection uc = (HttpsURLConnection) url.openConnection(Proxy.NO_PROXY);
			uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setConnectTimeout(30000);
			uc.setReadTimeout(30000);
			uc.setRequestMethod("GET");
			code = uc.getResponseCode();
		} catch (SSLHandshakeException ssl) {
			logger.log(Level.INFO,"SSL Handshake exception while checking the CA certificate {0}",ssl.getStackTrace());
		} catch (Exception e) {
			logger.log(Level.INFO,"Error while making Connection with the host and port {0}",e.getStackTrace());
		} 
		return code;
	}
	private List getCertificateDetails(X509Certificate cert) throws Exception {
	
		String certificateType = null;
		List certDetails = new LinkedList();
		LinkedList listStruct = new LinkedList();
	
		try {
			issuedDataStruct(cert, listStruct, true);
		} catch (Exception e) {
			logger.log(Level.WARNING, "getDefaultKeystoreData() `Issued To` certificate parsing error. ", e);
		}
		addCertDetails("Issued To", listStruct, certDetails);

		listStruct = new LinkedList();
		try {
			issuedDataStruct(cert, listStruct, false);
		} catch (Exception e) {
			logger.log(Level.WARNING, "getDefaultKeystoreData() `Issued By` certificate parsing error. ", e);
		}
		addCertDetails("Issued By", listStruct, certDetails);

		ArrayList<String> sanList = new ArrayList<>();
		Iterator<List<?>> dnsIterator = null;
		listStruct = new LinkedList();
		try {
			dnsIterator = cert.getSubjectAlternativeNames().iterator();
			dnsIterator.forEachRemaining(dnsData -> sanList.add(dnsData.get(1).toString()));
			listStruct.addAll(sanList);
		} catch (Exception e) {
			logger.log(Level.WARNING, "getDefaultKeystoreData() `DNS` certificate parsing error. ", e);
		}
		addCertDetails("Subject Alternative Name (SAN)", listStruct, certDetails);

		StringBuilder hexfingerprint = new StringBuilder();
		listStruct = new LinkedList();
		try {
			hexfingerprint.append(CertificateUtils.getCertificateFingerPrint(cert, getAlgorithmUsed(cert.getSigAlgName())).replaceAll("(.{2})", "$1:"));
			hexfingerprint.deleteCharAt(hexfingerprint.length() - 1);
		} catch (IllegalArgumentException illegalArgumentException) {
			logger.log(Level.WARNING, "getDefaultKeystoreData() unsupported algorithm used. ", illegalArgumentException);
			hexfingerprint = new StringBuilder(I18N.getMsg("dc.admin.helpdesk.ssl.thumbprint.algorithm.not.supported", new Object[0]));
		} catch (Exception e) {
			logger.log(Level.WARNING, "getDefaultKeystoreData() unknown exception. ", e);
		}
		listStruct.add(hexfingerprint);
		listStruct.add(I18N.getMsg("uems.webclient.integration.ssl.cert.thumbprint", new Object[0]).replace("\"", "'"));
		addCertDetails("Certificate Fingerprint", listStruct, certDetails);

		listStruct = new LinkedList();
		try {
			listStruct.add(cert.getNotAfter().toString());
		} catch (Exception e) {
			logger.log(Level.WARNING, "getDefaultKeystoreData() `expire date` certificate parsing error. ", e);
		}
		addCertDetails("Certificate Expires On", listStruct, certDetails);
		return certDetails;
	}
	
	private X509Certificate getCertificateFromSocketConnection(String host,Integer port) {
		DCTrustManager tm = null;
		SSLSocket socket = null;
		try
		{
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			String tlsProtocol = "TLSv1.3";
			SSLContext sslContext = SSLContext.getInstance(tlsProtocol);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);
			X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
			tm = new DCTrustManager(defaultTrustManager);
			sslContext.init(null, new TrustManager[] { tm }, null);
			SSLSocketFactory factory = sslContext.getSocketFactory();
			logger.log(Level.INFO, "Opening connection to {0}:{1}...", new Object[] { host, port });
			socket = (SSLSocket) factory.createSocket(host, port);
			socket.setSoTimeout(10000);
			logger.log(Level.INFO, "Starting SSL handshake...");
			socket.startHandshake();
			socket.close();
			logger.log(Level.INFO, "No errors, certificate is already trusted");
		} catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while getting scoket connection ", ex);
			if(tm == null) {
				logger.log(Level.WARNING,"DCTrustManger is null");
			}
		} finally {
			if(socket != null) {
				try {
					socket.close();
				}catch(Exception e) {
					logger.log(Level.INFO,"Error while closing the socket.",e);
				}
			}
		}
		X509Certificate cert = tm.getCertificateChain()[0];
		return cert;
	}

}
