package it.vallelor.agenti.bean;

import java.util.Date;

/**
 * An order as listed in the orders screen. id is the order identifier of a history order, or the
 * remote-call queue row id of an order sent or waiting in that queue.
 */
public class Order {

    private String id;
    private Date date;
    private String customerCode;
    private String customerName;
    private String status;
    private float total;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }
}
