/*
 * Holds one language entry as an int id, a text code and a text preset, each settable only; FIELDS
 * gives their three key names in field order.
 */
package it.vallelor.agenti.database.entity;

public class Language {
    public static final String FIELD_ID = "id";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_PRESET = "preset";

    public static final String[] FIELDS = {FIELD_ID, FIELD_CODE, FIELD_PRESET};

    private int id;
    private String code;
    private String preset;

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }
}
