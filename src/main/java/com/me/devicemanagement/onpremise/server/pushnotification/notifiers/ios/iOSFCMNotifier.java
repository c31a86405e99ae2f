/*
 * Turns a Notification into an APNs-targeted FCM multicast message for iOS devices and records the
 * count of each send outcome under fixed tracking keys. It supplies the iOS device tokens and ids
 * to the shared send flow in FCMNotifier. The alert, sound and flags go in the APNs block, while
 * the custom data sits at the top level of the message.
 */
package com.me.devicemanagement.onpremise.server.pushnotification.notifiers.ios;

import com.google.firebase.messaging.ApnsConfig;
import com.google.firebase.messaging.Aps;
import com.google.firebase.messaging.ApsAlert;
import com.google.firebase.messaging.MulticastMessage;
import com.me.devicemanagement.framework.server.pushnotification.notification.Notification;
import com.me.devicemanagement.onpremise.server.pushnotification.FcmMETrackerUtil;
import com.me.devicemanagement.onpremise.server.pushnotification.notifiers.FCMNotifier;

import java.util.ArrayList;
import java.util.List;

public class iOSFCMNotifier extends FCMNotifier {

  /**
   * Task name that FCMNotifier.notifyAsync hands to the scheduler for iOS sends.
   */
  String ASYNC_TASK_NAME = "FCM_IOS_TASK";
  public static String FCM_IOS_SUCCESS = "FCM_IOS_SUCCESS";
  public static String FCM_IOS_FAILURE = "FCM_IOS_FAILURE";
  public static String FCM_IOS_NOT_REGISTERED = "FCM_IOS_NOT_REGISTERED";

  @Override
  public MulticastMessage buildFCMNotificationMessage(Notification notification, List<String> iosDeviceTokens) {
    ApsAlert.Builder apsAlert = ApsAlert.builder();
    // Title and body are set only when present, so a null field is left out of the alert rather
    // than sent.
    if (notification.getInfo().getTitle() != null) {
      apsAlert.setTitle(notification.getInfo().getTitle());
    }
    if (notification.getInfo().getMessage() != null) {
      apsAlert.setBody(notification.getInfo().getMessage());
    }
    Aps.Builder aps = Aps.builder();
    aps.setAlert(apsAlert.build());
    // Both flags are always set, marking every message for background delivery and letting the app
    // modify it before display.
    aps.setContentAvailable(true);
    aps.setMutableContent(true);
    if (notification.getInfo().getSound() != null) {
      aps.setSound(notification.getInfo().getSound());
    }
    ApnsConfig apnsConfig = ApnsConfig.builder()
      .setAps(aps.build())
      .build();
    // Data entries go on the multicast message itself, not in the APNs config. Unlike the Android
    // message, the data has no "msg" entry, and the payload, title and sound are always added.
    return MulticastMessage.builder()
      .setApnsConfig(apnsConfig)
      .putData("time", Long.toString(notification.getTime()))
      .putData("addInfo", notification.getInfo().getPayload().toString())
      .putData("title", notification.getInfo().getTitle())
      .putData("sound", notification.getInfo().getSound())
      .addAllTokens(iosDeviceTokens)
      .build();
  }

  @Override
  public String getAsyncTaskName() {
    return ASYNC_TASK_NAME;
  }

  @Override
  public ArrayList<String> getDeviceTokens(Notification notification) {
    return notification.getIOSDeviceTokens();
  }

  @Override
  public ArrayList<Long> getDeviceIds(Notification notification) {
    return notification.getIOSDeviceIds();
  }

  @Override
  public void onNotificationSuccess(ArrayList<String> successDevices) {
    // Only the number of tokens in each outcome is recorded, not the tokens.
    FcmMETrackerUtil.addOrUpdateMeTrackingData(FCM_IOS_SUCCESS, successDevices.size());
  }

  @Override
  public void onNotificationFailed(ArrayList<String> failureDevices) {
    FcmMETrackerUtil.addOrUpdateMeTrackingData(FCM_IOS_FAILURE, failureDevices.size());
  }

  @Override
  public void onReRegisterDevice(ArrayList<String> reRegisterDevices) {
    FcmMETrackerUtil.addOrUpdateMeTrackingData(FCM_IOS_NOT_REGISTERED, reRegisterDevices.size());
  }
}
