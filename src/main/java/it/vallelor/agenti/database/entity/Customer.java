/*
 * Models one customer: column-name constants, the row's scalar values, and related rows attached
 * on request. Each Context-taking loader opens an adapter, runs one lookup keyed by id or by a
 * stored foreign id, closes the adapter and keeps the result in a field, so id, countryId and
 * taxResidenceId must be set before the matching loader runs. Setting countryId or taxResidenceId
 * drops the loaded Country so it cannot disagree with the new id. The getComplete* methods turn
 * the name, address and tax fields into display text through StringHelper.
 */
package it.vallelor.agenti.database.entity;

import android.content.Context;

import it.vallelor.agenti.database.adapter.CountryAdapter;
import it.vallelor.agenti.database.adapter.CurrencyAdapter;
import it.vallelor.agenti.database.adapter.CustomerArticleLastYearAdapter;
import it.vallelor.agenti.database.adapter.CustomerPaymentAdapter;
import it.vallelor.agenti.database.adapter.PaymentAdapter;
import it.vallelor.agenti.database.adapter.PriceListAdapter;
import it.vallelor.agenti.library.StringHelper;

import java.util.List;

/**
 * Customer of the remote or local database. country, taxResidence, payment, priceLists and
 * customerArticleLastYearCount are filled only by the loaders that take a Context.
 */
public class Customer {
    public static final String FIELD_ID = "id";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_COUNTRY = "country";
    public static final String FIELD_TAX_RESIDENCE = "tax_residence";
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

    /**
     * All 32 FIELD_ constants in declaration order; a new column needs both a constant and an
     * entry here, or it is left out of any column list built from FIELDS.
     */
    public static final String[] FIELDS = {FIELD_ID, FIELD_CODE, FIELD_TYPE, FIELD_COUNTRY, FIELD_TAX_RESIDENCE, FIELD_PRIVATE_SUBJECT, FIELD_PHYSICAL_PERSON, FIELD_FISCAL_CODE, FIELD_VAT, FIELD_FIRST_NAME, FIELD_LAST_NAME, FIELD_ADDRESS, FIELD_POSTAL_CODE, FIELD_CITY, FIELD_PROVINCE, FIELD_PHONE, FIELD_PHONE_ALTERNATIVE, FIELD_MOBILE_PHONE, FIELD_MOBILE_PHONE_ALTERNATIVE, FIELD_FAX, FIELD_FAX_ALTERNATIVE, FIELD_EMAIL, FIELD_EMAIL_ALTERNATIVE, FIELD_EMAIL_PEC, FIELD_WEBSITE, FIELD_INVOICE_CUSTOMER, FIELD_DISCOUNT_FIRST, FIELD_DISCOUNT_SECOND, FIELD_DISCOUNT_THIRD, FIELD_DISCOUNT_FOURTH, FIELD_DISCOUNT_FIFTH, FIELD_DISCOUNT_EDITABLE};

    private int id;
    private String code;
    private int type;
    /**
     * Both ids are resolved through the same CountryAdapter lookup, by setCountryEntity and
     * setTaxResidenceEntity, so a customer may have a tax residence that differs from its country.
     */
    private int countryId;
    private int taxResidenceId;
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
    private int invoiceCustomerId;
    /**
     * Five discount values as whole ints; hasDiscount reads only the first three, so a customer
     * with just discountFourth set to 10 still reports no discount.
     */
    private int discountFirst;
    private int discountSecond;
    private int discountThird;
    private int discountFourth;
    private int discountFifth;
    private boolean discountEditable;
    private String sdi;
    /**
     * Cached loader results. country and taxResidence are reset to null whenever their id changes;
     * payment, priceLists and customerArticleLastYearCount are not reset by setId, so they keep
     * describing the previous id until loaded again.
     */
    private Country country;
    private Country taxResidence;
    private Payment payment;
    private List<PriceList> priceLists;
    private int customerArticleLastYearCount;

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

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Clearing country keeps it from naming a different country than countryId; call
     * setCountryEntity again to load the matching one.
     */
    public void setCountryId(int countryId) {
        this.countryId = countryId;
        country = null;
    }

    /**
     * Same reset as setCountryId, for the tax residence pair.
     */
    public void setTaxResidenceId(int taxResidenceId) {
        this.taxResidenceId = taxResidenceId;
        taxResidence = null;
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

    public int getInvoiceCustomerId() {
        return invoiceCustomerId;
    }

    public void setInvoiceCustomerId(int invoiceCustomerId) {
        this.invoiceCustomerId = invoiceCustomerId;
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

    public String getSdi() {
        return sdi;
    }

    public Country getCountry() {
        return country;
    }

    /**
     * Loads the Country matching countryId, or null when there is none.
     */
    public void setCountryEntity(Context context) {
        // Reads countryId at call time, so it must come after setCountryId; the adapter is closed
        // again before the method returns.
        CountryAdapter adapter = new CountryAdapter(context);
        adapter.open();
        country = adapter.findById(countryId);
        adapter.close();
    }

    public Country getTaxResidence() {
        return taxResidence;
    }

    /**
     * Same lookup as setCountryEntity, through its own CountryAdapter, but keyed by taxResidenceId
     * and stored in taxResidence; the two loads are independent and either may run alone.
     */
    public void setTaxResidenceEntity(Context context) {
        CountryAdapter adapter = new CountryAdapter(context);
        adapter.open();
        taxResidence = adapter.findById(taxResidenceId);
        adapter.close();
    }

    /**
     * Null until setPayment(Context) has run.
     */
    public Payment getPayment() {
        return payment;
    }

    /**
     * Loads the payment of the customer's first customer_payments row, or null when there is none.
     */
    public void setPayment(Context context) {
        // Cleared first so that a customer without customer_payments rows ends with null rather
        // than a payment loaded by an earlier call.
        payment = null;
        CustomerPaymentAdapter customerPaymentAdapter = new CustomerPaymentAdapter(context);
        customerPaymentAdapter.open();
        List<CustomerPayment> customerPayments = customerPaymentAdapter.getByCustomerId(id);
        // The first adapter is closed before PaymentAdapter is opened, so at most one of the two
        // is open at a time.
        customerPaymentAdapter.close();
        if (customerPayments.size() > 0) {
            PaymentAdapter paymentAdapter = new PaymentAdapter(context);
            paymentAdapter.open();
            // Only the first row counts: with two rows pointing at payments 3 and 7, in that order
            // from getByCustomerId, payment becomes the Payment with id 3.
            payment = paymentAdapter.findById(customerPayments.get(0).getPaymentId());
            paymentAdapter.close();
        }
    }

    /**
     * Null until setPriceLists(Context) has run.
     */
    public List<PriceList> getPriceLists() {
        return priceLists;
    }

    /**
     * Loads the customer's price lists, each with its Currency when that currency exists.
     */
    public void setPriceLists(Context context) {
        PriceListAdapter priceListAdapter = new PriceListAdapter(context);
        priceListAdapter.open();
        // Replaces the whole list on each call, keyed by id, so id must be set first; the
        // PriceList objects in this list are then changed in place below.
        priceLists = priceListAdapter.getByCustomerId(id);
        priceListAdapter.close();

        CurrencyAdapter currencyAdapter = new CurrencyAdapter(context);
        // One CurrencyAdapter serves every price list in the loop instead of one per list; an
        // empty list opens and closes it without any lookup.
        currencyAdapter.open();
        for (PriceList priceList : priceLists) {
            Currency currency = currencyAdapter.findById(priceList.getCurrencyId());
            // With no matching currency setCurrency is skipped, so that price list keeps whatever
            // currency it already had.
            if (currency != null) {
                priceList.setCurrency(currency);
            }
        }
        currencyAdapter.close();
    }

    public int getCustomerArticleLastYearCount() {
        return customerArticleLastYearCount;
    }

    public void setCustomerArticleLastYearCount(int customerArticleLastYearCount) {
        this.customerArticleLastYearCount = customerArticleLastYearCount;
    }

    /**
     * Asks CustomerArticleLastYearAdapter for its count for this id and overwrites the stored
     * value; the int overload above sets the same field directly.
     */
    public void setCustomerArticleLastYearCount(Context context) {
        CustomerArticleLastYearAdapter adapter = new CustomerArticleLastYearAdapter(context);
        adapter.open();
        customerArticleLastYearCount = adapter.getCustomerCount(id);
        adapter.close();
    }

    /**
     * True when one of the first three discounts, the ones Article.getDiscountPrice applies, is
     * set.
     */
    public boolean hasDiscount() {
        // Example: discounts 0, 0, 5, 20, 0 give true, while 0, 0, 0, 20, 0 give false, since
        // discountFourth and discountFifth are not looked at.
        return discountFirst != 0 || discountSecond != 0 || discountThird != 0;
    }

    /**
     * First and last name joined by a space, or null when both are empty.
     */
    public String getCompleteName() {
        // length() is called straight on the join result, so this relies on StringHelper.join
        // returning a string even when both names are null, as the never-null promise of
        // getCompleteAddress also does.
        String name = StringHelper.join(" ", firstName, lastName);
        return name.length() > 0 ? name : null;
    }

    /**
     * For example "Via Roma 1 - 00100 Roma (RM)". Never null.
     */
    public String getCompleteAddress() {
        // Postal code, city and province are joined first into one part, which is then joined to
        // address with " - ". Province is trimmed and wrapped in parentheses only when not empty,
        // so " RM" gives "(RM)", while an empty province passes null and never yields "()".
        return StringHelper.join(" - ", address,
                StringHelper.join(" ", postalCode, city, StringHelper.isEmpty(province) ? null : "(" + province.trim() + ")"));
    }

    /**
     * For example "P.IVA 01234567890 - C.F. RSSMRA80A01H501U". Never null.
     */
    public String getCompleteCodes() {
        // Each label is added only when its value is not empty, and the value is trimmed, so vat "
        // 123 " becomes the part "P.IVA 123", while an empty fiscalCode passes null rather than a
        // bare "C.F. " label.
        return StringHelper.join(" - ", StringHelper.isEmpty(vat) ? null : "P.IVA " + vat.trim(),
                StringHelper.isEmpty(fiscalCode) ? null : "C.F. " + fiscalCode.trim());
    }
}
