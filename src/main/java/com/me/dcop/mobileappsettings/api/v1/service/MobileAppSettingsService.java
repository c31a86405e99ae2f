/*
 * Builds the data behind the mobile app settings page for one user: the user name, a server mode
 * fixed to https, the server address and port, and a login QR code sent as Base64 PNG text. The
 * address and port come from the NAT configuration when it holds any property, and otherwise from
 * the server's own FQDN and SSL port. The QR payload is JSON holding both addresses, the port, a
 * temporary token for the user and the secure gateway flag. Failures after the user name is stored
 * are logged and turned into an internal-server-error DCAPIException.
 */
package com.me.dcop.mobileappsettings.api.v1.service;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dcop.mobileappsettings.core.MobileAppSettingsConstants;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.general.UtilAccessAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.onpremise.login.core.MobileAppServiceUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

public class MobileAppSettingsService {
	private static final Logger logger = Logger.getLogger("AdminLogger");

	public Map<String, String> getMobileAppSettingsPageDetails(DCUser dcUser) throws DCAPIException {

		Map<String, String> mobileAppPageDetails = new HashMap<>();
		mobileAppPageDetails.put(MobileAppSettingsConstants.USER_NAME, dcUser.getName());

		UtilAccessAPI utilAccessAPI = ApiFactoryProvider.getUtilAccessAPI();
		try {
			Properties natProps = ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
			String primaryFqdn;
			String port;

			// Any NAT property at all selects this branch; the port goes through String.valueOf,
			// so it becomes text whatever type the property holds.
			if (natProps.size() > 0) {
				primaryFqdn = (String) natProps.get(MobileAppSettingsConstants.NAT_ADDRESS);
				port = String.valueOf(natProps.get(MobileAppSettingsConstants.NAT_HTTPS_PORT));
			} else {
				primaryFqdn = utilAccessAPI.getServerFQDNName();
				port = String.valueOf(utilAccessAPI.getSSLPort());
			}
			String secondaryFqdn;
			// If the server IP lookup throws, the primary address doubles as the secondary one, so
			// the page still loads.
			try {
				Hashtable ipHash = SyMUtil.getServerIPs();
				secondaryFqdn = (String) ipHash.get("primaryIP");// No I18N
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to get primary IP, replacing with FQDN instead", e); // NO I18N
				secondaryFqdn = primaryFqdn;
			}

			mobileAppPageDetails.put(MobileAppSettingsConstants.SERVER_MODE, MobileAppSettingsConstants.HTTPS);
			mobileAppPageDetails.put(MobileAppSettingsConstants.FQDN_NAME, primaryFqdn);
			mobileAppPageDetails.put(MobileAppSettingsConstants.WEBSERVER_PORT, port);

			// The token is looked up by user ID and travels only inside the QR code, not as a
			// separate map entry.
			String tempToken = MobileAppServiceUtil.getTempToken(dcUser.getUserID());

			JSONObject qrCodeData = new JSONObject();
			qrCodeData.put("primary_fqdn", primaryFqdn);// No I18N
			qrCodeData.put("secondary_fqdn", secondaryFqdn);// No I18N
			qrCodeData.put("port", port);// No I18N
			qrCodeData.put("tempAuthToken", tempToken);
			// The gateway check runs twice: the JSON gets the boolean and the map gets its string
			// form, as in "true".
			qrCodeData.put("isSgsEnabled", ApiFactoryProvider.getUtilAccessAPI().isSecureGatewayServerConfigured());
			// A null return from generateQRCodeAsBase64 leaves LOGIN_QR_CODE mapped to null,
			// because HashMap accepts null values.
			String qrCodeBase64 = generateQRCodeAsBase64(qrCodeData.toString());
			mobileAppPageDetails.put(MobileAppSettingsConstants.LOGIN_QR_CODE, qrCodeBase64);
			mobileAppPageDetails.put("isSgsEnabled", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().isSecureGatewayServerConfigured()));

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error occurred while retrieving mobile app settings", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, DCAPIErrorCodes.INTERNAL_ERROR, "dc.rest.api_internal_error", new String[0]);
		}
		return mobileAppPageDetails;
	}

	/**
	 * Encodes the text as a QR BitMatrix, renders it to an image, writes that as PNG into memory
	 * and Base64-encodes the bytes. An exception in either stage is logged and the method returns
	 * null instead of throwing, so callers must allow for a null result.
	 */
	private static String generateQRCodeAsBase64(String content) {
		BufferedImage bufferedImage = null;
		try {
			int height = 200; // NO I18N
			int width = 200; // NO I18N

			Writer writer = new QRCodeWriter();
			// Both sides are 200, so the image is square whichever argument is read as width.
			BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, height, width);
			bufferedImage = MatrixToImageWriter.toBufferedImage(matrix);

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception in generating QR Code", ex);// NO I18N
		}

		if (bufferedImage == null) {
			logger.log(Level.SEVERE, "QR Code not generated, BufferedImage is null.");// NO I18N
			return null;
		}

		String encodedString = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(bufferedImage, "png", baos);// NO I18N
			// Base64 output is plain ASCII, so building the String with the platform charset
			// leaves the text unchanged.
			encodedString = new String(Base64.encodeBase64(baos.toByteArray()));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in converting image to Base64", e);// NO I18N
		}
		return encodedString;
	}
}
