package com.torlavex.cs.util;

import java.util.Map;

/**
 * Stand-in of the Change server (the host, not part of this repository): the outcome of a login.
 */
public class LoginResult {

    private String errorMessage;
    private String synergyUserName;
    private boolean authSuccess;
    private boolean preLoginCheckSuccess;
    private boolean passwordExpired;
    private boolean passwordReset;
    private boolean canUserChangePassword;
    private String passwordPolicy;
    private Map<String, String> databaseAndRole;
    private String token;
    private int daysToExpire;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getSynergyUserName() {
        return synergyUserName;
    }

    public void setSynergyUserName(String synergyUserName) {
        this.synergyUserName = synergyUserName;
    }

    public boolean isAuthSuccess() {
        return authSuccess;
    }

    public void setAuthSuccess(boolean authSuccess) {
        this.authSuccess = authSuccess;
    }

    public void setPreLoginCheckSuccess(boolean preLoginCheckSuccess) {
        this.preLoginCheckSuccess = preLoginCheckSuccess;
    }

    public void setPasswordExpired(boolean passwordExpired) {
        this.passwordExpired = passwordExpired;
    }

    public void setPasswordReset(boolean passwordReset) {
        this.passwordReset = passwordReset;
    }

    public void setCanUserChangePassword(boolean canUserChangePassword) {
        this.canUserChangePassword = canUserChangePassword;
    }

    public void setPasswordPolicy(String passwordPolicy) {
        this.passwordPolicy = passwordPolicy;
    }

    public Map<String, String> getDatabaseAndRole() {
        return databaseAndRole;
    }

    public void setDatabaseAndRole(Map<String, String> databaseAndRole) {
        this.databaseAndRole = databaseAndRole;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getDaysToExpire() {
        return daysToExpire;
    }
}
