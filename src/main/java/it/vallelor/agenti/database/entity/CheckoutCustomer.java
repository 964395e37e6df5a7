/*
 * Row model for a customer snapshot attached to an order header through headerId. It carries
 * identity, tax, address, contact, discount and payment fields, each with a FIELD_ column constant
 * gathered in FIELDS. Every field has a setter, but only isNew can be read back through a getter.
 * isNew is the one field with no column constant, so it is not part of FIELDS.
 */
package it.vallelor.agenti.database.entity;

import java.util.Date;

/**
 * Customer data copied into a stored order. selectedType 2 is the invoice customer, 1 the
 * shipping one.
 */
public class CheckoutCustomer {
    /**
     * Each constant is a column name, and FIELDS lists them in the same order they are declared
     * here.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_HEADER = "header";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_COUNTRY_ISO = "country_iso";
    public static final String FIELD_TAX_RESIDENCE_ISO = "tax_residence_iso";
    public static final String FIELD_PRIVATE_SUBJECT = "private_subject";
    public static final String FIELD_PHYSICAL_PERSON = "physical_person";
    public static final String FIELD_FISCAL_CODE = "fiscal_code";
    public static final String FIELD_VAT = "vat";
    public static final String FIELD_FIRST_NAME = "first_name";
    public static final String FIELD_LAST_NAME = "last_name";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_POSTAL_CODE = "postal_code";
    public static final String FIELD_CITY = "city";
    public static final String FIELD_PROVINCE = "province";
    public static final String FIELD_PHONE = "phone";
    public static final String FIELD_PHONE_ALTERNATIVE = "phone_alternative";
    public static final String FIELD_MOBILE_PHONE = "mobile_phone";
    public static final String FIELD_MOBILE_PHONE_ALTERNATIVE = "mobile_phone_alternative";
    public static final String FIELD_FAX = "fax";
    public static final String FIELD_FAX_ALTERNATIVE = "fax_alternative";
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_EMAIL_ALTERNATIVE = "email_alternative";
    public static final String FIELD_EMAIL_PEC = "email_pec";
    public static final String FIELD_WEBSITE = "website";
    public static final String FIELD_INVOICE_CUSTOMER = "invoice_customer";
    public static final String FIELD_DISCOUNT_FIRST = "discount_first";
    public static final String FIELD_DISCOUNT_SECOND = "discount_second";
    public static final String FIELD_DISCOUNT_THIRD = "discount_third";
    public static final String FIELD_DISCOUNT_FOURTH = "discount_fourth";
    public static final String FIELD_DISCOUNT_FIFTH = "discount_fifth";
    public static final String FIELD_DISCOUNT_EDITABLE = "discount_editable";
    public static final String FIELD_INSERT_DATE = "insert_date";
    public static final String FIELD_NOTA = "nota";
    public static final String FIELD_SDI = "sdi";
    public static final String FIELD_SELECTED_TYPE = "selected_type";
    public static final String FIELD_PAYMENT_CODE = "payment_code";
    public static final String FIELD_PAYMENT_DESCRIPTION = "payment_description";

    /**
     * Holds 39 column names, one for every field except isNew; a column added above is not in this
     * list unless it is added here too.
     */
    public static final String[] FIELDS = {FIELD_ID, FIELD_HEADER, FIELD_CODE, FIELD_TYPE, FIELD_COUNTRY_ISO, FIELD_TAX_RESIDENCE_ISO, FIELD_PRIVATE_SUBJECT, FIELD_PHYSICAL_PERSON, FIELD_FISCAL_CODE, FIELD_VAT, FIELD_FIRST_NAME, FIELD_LAST_NAME, FIELD_ADDRESS, FIELD_POSTAL_CODE, FIELD_CITY, FIELD_PROVINCE, FIELD_PHONE, FIELD_PHONE_ALTERNATIVE, FIELD_MOBILE_PHONE, FIELD_MOBILE_PHONE_ALTERNATIVE, FIELD_FAX, FIELD_FAX_ALTERNATIVE, FIELD_EMAIL, FIELD_EMAIL_ALTERNATIVE, FIELD_EMAIL_PEC, FIELD_WEBSITE, FIELD_INVOICE_CUSTOMER, FIELD_DISCOUNT_FIRST, FIELD_DISCOUNT_SECOND, FIELD_DISCOUNT_THIRD, FIELD_DISCOUNT_FOURTH, FIELD_DISCOUNT_FIFTH, FIELD_DISCOUNT_EDITABLE, FIELD_INSERT_DATE, FIELD_NOTA, FIELD_SDI, FIELD_SELECTED_TYPE, FIELD_PAYMENT_CODE, FIELD_PAYMENT_DESCRIPTION};

    private int id;
    /**
     * Links this snapshot to its order header; FIELD_HEADER is its column.
     */
    private int headerId;
    private String code;
    /**
     * Separate from selectedType, which carries the invoice or shipping choice.
     */
    private int type;
    private String countryIso;
    private String taxResidenceIso;
    /**
     * privateSubject and physicalPerson are independent flags; nothing here ties one to the other
     * or to fiscalCode and vat.
     */
    private boolean privateSubject;
    private boolean physicalPerson;
    private String fiscalCode;
    private String vat;
    private String firstName;
    private String lastName;
    private String address;
    private String postalCode;
    private String city;
    private String province;
    private String phone;
    /**
     * The alternative phone, mobile, fax and email fields are stored as given next to the primary
     * ones; no fallback from one to the other is coded here.
     */
    private String phoneAlternative;
    private String mobilePhone;
    private String mobilePhoneAlternative;
    private String fax;
    private String faxAlternative;
    private String email;
    private String emailAlternative;
    private String emailPec;
    private String website;
    /**
     * Held as a String, unlike the int ids above; its relation to selectedType is not enforced
     * here.
     */
    private String invoiceCustomer;
    /**
     * Five discount levels held as ints, so no fraction of a unit can be stored; none of them is
     * applied or range-checked in this class.
     */
    private int discountFirst;
    private int discountSecond;
    private int discountThird;
    private int discountFourth;
    private int discountFifth;
    /**
     * Only stored; no discount setter checks this flag.
     */
    private boolean discountEditable;
    /**
     * Stored by reference, so later changes to the passed Date object also change this field.
     */
    private Date insertDate;
    /**
     * Has no FIELD_ constant, so it is state of the object rather than a listed column.
     */
    private boolean isNew;
    /**
     * nota and sdi are free strings with no format checks here.
     */
    private String nota;
    private String sdi;
    /**
     * 2 marks the invoice customer and 1 the shipping one; 0, the default until set, matches
     * neither.
     */
    private int selectedType;
    /**
     * paymentCode and paymentDescription are set independently; nothing keeps the description in
     * step with the code.
     */
    private String paymentCode;
    private String paymentDescription;

    /**
     * Setters store values as given, with no null or format checks.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setHeaderId(int headerId) {
        this.headerId = headerId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * ISO codes are stored as given, with no length or case check.
     */
    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    public void setTaxResidenceIso(String taxResidenceIso) {
        this.taxResidenceIso = taxResidenceIso;
    }

    public void setPrivateSubject(boolean privateSubject) {
        this.privateSubject = privateSubject;
    }

    public void setPhysicalPerson(boolean physicalPerson) {
        this.physicalPerson = physicalPerson;
    }

    /**
     * fiscalCode and vat are not validated here.
     */
    public void setFiscalCode(String fiscalCode) {
        this.fiscalCode = fiscalCode;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Address parts are kept separately; no combined address is built here.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoneAlternative(String phoneAlternative) {
        this.phoneAlternative = phoneAlternative;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setMobilePhoneAlternative(String mobilePhoneAlternative) {
        this.mobilePhoneAlternative = mobilePhoneAlternative;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setFaxAlternative(String faxAlternative) {
        this.faxAlternative = faxAlternative;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmailAlternative(String emailAlternative) {
        this.emailAlternative = emailAlternative;
    }

    public void setEmailPec(String emailPec) {
        this.emailPec = emailPec;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setInvoiceCustomer(String invoiceCustomer) {
        this.invoiceCustomer = invoiceCustomer;
    }

    /**
     * Each discount setter stores its value unchecked; negative or large values are kept as is.
     */
    public void setDiscountFirst(int discountFirst) {
        this.discountFirst = discountFirst;
    }

    public void setDiscountSecond(int discountSecond) {
        this.discountSecond = discountSecond;
    }

    public void setDiscountThird(int discountThird) {
        this.discountThird = discountThird;
    }

    public void setDiscountFourth(int discountFourth) {
        this.discountFourth = discountFourth;
    }

    public void setDiscountFifth(int discountFifth) {
        this.discountFifth = discountFifth;
    }

    public void setDiscountEditable(boolean discountEditable) {
        this.discountEditable = discountEditable;
    }

    public void setInsertDate(Date insertDate) {
        this.insertDate = insertDate;
    }

    /**
     * The only getter in the class.
     */
    public boolean isNew() {
        return isNew;
    }

    /**
     * Defaults to false until called.
     */
    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public void setNota(String nota) {
        this.nota = nota;
    }

    public void setSdi(String sdi) {
        this.sdi = sdi;
    }

    /**
     * No range check is done: any int is stored, including values other than 1 and 2.
     */
    public void setSelectedType(int selectedType) {
        this.selectedType = selectedType;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    public void setPaymentDescription(String paymentDescription) {
        this.paymentDescription = paymentDescription;
    }
}
