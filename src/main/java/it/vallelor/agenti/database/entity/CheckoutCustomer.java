package it.vallelor.agenti.database.entity;

import java.util.Date;

/**
 * Customer data copied into a stored order. selectedType 2 is the invoice customer, 1 the
 * shipping one.
 */
public class CheckoutCustomer {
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

    public static final String[] FIELDS = {FIELD_ID, FIELD_HEADER, FIELD_CODE, FIELD_TYPE, FIELD_COUNTRY_ISO, FIELD_TAX_RESIDENCE_ISO, FIELD_PRIVATE_SUBJECT, FIELD_PHYSICAL_PERSON, FIELD_FISCAL_CODE, FIELD_VAT, FIELD_FIRST_NAME, FIELD_LAST_NAME, FIELD_ADDRESS, FIELD_POSTAL_CODE, FIELD_CITY, FIELD_PROVINCE, FIELD_PHONE, FIELD_PHONE_ALTERNATIVE, FIELD_MOBILE_PHONE, FIELD_MOBILE_PHONE_ALTERNATIVE, FIELD_FAX, FIELD_FAX_ALTERNATIVE, FIELD_EMAIL, FIELD_EMAIL_ALTERNATIVE, FIELD_EMAIL_PEC, FIELD_WEBSITE, FIELD_INVOICE_CUSTOMER, FIELD_DISCOUNT_FIRST, FIELD_DISCOUNT_SECOND, FIELD_DISCOUNT_THIRD, FIELD_DISCOUNT_FOURTH, FIELD_DISCOUNT_FIFTH, FIELD_DISCOUNT_EDITABLE, FIELD_INSERT_DATE, FIELD_NOTA, FIELD_SDI, FIELD_SELECTED_TYPE, FIELD_PAYMENT_CODE, FIELD_PAYMENT_DESCRIPTION};

    private int id;
    private int headerId;
    private String code;
    private int type;
    private String countryIso;
    private String taxResidenceIso;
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
    private String phoneAlternative;
    private String mobilePhone;
    private String mobilePhoneAlternative;
    private String fax;
    private String faxAlternative;
    private String email;
    private String emailAlternative;
    private String emailPec;
    private String website;
    private String invoiceCustomer;
    private int discountFirst;
    private int discountSecond;
    private int discountThird;
    private int discountFourth;
    private int discountFifth;
    private boolean discountEditable;
    private Date insertDate;
    private boolean isNew;
    private String nota;
    private String sdi;
    private int selectedType;
    private String paymentCode;
    private String paymentDescription;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getHeaderId() {
        return headerId;
    }

    public void setHeaderId(int headerId) {
        this.headerId = headerId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    public String getTaxResidenceIso() {
        return taxResidenceIso;
    }

    public void setTaxResidenceIso(String taxResidenceIso) {
        this.taxResidenceIso = taxResidenceIso;
    }

    public boolean isPrivateSubject() {
        return privateSubject;
    }

    public void setPrivateSubject(boolean privateSubject) {
        this.privateSubject = privateSubject;
    }

    public boolean isPhysicalPerson() {
        return physicalPerson;
    }

    public void setPhysicalPerson(boolean physicalPerson) {
        this.physicalPerson = physicalPerson;
    }

    public String getFiscalCode() {
        return fiscalCode;
    }

    public void setFiscalCode(String fiscalCode) {
        this.fiscalCode = fiscalCode;
    }

    public String getVat() {
        return vat;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneAlternative() {
        return phoneAlternative;
    }

    public void setPhoneAlternative(String phoneAlternative) {
        this.phoneAlternative = phoneAlternative;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getMobilePhoneAlternative() {
        return mobilePhoneAlternative;
    }

    public void setMobilePhoneAlternative(String mobilePhoneAlternative) {
        this.mobilePhoneAlternative = mobilePhoneAlternative;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getFaxAlternative() {
        return faxAlternative;
    }

    public void setFaxAlternative(String faxAlternative) {
        this.faxAlternative = faxAlternative;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailAlternative() {
        return emailAlternative;
    }

    public void setEmailAlternative(String emailAlternative) {
        this.emailAlternative = emailAlternative;
    }

    public String getEmailPec() {
        return emailPec;
    }

    public void setEmailPec(String emailPec) {
        this.emailPec = emailPec;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getInvoiceCustomer() {
        return invoiceCustomer;
    }

    public void setInvoiceCustomer(String invoiceCustomer) {
        this.invoiceCustomer = invoiceCustomer;
    }

    public int getDiscountFirst() {
        return discountFirst;
    }

    public void setDiscountFirst(int discountFirst) {
        this.discountFirst = discountFirst;
    }

    public int getDiscountSecond() {
        return discountSecond;
    }

    public void setDiscountSecond(int discountSecond) {
        this.discountSecond = discountSecond;
    }

    public int getDiscountThird() {
        return discountThird;
    }

    public void setDiscountThird(int discountThird) {
        this.discountThird = discountThird;
    }

    public int getDiscountFourth() {
        return discountFourth;
    }

    public void setDiscountFourth(int discountFourth) {
        this.discountFourth = discountFourth;
    }

    public int getDiscountFifth() {
        return discountFifth;
    }

    public void setDiscountFifth(int discountFifth) {
        this.discountFifth = discountFifth;
    }

    public boolean isDiscountEditable() {
        return discountEditable;
    }

    public void setDiscountEditable(boolean discountEditable) {
        this.discountEditable = discountEditable;
    }

    public Date getInsertDate() {
        return insertDate;
    }

    public void setInsertDate(Date insertDate) {
        this.insertDate = insertDate;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getNota() {
        return nota;
    }

    public void setNota(String nota) {
        this.nota = nota;
    }

    public String getSdi() {
        return sdi;
    }

    public void setSdi(String sdi) {
        this.sdi = sdi;
    }

    public int getSelectedType() {
        return selectedType;
    }

    public void setSelectedType(int selectedType) {
        this.selectedType = selectedType;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    public String getPaymentDescription() {
        return paymentDescription;
    }

    public void setPaymentDescription(String paymentDescription) {
        this.paymentDescription = paymentDescription;
    }
}
