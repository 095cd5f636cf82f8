// Stand-in for Firebase Cloud Messaging's RemoteMessage: the message's fields as a bundle, the
// notification part under "gcm.n." keys and the data part under all other keys.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
  static final String NOTIFICATION_PREFIX = "gcm.n.";
  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle == null ? new Bundle() : bundle;
  }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String key : bundle.keySet()) {
      if (!key.startsWith(NOTIFICATION_PREFIX)) {
        data.put(key, bundle.getString(key));
      }
    }
    return data;
  }

  public Notification getNotification() {
    for (String key : bundle.keySet()) {
      if (key.startsWith(NOTIFICATION_PREFIX)) {
        return new Notification(bundle);
      }
    }
    return null;
  }

  public static class Notification {
    private final Bundle bundle;

    Notification(Bundle bundle) {
      this.bundle = bundle;
    }

    public String getTitle() {
      return bundle.getString(NOTIFICATION_PREFIX + "title");
    }

    public String getBody() {
      return bundle.getString(NOTIFICATION_PREFIX + "body");
    }

    public String getTag() {
      return bundle.getString(NOTIFICATION_PREFIX + "tag");
    }
  }
}
