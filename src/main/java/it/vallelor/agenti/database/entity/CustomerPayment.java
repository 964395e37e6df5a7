/*
 * Joins a customer to a payment by ids; Customer.setPayment reads getPaymentId from the first such
 * row of a customer and fetches that Payment through PaymentAdapter.
 */
package it.vallelor.agenti.database.entity;

public class CustomerPayment {
    public static final String FIELD_ID = "id";
    public static final String FIELD_CUSTOMER = "customer";
    public static final String FIELD_PAYMENT = "payment";

    /**
     * All three FIELD_ constants, in declaration order.
     */
    public static final String[] FIELDS = {FIELD_ID, FIELD_CUSTOMER, FIELD_PAYMENT};

    private int id;
    private int customerId;
    private int paymentId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(int paymentId) {
        this.paymentId = paymentId;
    }
}
