/*
 * Plain mutable record of one user account: id, username, password, email, name, registration
 * date, auth token, status and license status. The FIELD_ constants give a snake_case key for each
 * of the nine values, and FIELDS lists them in the order of the private fields.
 */
package it.vallelor.agenti.database.entity;

import java.util.Date;

/**
 * Stored in the session as Gson JSON, so it holds plain values only.
 */
public class User {
    public static final String FIELD_ID = "id";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_REGISTRATION_DATE = "registration_date";
    public static final String FIELD_AUTH_TOKEN = "auth_token";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_STATUS_LICENSE = "status_license";

    /**
     * Nine entries, one per constant; a new field must be appended here as well to appear in the
     * list.
     */
    public static final String[] FIELDS = {FIELD_ID, FIELD_USERNAME, FIELD_PASSWORD, FIELD_EMAIL, FIELD_NAME, FIELD_REGISTRATION_DATE, FIELD_AUTH_TOKEN, FIELD_STATUS, FIELD_STATUS_LICENSE};

    private int id;
    private String username;
    private String password;
    private String email;
    private String name;
    /**
     * The only field that is an object other than a String; setRegistrationDate stores the Date
     * reference it is given, so later changes to that Date show through here.
     */
    private Date registrationDate;
    private String authToken;
    private int status;
    /**
     * A second int status, kept apart from status and also 0 until set.
     */
    private int statusLicense;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRegistrationDate(Date registrationDate) {
        this.registrationDate = registrationDate;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setStatusLicense(int statusLicense) {
        this.statusLicense = statusLicense;
    }
}
