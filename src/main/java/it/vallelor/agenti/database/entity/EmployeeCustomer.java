/*
 * Holds one link between a customer and an employee by their int ids, plus the link's own id;
 * FIELDS lists the three key names in field order.
 */
package it.vallelor.agenti.database.entity;

public class EmployeeCustomer {
    public static final String FIELD_ID = "id";
    public static final String FIELD_CUSTOMER = "customer";
    public static final String FIELD_EMPLOYEE = "employee";

    public static final String[] FIELDS = {FIELD_ID, FIELD_CUSTOMER, FIELD_EMPLOYEE};

    private int id;
    private int customerId;
    private int employeeId;

    public void setId(int id) {
        this.id = id;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }
}
