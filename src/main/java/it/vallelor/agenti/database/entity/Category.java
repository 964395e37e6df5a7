/*
 * Row model for a category node holding id, code, parent id and name, with its column names in
 * FIELDS; id and name can be read back, while code and parentId can only be set.
 */
package it.vallelor.agenti.database.entity;

/**
 * parentId is 0 for a root category.
 */
public class Category {
    public static final String FIELD_ID = "id";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_PARENT = "parent";
    public static final String FIELD_NAME = "name";

    public static final String[] FIELDS = {FIELD_ID, FIELD_CODE, FIELD_PARENT, FIELD_NAME};

    private int id;
    private String code;
    /**
     * Because 0 marks a root, an unset parent also reads as a root.
     */
    private int parentId;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
