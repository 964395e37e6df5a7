/*
 * Holds one description text for a language, which it points to by int id rather than by object,
 * plus its own id; FIELDS lists the three key names in field order.
 */
package it.vallelor.agenti.database.entity;

public class LanguageDescription {
    public static final String FIELD_ID = "id";
    public static final String FIELD_LANGUAGE = "language";
    public static final String FIELD_DESCRIPTION = "description";

    public static final String[] FIELDS = {FIELD_ID, FIELD_LANGUAGE, FIELD_DESCRIPTION};

    private int id;
    private int languageId;
    private String description;

    public void setId(int id) {
        this.id = id;
    }

    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
