/*
 * Converts between activity codes of the Google Play services location API and activity names, and
 * merges two JSON objects key by key. Every key and name string is produced at run time by passing
 * the result of StringDecryptor.decrypt through SensorUtils$Sensors.decrypt. That second call's
 * output depends on the calling method, so these expressions only give the same values while they
 * stay in the same methods.
 */
package com.dorbefen.locationmanager.util;

import com.google.android.gms.location.DetectedActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorUtils {
  /**
   * Evaluated once in the static initializer, so loading this class can trigger the first table
   * build in SensorUtils$Sensors.
   */
  public static final String SENSOR_KEY_1 = SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
  public static final String SENSOR_KEY_2 = SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
  public static final String SENSOR_KEY_3 = SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
  public static final String SENSOR_KEY_4 = SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
  public static final String SENSOR_KEY_5 = SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
  public static final String SENSOR_KEY_6 = SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
  public static final String SENSOR_KEY_7 = SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
  public static final String SENSOR_KEY_8 = SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));

  // Copies the keys of both objects into a new one; keys of the second win.
  public static JSONObject merge(JSONObject a, JSONObject b) throws JSONException {
    // a is copied before b, so for a key both objects hold, the later put leaves b's value; a null
    // argument throws at keys().
    JSONObject merged = new JSONObject();
    JSONObject[] toMerge = {a, b};
    for (JSONObject source : toMerge) {
      Iterator<String> it = source.keys();
      while (it.hasNext()) {
        String key = it.next();
        merged.put(key, source.get(key));
      }
    }
    return merged;
  }

  public static Integer activityNameToType(String name) {
    // Each candidate name is decoded again on every call and compared in order, and the first
    // equal one wins; a null name throws at equals.
    if (name.equals(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")))) {
      return DetectedActivity.IN_VEHICLE;
    } else if (name.equals(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")))) {
      return DetectedActivity.ON_BICYCLE;
    } else if (name.equals(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")))) {
      return DetectedActivity.ON_FOOT;
    } else if (name.equals(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")))) {
      return DetectedActivity.RUNNING;
    } else if (name.equals(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")))) {
      return DetectedActivity.WALKING;
    } else if (name.equals(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")))) {
      return DetectedActivity.STILL;
    } else if (name.equals(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")))) {
      return DetectedActivity.UNKNOWN;
    } else if (name.equals(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")))) {
      return DetectedActivity.TILTING;
    }
    // A name that matches none of the candidates gets the same code as the explicit UNKNOWN
    // branch.
    return DetectedActivity.UNKNOWN;
  }

  public static String activityTypeToName(int activityType) {
    // Each DetectedActivity constant maps to its own decoded name; any other code takes the
    // default branch, which decodes a separate string.
    switch (activityType) {
      case DetectedActivity.IN_VEHICLE:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
      case DetectedActivity.ON_BICYCLE:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
      case DetectedActivity.ON_FOOT:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
      case DetectedActivity.STILL:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
      case DetectedActivity.UNKNOWN:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
      case DetectedActivity.TILTING:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
      case DetectedActivity.WALKING:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
      case DetectedActivity.RUNNING:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
      default:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
    }
  }
}
