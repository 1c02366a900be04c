/*
 * Decides whether an incoming Firebase message came from the tracker by comparing its tag with a
 * fixed string. The tag comes from the notification or, when there is no notification, from the
 * data map's "tag" entry. Such a message is offered to the "iam.push.message" plugin and, unless
 * that returns RESULT_OK, a plain "push.message" event gated by "useTrackPush" is submitted.
 * Returns true only for tracker messages.
 */
package com.mirolio.appreneur;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class NFirebaseCloudMessageTracker {
  public final static String DEFAULT_CHANNEL_ID = "appreneur";

  public static boolean checkTrackerSelfPushMessage(RemoteMessage message) {
    boolean isSelfMessage = false;
    if (message != null) {
      String tag = null;
      RemoteMessage.Notification noti = message.getNotification();
      if (noti != null) {
        tag = noti.getTag();
        // When a notification is present its tag decides alone; the data map is checked only when
        // there is no notification.
        isSelfMessage = "https://tracker.example".equals(tag);
      } else {
        Map<String, String> data = message.getData();
        if(data != null) {
          tag = data.get("tag");
          isSelfMessage = "https://tracker.example".equals(tag);
        }
      }

      if (isSelfMessage) {
        Debug.println("Tracker Self Message");
        
        Object result = NTracker.instance().perform("iam.push.message", message, new NPlugin.NPluginCallback() {
          @Override
          public void complete(String event, Object parameters, Throwable error) {
          }
        });
        if (!NPlugin.RESULT_OK.equals(result)) {
          NTracker.instance(). _track("push.message", NTracker.isTrackEnabled("useTrackPush")).submit();
        }
      }
    }
    return isSelfMessage;
  }
}
