/*
 * Read-only holder of the icon, user id, nickname, and business token and type. No code here
 * assigns the fields, so each getter returns null unless they are filled in from outside.
 */
package com.dranolio.reading.model;

/**
 * The user returned for an OAuth code.
 */
public class LoginInfo {

    private String icon;
    private String userId;
    private String nickName;
    private String business_token;
    private String business_type;

    public String getIcon() {
        return icon;
    }

    public String getUserId() {
        return userId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getBusiness_token() {
        return business_token;
    }

    public String getBusiness_type() {
        return business_type;
    }
}
