/*
 * Wraps one stored location record, holding its row id, uuid, timestamp and a parsed JSON body,
 * and passes unlock and destroy requests back to the LocationDAO it came from. The body text is
 * parsed once, in the constructor. If parsing fails, the error is logged and json stays null.
 */
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.data.database.LocationDAO;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationModel {
    private String uuid;
    private String timestamp;

    public Integer id = null;
    /**
     * Holds either a JSONObject or a JSONArray, so callers must check the type before casting.
     */
    public Object json = null;
    public boolean destroyed = false;

    private LocationDAO dao = null;
    public LocationModel(LocationDAO dao, Integer id, String uuid, String timestamp, String content) {
        this.dao = dao;
        this.id = id;
        this.uuid = uuid;
        this.timestamp = timestamp;

        try {
            // The first character picks the parser: '{' gives an object, '[' an array, and
            // anything else is treated as a parse failure.
            switch (content.charAt(0)) {
                case '{':
                    this.json = new JSONObject(content);
                    break;
                case '[':
                    this.json = new JSONArray(content);
                    break;
                default:
                    throw new JSONException(StringDecryptor.decrypt(StringDecoder.decode("")));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(StringDecryptor.decrypt(StringDecoder.decode("")) + e.getMessage()));
            e.printStackTrace();
        }
    }

    public Boolean unlock() {
        return this.dao.unlock(this);
    }

    /**
     * The flag is set before the DAO call, so it stays true even when the DAO returns false.
     */
    public Boolean destroy() {
        this.destroyed = true;
        return dao.destroy(this);
    }

    public Integer getId() {
        return id;
    }

    public Object getJson() {
        return json;
    }

    public String getUUID() { return this.uuid; }

    public String getTimestamp() {
        return this.timestamp;
    }
}
