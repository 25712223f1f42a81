/*
 * Holds a user's login identity and device details, with fallbacks applied on read or write. The
 * full constructor and setDeviceType accept only the mobile and pad device types and store mobile
 * for any other value, while the copy constructor takes every field as it is. getLanguage,
 * getUserAccount and getApplicationId return defaults when the stored value is empty. Of these,
 * only getUserAccount writes its default back into the field.
 */
package com.huawei.imsdk;

import android.text.TextUtils;

import java.util.Locale;
import java.util.Random;

/**
 * User info class.
 */
public class HwMUserInfo {
    private String userAccount;

    private String displayName;

    private String loginToken;

    private String applicationId;

    /**
     * Stored as given; getLanguage substitutes a value only when this is null or empty.
     */
    private String language;

    private String deviceId;

    private String deviceName;

    /**
     * Stays 0 after the no-argument constructor, because that path skips the mobile-or-pad check.
     */
    private byte deviceType;

    /**
     * HWMUserInfo
     * @param userAccount Normal
     * @param displayName Normal
     * @param loginToken Normal
     * @param applicationId Normal
     * @param deviceId Normal
     * @param language Normal
     * @param deviceName Normal
     * @param deviceType Normal
     */
    public HwMUserInfo(String userAccount, String displayName, String loginToken, String applicationId,
                       String deviceId, String language, String deviceName, byte deviceType) {
        this.userAccount = userAccount;
        this.displayName = displayName;
        this.loginToken = loginToken;
        this.applicationId = applicationId;
        this.deviceId = deviceId;
        this.language = language;
        this.deviceName = deviceName;
        // only mobile and pad types are accepted, anything else falls back to mobile
        if(deviceType == HwMCommonDefines.DEVICE_TYPE_MOBILE || deviceType == HwMCommonDefines.DEVICE_TYPE_PAD)
        {
            this.deviceType = deviceType;
        }
        else
        {
            this.deviceType = HwMCommonDefines.DEVICE_TYPE_MOBILE;
        }
    }
    

    /**
     * HWMUserInfo
     * @param data Normal
     */
    public HwMUserInfo(HwMUserInfo data) {
        this.userAccount = data.userAccount;
        this.displayName = data.displayName;
        this.loginToken = data.loginToken;
        this.applicationId = data.applicationId;
        this.deviceId = data.deviceId;
        this.language = data.language;
        this.deviceName = data.deviceName;
        // Copied as-is, without the mobile-or-pad check.
        this.deviceType = data.deviceType;
    }

    /**
     * HWMUserInfo
     */
    public HwMUserInfo() {
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getLanguage() {
        // An empty language is not stored; it is worked out from the default locale on every call.
        // A locale with language zh and country CN, compared in lowercase as "zh-cn", gives "ZH",
        // and any other locale, such as en-US, gives "EN".
        if (TextUtils.isEmpty(this.language)) {
            String curlanguage = "";
            Locale locale = Locale.getDefault();
            if ((locale.getLanguage() + "-" + locale.getCountry()).toLowerCase().equals("zh-cn")) {
                curlanguage = "ZH";
            } else {
                curlanguage = "EN";
            }
            return curlanguage;
        }
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
    }

    public String getUserAccount() {
        // The fallback is stored in the field, so later calls return the same value.
        if (TextUtils.isEmpty(userAccount)) {
            userAccount = "anonymous_" + new Random(100);
        }
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getApplicationId() {
        // A null or empty application ID reads back as "2", and the field itself is left empty.
        if (TextUtils.isEmpty(applicationId)) {
            return "2";
        } else {
            return applicationId;
        }
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public byte getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(byte deviceType) {
        // Same rule as the full constructor: any value other than mobile or pad is stored as
        // mobile.
        if(deviceType == HwMCommonDefines.DEVICE_TYPE_MOBILE || deviceType == HwMCommonDefines.DEVICE_TYPE_PAD)
        {
            this.deviceType = deviceType;
        }
        else
        {
            this.deviceType = HwMCommonDefines.DEVICE_TYPE_MOBILE;
        }
    }
}
