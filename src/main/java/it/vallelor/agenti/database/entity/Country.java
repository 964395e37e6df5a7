/*
 * Holds one country row as column-name constants and plain values; Customer and CustomerShipping
 * get instances from CountryAdapter.findById, both for their country and for their tax residence.
 */
package it.vallelor.agenti.database.entity;

public class Country {
    public static final String FIELD_ID = "id";
    public static final String FIELD_ISO = "iso";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_NICENAME = "nicename";
    public static final String FIELD_ISO3 = "iso3";
    public static final String FIELD_NUMCODE = "numcode";
    public static final String FIELD_PHONECODE = "phonecode";

    /**
     * All seven FIELD_ constants in declaration order, so the full column list can be passed as
     * one value.
     */
    public static final String[] FIELDS = {FIELD_ID, FIELD_ISO, FIELD_NAME, FIELD_NICENAME, FIELD_ISO3, FIELD_NUMCODE, FIELD_PHONECODE};

    private int id;
    private String iso;
    private String name;
    private String niceName;
    private String iso3;
    /**
     * numCode and phoneCode are ints, so a leading zero in the source value cannot be kept.
     */
    private int numCode;
    private int phoneCode;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIso() {
        return iso;
    }

    public void setIso(String iso) {
        this.iso = iso;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNiceName(String niceName) {
        this.niceName = niceName;
    }

    public void setIso3(String iso3) {
        this.iso3 = iso3;
    }

    public void setNumCode(int numCode) {
        this.numCode = numCode;
    }

    public void setPhoneCode(int phoneCode) {
        this.phoneCode = phoneCode;
    }
}
