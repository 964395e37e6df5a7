/*
 * Holds a single checkout header as plain values: string constants name its columns, and private
 * fields take each value through a setter with no checks or conversion. The class runs no logic of
 * its own, so the meaning of type and the layout of additionalEmails are set by whoever fills it.
 */
package it.vallelor.agenti.database.entity;

import java.util.Date;

public class CheckoutHeader {
    public static final String FIELD_ID = "id";
    public static final String FIELD_IDENTIFIER = "identifier";
    public static final String FIELD_INSERT_DATE = "insert_date";
    public static final String FIELD_DELIVERY_DATE = "delivery_date";
    public static final String FIELD_ADDITIONAL_EMAILS = "additional_emails";
    public static final String FIELD_EMPLOYEE_CODE = "employee_code";
    public static final String FIELD_EMPLOYEE_EMAIL = "employee_email";
    public static final String FIELD_EMPLOYEE_NAME = "employee_name";
    public static final String FIELD_NOTE = "note";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_TOTAL = "total";
    public static final String FIELD_USER = "user";

    /**
     * Every FIELD_ constant above, in declaration order, gathered so a whole column list can be
     * passed at once; a new column needs both a constant and an entry here.
     */
    public static final String[] FIELDS = {FIELD_ID, FIELD_IDENTIFIER, FIELD_INSERT_DATE, FIELD_DELIVERY_DATE, FIELD_ADDITIONAL_EMAILS, FIELD_EMPLOYEE_CODE, FIELD_EMPLOYEE_EMAIL, FIELD_EMPLOYEE_NAME, FIELD_NOTE, FIELD_TYPE, FIELD_TOTAL, FIELD_USER};

    private int id;
    private String identifier;
    /**
     * Both dates are java.util.Date, so each carries a full timestamp and not only a day.
     */
    private Date insertDate;
    private Date deliveryDate;
    private String additionalEmails;
    private String employeeCode;
    private String employeeUsername;
    private String employeeEmail;
    private String employeeName;
    private String note;
    private int type;
    private float total;
    /**
     * FIELD_USER has no field of the same name; its value is held here as the int userId.
     */
    private int userId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Keeps the caller's Date object itself rather than a copy, so later changes to that object
     * show up here too; setDeliveryDate stores its argument the same way.
     */
    public void setInsertDate(Date insertDate) {
        this.insertDate = insertDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public void setAdditionalEmails(String additionalEmails) {
        this.additionalEmails = additionalEmails;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public void setEmployeeUsername(String employeeUsername) {
        this.employeeUsername = employeeUsername;
    }

    public void setEmployeeEmail(String employeeEmail) {
        this.employeeEmail = employeeEmail;
    }

    public void setEmployeeName(String employeeName) {
        this.employeeName = employeeName;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
