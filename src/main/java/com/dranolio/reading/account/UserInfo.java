/*
 * Mutable account profile that AccountManager turns to and from JSON with Gson. extras is a string
 * map that the login flow fills with tokens and ids and that AccountManager writes out as cookies.
 */
package com.dranolio.reading.account;

import java.util.HashMap;
import java.util.Map;

public class UserInfo {

    private String userId;
    private String nickName;
    private String icon;

    /**
     * Initialized here so that a newly constructed profile has an empty extras map rather than
     * null.
     */
    private Map<String, String> extras = new HashMap<>();

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
    
    public Map<String, String> getExtras() {
        return extras;
    }
}
