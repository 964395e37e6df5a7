/*
 * Plain mutable record of one employee: an int id, the int id of the user it belongs to, texts for
 * code, username, password, email, name, fiscal code and VAT, and ints for status and discount
 * privileges. Each FIELD_ constant is a lowercase snake_case key for one of these eleven values,
 * and FIELDS lists them in the same order as the private fields.
 */
package it.vallelor.agenti.database.entity;

/**
 * Stored in the session as Gson JSON, so it holds plain values only.
 */
public class Employee {
    public static final String FIELD_ID = "id";
    /**
     * The key is "user", while the matching field is the int userId, not a User object.
     */
    public static final String FIELD_USER = "user";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_USERNAME = "username";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_FISCAL_CODE = "fiscal_code";
    public static final String FIELD_VAT = "vat";
    public static final String FIELD_DISCOUNT_PRIVILEGES = "discount_privileges";

    /**
     * Eleven entries, one per constant; a new field needs its constant appended here too, or it is
     * absent from this list.
     */
    public static final String[] FIELDS = {FIELD_ID, FIELD_USER, FIELD_CODE, FIELD_USERNAME, FIELD_PASSWORD, FIELD_EMAIL, FIELD_NAME, FIELD_STATUS, FIELD_FISCAL_CODE, FIELD_VAT, FIELD_DISCOUNT_PRIVILEGES};

    private int id;
    private int userId;
    private String code;
    private String username;
    private String password;
    private String email;
    private String name;
    private int status;
    private String fiscalCode;
    private String vat;
    /**
     * Starts at 0 on a new instance until setDiscountPrivileges is called; it is a number like
     * status, not a boolean flag.
     */
    private int discountPrivileges;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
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

    public void setStatus(int status) {
        this.status = status;
    }

    public void setFiscalCode(String fiscalCode) {
        this.fiscalCode = fiscalCode;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    public int getDiscountPrivileges() {
        return discountPrivileges;
    }

    public void setDiscountPrivileges(int discountPrivileges) {
        this.discountPrivileges = discountPrivileges;
    }
}
