/*
 * Parses a JSON array of string maps describing authorized services and answers whether a given
 * service type is active in it. Each has method scans the parsed list and stops at the first entry
 * whose serviceType matches its own string and whose active value is true.
 */
package com.priravel.browser.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class ServiceAuthList {

    private List<HashMap<String, String>> services;

    public ServiceAuthList(String jsonString) {
        Type token = new TypeToken<List<HashMap<String, String>>>(){}.getType();
        Gson mapper = new Gson();
        services = mapper.fromJson(jsonString, token);
    }

    public boolean hasSugarSync() {
        for (HashMap<String,String> service : services) {
            if (TextUtils.equals(service.get("serviceType"), "com.sugarsync")
                    && Boolean.parseBoolean(service.get("active"))) {
                return true;
            }
        }
        return false;
    }

    public boolean hasDropbox() {
        for (HashMap<String ,String> service : services ) {
            if ( TextUtils.equals(service.get("serviceType"), "com.dropbox")
                    && Boolean.parseBoolean(service.get("active"))) {
                return true;
            }
        }
        return false;
    }

    public boolean hasGoogleDrive() {
        for (HashMap<String, String> service: services) {
            if ( TextUtils.equals(service.get("serviceType"), "com.google.drive")
                    && Boolean.parseBoolean(service.get("active"))) {
                return true;
            }
        }
        return false;
    }

    public boolean hasDatabox() {
        for (HashMap<String,String> service: services ) {
            if (TextUtils.equals(service.get("serviceType"), "com.databox")
                    && Boolean.parseBoolean(service.get("active"))) {
                return true;
            }
        }
        return false;
    }
}
