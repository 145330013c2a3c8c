package com.obdaro.paywall.support.iservices;

/**
 * The iservices sign-in service's settings, the {@code "iservices"} object of the paywall config
 * (Gson; see {@link com.obdaro.paywall.PaywallService}). Requests go to {@code url + cgiScript}
 * followed by the service's paths.
 */
public class ConfigData {

    private String url;
    /**
     * The empty default lets url + cgiScript work when the config omits cgiScript.
     */
    private String cgiScript = "";
    private String authControlId;
    /** Mixed into the challenge-response hash methods. */
    private String privateKey;
    /** Empty (plain password), "MD5", "SHA-1", "MD5-CR" or "SHA-1-CR". */
    private String hashMethod;
    /** How long a sign-in holds; negative: until the service no longer confirms it. */
    private int loginValidDurationDays = -1;
    /** Asks the service for detailed error messages. */
    private boolean errorInfo;

    /**
     * Gson calls this no-argument constructor, so the defaults above hold for fields the JSON
     * leaves out.
     */
    private ConfigData() {
    }

    public String getUrl() {
        return url;
    }

    public String getCgiScript() {
        return cgiScript;
    }

    public String getAuthControlId() {
        return authControlId;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getHashMethod() {
        return hashMethod;
    }

    public int getLoginValidDurationDays() {
        return loginValidDurationDays;
    }

    public boolean isErrorInfo() {
        return errorInfo;
    }
}
