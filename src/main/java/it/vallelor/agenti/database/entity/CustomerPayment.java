package it.vallelor.agenti.database.entity;

public class CustomerPayment {
    public static final String FIELD_ID = "id";
    public static final String FIELD_CUSTOMER = "customer";
    public static final String FIELD_PAYMENT = "payment";

    public static final String[] FIELDS = {FIELD_ID, FIELD_CUSTOMER, FIELD_PAYMENT};

    private int id;
    private int customerId;
    private int paymentId;
    private Payment payment;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(int paymentId) {
        this.paymentId = paymentId;
        payment = null;
    }

    public Payment getPayment() {
        return payment;
    }

    /**
     * payment must not be null, because its id is read at once.
     */
    public void setPayment(Payment payment) {
        this.payment = payment;
        this.paymentId = payment.getId();
    }
}
