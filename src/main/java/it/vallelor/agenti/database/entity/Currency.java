/*
 * Holds one currency row with id, code and description, named by the column constants below;
 * Customer.setPriceLists looks instances up by id and attaches them to each PriceList.
 */
package it.vallelor.agenti.database.entity;

public class Currency {
    public static final String FIELD_ID = "id";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_DESCRIPTION = "description";

    /**
     * The same three constants, in order.
     */
    public static final String[] FIELDS = {FIELD_ID, FIELD_CODE, FIELD_DESCRIPTION};

    private int id;
    private String code;
    private String description;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
