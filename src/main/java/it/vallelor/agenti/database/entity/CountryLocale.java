/*
 * Holds one locale entry for a country. Name constants and FIELDS list the stored values. The
 * country link is kept both as countryId and as an optional Country object. setCountryId clears
 * the cached Country so the two never name different countries, and setCountry copies the id from
 * the object.
 */
package it.vallelor.agenti.database.entity;

public class CountryLocale {
    public static final String FIELD_ID = "id";
    public static final String FIELD_COUNTRY = "country";
    public static final String FIELD_TWOLETTERLANG = "two_letter_lang";
    public static final String FIELD_THREELETTERLANG = "three_letter_lang";
    public static final String FIELD_CULTURE = "culture";

    public static final String[] FIELDS = {FIELD_ID, FIELD_COUNTRY, FIELD_TWOLETTERLANG, FIELD_THREELETTERLANG, FIELD_CULTURE};

    private int id;
    private Country country;
    private int countryId;
    /**
     * The language and culture strings are stored as given, with no format or length check.
     */
    private String twoLetterLang;
    private String threeLetterLang;
    private String culture;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
        country = null;
    }

    public Country getCountry() {
        return country;
    }

    /**
     * Needs a non-null country: with null, country is cleared first, then getId throws
     * NullPointerException, and countryId stays unchanged.
     */
    public void setCountry(Country country) {
        this.country = country;
        this.countryId = country.getId();
    }

    public String getTwoLetterLang() {
        return twoLetterLang;
    }

    public void setTwoLetterLang(String twoLetterLang) {
        this.twoLetterLang = twoLetterLang;
    }

    public String getThreeLetterLang() {
        return threeLetterLang;
    }

    public void setThreeLetterLang(String threeLetterLang) {
        this.threeLetterLang = threeLetterLang;
    }

    public String getCulture() {
        return culture;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }
}
