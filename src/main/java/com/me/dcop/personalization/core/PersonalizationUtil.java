/*
 * Manages per-user profile pictures stored as PNG files under the client data directory: a full
 * image in user_full_profile and a cropped one in user_profile, both named by the login id.
 * saveUserImage validates the crop parameters, optionally replaces the full image with a newly
 * uploaded file, scales the full image to the requested display size, crops it, writes both files,
 * then bumps a usage counter row and logs an event. getUserImage reads one of the two files back
 * as PNG bytes for a response, and deleteUserImage removes both. The methods share only this file
 * layout and the ProfilePictureUsageDetails table.
 */
package com.me.dcop.personalization.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.server.admin.CustomerInfoUtil;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;
import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.ImageIOUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.ws.rs.core.Response;

public class PersonalizationUtil {

	private static Logger logger = Logger.getLogger(PersonalizationUtil.class.getName());

	public PersonalizationUtil() {
	}

	/**
	 * Copies the uploaded file into the full-image slot; the cropped image is not produced here
	 * but later by saveUserImage from this new full image. Any failure is logged and rethrown as a
	 * 500 DCAPIException with code 70601.
	 */
	public static void saveUploadedFile(File userImage,Long loginId) throws DCAPIException {
		try {
            String parentDir = DCMetaDataUtil.getInstance().getClientDataParentDir();
            String croppedImageFilePath = parentDir + File.separator + "user_images" + File.separator + "user_profile" + File.separator + loginId + ".png";
			String fullImageFilePath = parentDir + File.separator + "user_images" + File.separator + "user_full_profile" + File.separator + loginId + ".png";
			boolean oldCroppedImageExists = ApiFactoryProvider.getFileAccessAPI().isFileExists(croppedImageFilePath);
			boolean oldFullImageExists = ApiFactoryProvider.getFileAccessAPI().isFileExists(fullImageFilePath);
			// If either old file exists, both are deleted, so a crop made from the previous upload
			// is not left beside the new full image.
			if (oldCroppedImageExists || oldFullImageExists) {
				ApiFactoryProvider.getFileAccessAPI().deleteFile(croppedImageFilePath);
				ApiFactoryProvider.getFileAccessAPI().deleteFile(fullImageFilePath);
			}
			ApiFactoryProvider.getFileAccessAPI().copyFile(userImage.getAbsolutePath(), fullImageFilePath);
        } catch (Exception ex) {
			logger.log(Level.WARNING, "Exception while saveUploadedFile ", ex);
			throw new DCAPIException(Response.Status.INTERNAL_SERVER_ERROR, 70601L, "dc.rest.api.profilepic.error");
        }
	}

	/**
	 * Looks up the row for this user whose PARAM_NAME is "Profile Picture"; if found, its
	 * PARAM_VALUE is parsed and stored plus one (e.g. "3" becomes 4), otherwise a new row with the
	 * value 1 is inserted. Exceptions are logged and not rethrown, so a counter failure does not
	 * fail the picture save.
	 */
	public static void addOrUpdateProfilePictureUsedCount(String loginName,Long userId) throws Exception {
		try {
			logger.log(Level.INFO, "Inside addOrUpdateProfilePictureUsedCount method");
			int usedCount = 1;
			DataObject dataObject = null;
			Row row = null;
			Criteria criteria = new Criteria(Column.getColumn("ProfilePictureUsageDetails", "USER_ID"), userId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ProfilePictureUsageDetails", "PARAM_NAME"), "Profile Picture", QueryConstants.EQUAL, false));
			dataObject = SyMUtil.getPersistence().get("ProfilePictureUsageDetails", criteria);
			if (dataObject != null && !dataObject.isEmpty()) {
				row = dataObject.getFirstRow("ProfilePictureUsageDetails");
				// A PARAM_VALUE that is not an integer throws here, lands in the catch, and leaves
				// the stored count unchanged.
				usedCount = Integer.parseInt(row.get("PARAM_VALUE").toString());
				usedCount ++;
				row.set("USER_ID", userId);
				row.set("PARAM_NAME", "Profile Picture");
				row.set("PARAM_VALUE", usedCount);
				dataObject.updateRow(row);
				SyMUtil.getPersistence().update(dataObject);
				logger.log(Level.INFO, loginName + " user changes profile picture for " + usedCount + " times");
			} else {
				row = new Row("ProfilePictureUsageDetails");
				row.set("USER_ID", userId);
				row.set("PARAM_NAME", "Profile Picture");
				row.set("PARAM_VALUE", usedCount);
				dataObject = SyMUtil.getPersistence().constructDataObject();
				dataObject.addRow(row);
				SyMUtil.getPersistence().add(dataObject);
				logger.log(Level.INFO, "Profile picture set for user " + loginName);
			}
		} catch (final Exception ex) {
			logger.log(Level.SEVERE, "Exception in add or update profile picture used count", ex);
		}
	}

	/**
	 * Full flow for saving a picture: validate input, ensure folders, optionally take a new
	 * upload, scale and crop, write both PNGs, then record the count and the event.
	 */
	public static void saveUserImage(Map<String,String> imageDetails,DCUser dcUser) throws Exception {
		Map<String,Object> validatedData=validateUserDataFromRequest(imageDetails);
		Long loginId=dcUser.getLoginID();
		String userName=dcUser.getName();
		// Each cast finds a value because validateUserDataFromRequest throws unless all seven keys
		// were present and parsed.
		boolean isEditImage=(Boolean) validatedData.get("isEditImage");
		int x=(Integer) validatedData.get("x"); 
		int y=(Integer) validatedData.get("y");
		int width=(Integer) validatedData.get("cropWidth");
		int height=(Integer) validatedData.get("cropHeight"); 
		int currentWidth=(Integer) validatedData.get("currentWidth");
		int currentHeight=(Integer) validatedData.get("currentHeight");
        String parentDir = DCMetaDataUtil.getInstance().getClientDataParentDir();
		File fullImagePath = new File(parentDir + File.separator + "user_images" + File.separator + "user_full_profile" +
                File.separator + loginId + ".png");
		File cropPath = new File(parentDir + File.separator + "user_images" + File.separator + "user_profile" +
                File.separator + loginId + ".png");
        String croppedImageFolderPath = parentDir + File.separator + "user_images" + File.separator + "user_profile";
        String fullImageFolderPath = parentDir + File.separator + "user_images" + File.separator + "user_full_profile";
		// Both folders are created first so that copyFile and the ImageIO writes below have an
		// existing target directory.
		boolean croppedImageFolderExists = ApiFactoryProvider.getFileAccessAPI().isFileExists(croppedImageFolderPath);
		boolean fullImageFolderPathExists = ApiFactoryProvider.getFileAccessAPI().isFileExists(fullImageFolderPath);
		if (!croppedImageFolderExists) {
			ApiFactoryProvider.getFileAccessAPI().createDirectory(croppedImageFolderPath);
		}
		if (!fullImageFolderPathExists) {
			ApiFactoryProvider.getFileAccessAPI().createDirectory(fullImageFolderPath);
		}
		// A new upload, identified by fileID, replaces the full image only when not editing; when
		// editing, the existing full image is reused and only the crop changes. A missing fileID
		// makes Long.parseLong throw a NumberFormatException.
		if(!isEditImage) {
			Long fileID=Long.parseLong(imageDetails.get("fileID"));
			File userImage=getUploadedFile(fileID);
			if(userImage==null) {
			 	throw new DCAPIException(Response.Status.BAD_REQUEST,DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "ems.rest.api_insufficient_input_params",new String[] {"imageFile"});
		}
			saveUploadedFile(userImage, loginId);
		}
		BufferedImage image = ImageIOUtil.getBufferedImage(ApiFactoryProvider.getFileAccessAPI().readFileContentAsArray(fullImagePath.getPath()));
			// TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so such images are
			// drawn into an ARGB canvas instead.
			BufferedImage outputImage = new BufferedImage(currentWidth, currentHeight, image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
			Graphics2D g2d = outputImage.createGraphics();
		// The whole full image is scaled to currentWidth by currentHeight, so x, y, cropWidth and
		// cropHeight are in coordinates of that displayed size; e.g. a 1000x800 source shown at
		// 500x400 with a 200x200 crop at 100,50 covers the source region 400x400 at 200,100.
		g2d.drawImage(image, 0, 0, currentWidth, currentHeight, null);
			g2d.dispose();
			// With a zero or negative crop width or height, the scaled image is saved uncropped; a
			// region that extends past the scaled bounds makes getSubimage throw.
			if (width > 0 && height > 0){
				outputImage = outputImage.getSubimage(x, y, width, height);
			}
		// The unscaled full image is written back as PNG, while the cropped file receives the
		// scaled and cropped result.
		ImageIO.write(image, "png", fullImagePath);
		ImageIO.write(outputImage, "png", cropPath);
		addOrUpdateProfilePictureUsedCount(userName,loginId);
		DCEventLogUtil.getInstance().addEvent(720, userName, null, "dc.admin.profile_picture_saved", null, true);
	}

	/**
	 * Removes both stored files for the user and logs event 721; the result is true whenever no
	 * exception is thrown.
	 */
	public static boolean deleteUserImage(DCUser dcUser) throws Exception{
		Long loginId=dcUser.getLoginID();
		String loginName=dcUser.getName();
        String imagePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "user_images" + File.separator
                + "user_profile" + File.separator + loginId + ".png";
		ApiFactoryProvider.getFileAccessAPI().deleteFile(imagePath);
        imagePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "user_images" + File.separator + "user_full_profile"
                + File.separator + loginId + ".png";
		ApiFactoryProvider.getFileAccessAPI().deleteFile(imagePath);
		DCEventLogUtil.getInstance().addEvent(721, loginName, null, "dc.admin.profile_picture_removed", null, true);
		return true;
	}

	/**
	 * Parses the seven request fields; each one that is null or empty is added to nullList, and a
	 * single BAD_REQUEST naming all of them is thrown at the end. A non-numeric coordinate throws
	 * NumberFormatException before that check, and isEditImage is true only for the text "true",
	 * ignoring case.
	 */
	private static Map<String, Object> validateUserDataFromRequest(Map<String, String> detailsMap) throws DCAPIException{
		String isEditImage = detailsMap.get("isEditImage");
		String x = detailsMap.get("x");
		String y = detailsMap.get("y");
		String width = detailsMap.get("cropWidth");
		String height = detailsMap.get("cropHeight");
		String currentWidth = detailsMap.get("currentWidth");
		String currentHeight = detailsMap.get("currentHeight");
		List<String> nullList = new ArrayList<String>(4);
		
		Map<String,Object> validatedData=new HashMap<String,Object>(10);
		
		if (null != isEditImage && !isEditImage.isEmpty()) {
			validatedData.put("isEditImage",Boolean.parseBoolean(isEditImage)) ;
		} else {
			nullList.add("isEditImage");
		}
		
		if (null != x && !x.isEmpty()) {
			validatedData.put("x",Integer.parseInt(x));
		} else {
			nullList.add("x");
		}
		if (null != y && !y.isEmpty()) {
			validatedData.put("y",Integer.parseInt(y));
		} else {
			nullList.add("y");
		}
		if (null != width && !width.isEmpty()) {
			validatedData.put("cropWidth",Integer.parseInt(width));
		} else {
			nullList.add("cropWidth");
		}
		if (null != height && !height.isEmpty()) {
			validatedData.put("cropHeight",Integer.parseInt(height));
		} else {
			nullList.add("cropHeight");
		}
		if (null != currentWidth && !currentWidth.isEmpty()) {
			validatedData.put("currentWidth",Integer.parseInt(currentWidth));
		} else {
			nullList.add("currentWidth");
		}
		if (null != currentHeight && !currentHeight.isEmpty()) {
			validatedData.put("currentHeight",Integer.parseInt(currentHeight));
		} else {
			nullList.add("currentHeight");
		}
		if (!nullList.isEmpty()) {
			throw new DCAPIException(Response.Status.BAD_REQUEST,DCAPIErrorCodes.INCORRECT_REQUEST_DATA, "ems.rest.api_insufficient_input_params",nullList.toArray(new String[0]));
		}
		return validatedData;
	}

	/**
	 * Tries the current customer id first and falls back to the id for the logged-in user if that
	 * throws; the result is null when both calls fail.
	 */
	private static Long getCustomerId() {
		Long customerID = null;
		try {
			customerID = CustomerInfoUtil.getInstance().getCustomerId();
			return customerID;
		} catch (Exception e) {
			try {
				customerID = CustomerInfoUtil.getInstance().getCustomerIDForLoginUser();
				return customerID;
			} catch (Exception e1) {
				PersonalizationUtil.logger.log(Level.WARNING, "Exception occurred - ", e1);
			}
		}
		return customerID;
	}

	/**
	 * Fetches the upload stored under the "ProfilePicture" category for the current customer; any
	 * exception is logged and turned into null, which saveUserImage reports as a missing imageFile
	 * parameter.
	 */
	private static File getUploadedFile(Long fileID) {
		FileAccess fileAccessUtil = new FileAccess();
		Long customerID = getCustomerId();
		try {
			return fileAccessUtil.getUploadedFile(fileID, customerID, "ProfilePicture");
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching file path", ex);
			return null;
		}
	}

	/**
	 * Chooses the full or cropped file by the flag, decodes it and re-encodes it as PNG into a
	 * byte array returned with status 200. Any failure, including a missing file, becomes
	 * APIException GENERIC0005.
	 */
	public static Response getUserImage(DCUser dcUser, boolean fullImage) throws APIException {
		String imageFilePath;
		Long loginID = dcUser.getLoginID();
		if (fullImage) {
            imageFilePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "user_images" + File.separator + "user_full_profile"
					+ File.separator + loginID + ".png";
		} else {
            imageFilePath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "user_images" + File.separator + "user_profile"
                    + File.separator + loginID + ".png";
		}
        try {
			BufferedImage img = ImageIOUtil.getBufferedImage(ApiFactoryProvider.getFileAccessAPI().readFileContentAsArray(imageFilePath));
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Re-encoding means the response body is always PNG data produced from the decoded
			// image, not the stored bytes as read.
			ImageIO.write(img, "png", os);
			byte[] data = os.toByteArray();
			return Response.ok(data).build();
	} catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting user profile", e);
            throw new APIException("GENERIC0005");
		}
	}
}
