package com.dorbefen.locationmanager.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorUtils {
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
    JSONObject merged = new JSONObject();
    JSONObject[] toMerge = {a, b};
    for (JSONObject toMerge1 : toMerge) {
      Iterator it = toMerge1.keys();
      while (it.hasNext()) {
        String key = (String) it.next();
        merged.put(key, toMerge1.get(key));
      }
    }
    return merged;
  }

  public static Integer sensorNameToType(String name) {
    if (name.equals(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")))) {
      return 0;
    } else if (name.equals(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")))) {
      return 1;
    } else if (name.equals(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")))) {
      return 2;
    } else if (name.equals(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")))) {
      return 8;
    } else if (name.equals(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")))) {
      return 7;
    } else if (name.equals(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")))) {
      return 3;
    } else if (name.equals(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")))) {
      return 4;
    } else if (name.equals(SensorUtils$Sensors.decrypt(StringDecryptor.decrypt("")))) {
      return 5;
    }
    return 4;
  }

  public static String sensorTypeToName(int sensorType) {
    switch (sensorType) {
      case 0:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
      case 1:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
      case 2:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
      case 3:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
      case 4:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
      case 5:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
      case 7:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
      case 8:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
      default:
        return SensorUtils$Sensors.decrypt(StringDecryptor.decrypt(""));
    }
  }
}
