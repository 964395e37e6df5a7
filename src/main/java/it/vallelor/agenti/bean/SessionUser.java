/*
 * Plain holder for the logged-in user's username, role, name, access token and email; the setters
 * store values as given and the getters return them unchanged.
 */
package it.vallelor.agenti.bean;

/**
 * The logged-in user as kept in the session. role: below 0 guest, 0 customer, 10 agent.
 */
public class SessionUser {

    private String username;
    /**
     * Defaults to 0 until set, which by the role ranges reads as a customer.
     */
    private int role;
    private String name;
    /**
     * No validation or expiry is done here.
     */
    private String accessToken;
    private String email;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
