/*
 * Turns a Notification into an Android-targeted FCM multicast message and records how many tokens
 * succeeded, failed or need re-registration. It supplies the Android device tokens and ids to the
 * shared send flow in FCMNotifier. The three outcome callbacks store only the size of each list
 * under fixed tracking keys, not the tokens themselves.
 */
package com.me.devicemanagement.onpremise.server.pushnotification.notifiers.android;

import com.google.firebase.messaging.AndroidConfig;
import com.google.firebase.messaging.AndroidNotification;
import com.google.firebase.messaging.MulticastMessage;
import com.me.devicemanagement.framework.server.pushnotification.common.NotificationPriority;
import com.me.devicemanagement.framework.server.pushnotification.notification.Notification;
import com.me.devicemanagement.onpremise.server.pushnotification.FcmMETrackerUtil;
import com.me.devicemanagement.onpremise.server.pushnotification.notifiers.FCMNotifier;

import java.util.ArrayList;
import java.util.List;

public class AndroidFCMNotifier extends FCMNotifier {

  /**
   * Task name that FCMNotifier.notifyAsync hands to the scheduler for Android sends.
   */
  String ASYNC_TASK_NAME = "FCM_ANDROID_TASK";
  /**
   * Tracking keys under which each outcome count is added or updated.
   */
  public static String FCM_ANDROID_SUCCESS = "FCM_ANDROID_SUCCESS";
  public static String FCM_ANDROID_FAILURE = "FCM_ANDROID_FAILURE";
  public static String FCM_ANDROID_NOT_REGISTERED = "FCM_ANDROID_NOT_REGISTERED";

  @Override
  public MulticastMessage buildFCMNotificationMessage(Notification notification, List<String> androidDeviceTokens) {
    AndroidNotification.Builder androidNotification = AndroidNotification.builder();
    androidNotification.setTitle(notification.getInfo().getTitle());
    androidNotification.setBody(notification.getInfo().getMessage());
    // Any priority other than HIGH, including null, is sent as DEFAULT.
    if(notification.getPriority() == NotificationPriority.HIGH) {
      androidNotification.setPriority(AndroidNotification.Priority.HIGH);
    } else {
      androidNotification.setPriority(AndroidNotification.Priority.DEFAULT);
    }

    AndroidConfig.Builder androidConfig = AndroidConfig.builder();
    // The collapse key is set only when a collapse id exists. Otherwise each message stays
    // separate instead of replacing a pending one with the same key.
    if(notification.getInfo().getCollapseID() != null) {
      androidConfig.setCollapseKey(notification.getInfo().getCollapseID());
    }
    // FCM data values are strings, so the notification time is converted. For example, 1500
    // becomes "1500".
    androidConfig.putData("time", Long.toString(notification.getTime()));
    // The message, title and sound are copied into the data map only when a payload exists.
    // Without a payload, the app receives just the time and the visible notification.
    if (notification.getInfo().getPayload() != null) {
      androidConfig.putData("addInfo", notification.getInfo().getPayload().toString());
      androidConfig.putData("msg", notification.getInfo().getMessage());
      androidConfig.putData("title", notification.getInfo().getTitle());
      androidConfig.putData("sound", notification.getInfo().getSound());
    }
    // The visible notification is attached inside the Android config rather than at the message's
    // top level, so it applies only to Android delivery.
    androidConfig.setNotification(androidNotification.build());

    // One multicast message fans out to every token in the list.
    return MulticastMessage.builder()
      .setAndroidConfig(androidConfig.build())
      .addAllTokens(androidDeviceTokens)
      .build();
  }

  @Override
  public String getAsyncTaskName() {
    return ASYNC_TASK_NAME;
  }

  @Override
  public ArrayList<String> getDeviceTokens(Notification notification) {
    return notification.getAndroidDeviceTokens();
  }

  @Override
  public ArrayList<Long> getDeviceIds(Notification notification) {
    return notification.getAndroidDeviceIds();
  }

  @Override
  public void onNotificationSuccess(ArrayList<String> successDevices) {
    FcmMETrackerUtil.addOrUpdateMeTrackingData(FCM_ANDROID_SUCCESS, successDevices.size());
  }

  @Override
  public void onNotificationFailed(ArrayList<String> failureDevices) {
    FcmMETrackerUtil.addOrUpdateMeTrackingData(FCM_ANDROID_FAILURE, failureDevices.size());
  }

  @Override
  public void onReRegisterDevice(ArrayList<String> reRegisterDevices) {
    FcmMETrackerUtil.addOrUpdateMeTrackingData(FCM_ANDROID_NOT_REGISTERED, reRegisterDevices.size());
  }
}
