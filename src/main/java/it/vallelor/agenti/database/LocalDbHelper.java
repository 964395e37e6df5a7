/*
 * Owns the schema of the on-device "locale" SQLite database through one shared helper built on the
 * first getInstance call. It creates six tables: a queue of remote calls holding an action, a sent
 * flag and a JSON body; customers; price lists; payments; and two tables linking customers to
 * price lists and payments. Creation, upgrade and downgrade all run the same CREATE TABLE IF NOT
 * EXISTS statements. Every path therefore leaves the six tables present without touching rows
 * already stored.
 */
package it.vallelor.agenti.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LocalDbHelper extends SQLiteOpenHelper {

    /**
     * Single shared instance that getInstance fills lazily and that is never reset, so the helper
     * keeps the context given in the first call.
     */
    private static LocalDbHelper db = null;

    /**
     * Raising this number makes the framework call onUpgrade on the next open of an existing file,
     * and lowering it makes it call onDowngrade.
     */
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "locale";

    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS remote_call";

    /**
     * In the remote call queue, sent is an INTEGER flag and json holds the payload text. id, as
     * INTEGER PRIMARY KEY, is the SQLite rowid, so SQLite assigns it when an insert omits it.
     */
    private static final String SQL_CREATE_REMOTECALL = "CREATE TABLE IF NOT EXISTS remote_call (id INTEGER PRIMARY KEY," +
            "action TEXT," +
            "sent INTEGER," +
            "json TEXT" +
            ")";

    private static final String SQL_CREATE_CUSTOMERS = "CREATE TABLE IF NOT EXISTS customers (" +
            "id INTEGER PRIMARY KEY, " +
            "country INTEGER, " +
            "tax_residence INTEGER, " +
            "employee INTEGER, " +
            "invoice_customer INTEGER, " +
            "code TEXT, " +
            "type INTEGER, " +
            "private_subject NUMERIC, " +
            "physical_person NUMERIC, " +
            "fiscal_code TEXT, " +
            "vat TEXT, " +
            "first_name TEXT, " +
            "last_name TEXT, " +
            "address TEXT, " +
            "postal_code TEXT, " +
            "city TEXT, " +
            "province TEXT, " +
            "phone TEXT, " +
            "phone_alternative TEXT, " +
            "mobile_phone TEXT, " +
            "mobile_phone_alternative TEXT, " +
            "fax TEXT, " +
            "fax_alternative TEXT, " +
            "email TEXT, " +
            "email_alternative TEXT, " +
            "email_pec TEXT, " +
            "website TEXT, " +
            "discount_first NUMERIC, " +
            "discount_second NUMERIC, " +
            "discount_third NUMERIC, " +
            "discount_fourth NUMERIC, " +
            "discount_fifth NUMERIC, " +
            "discount_editable NUMERIC, " +
            "sdi TEXT, " +
            "user INTEGER" +
            " )";

    /**
     * Link tables tie one customer id to one price list or payment id per row. Nothing enforces
     * uniqueness, so a customer can hold several links.
     */
    private static final String SQL_CREATE_CUSTOMERPRICELISTS = "CREATE TABLE IF NOT EXISTS customer_price_lists (" +
            "id INTEGER PRIMARY KEY, " +
            "price_list INTEGER, " +
            "customer INTEGER" +
            " )";

    private static final String SQL_CREATE_PRICELISTS = "CREATE TABLE IF NOT EXISTS price_lists (" +
            "id INTEGER PRIMARY KEY, " +
            "currency INTEGER, " +
            "code TEXT" +
            " )";

    private static final String SQL_CREATE_CUSTOMERPAYMENTS = "CREATE TABLE IF NOT EXISTS customer_payments (" +
            "id INTEGER PRIMARY KEY, " +
            "payment INTEGER, " +
            "customer INTEGER" +
            " )";

    private static final String SQL_CREATE_PAYMENTS = "CREATE TABLE IF NOT EXISTS payments (" +
            "id INTEGER PRIMARY KEY, " +
            "code TEXT, " +
            "description TEXT" +
            " )";

    private LocalDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized so that two threads calling at once cannot each build their own helper.
     */
    public static synchronized LocalDbHelper getInstance(Context context) {
        if (db == null) {
            db = new LocalDbHelper(context);
        }
        return db;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The order of these statements doesn't matter, since no table declares a foreign key to
        // another.
        db.execSQL(SQL_CREATE_REMOTECALL);
        db.execSQL(SQL_CREATE_CUSTOMERS);
        db.execSQL(SQL_CREATE_CUSTOMERPRICELISTS);
        db.execSQL(SQL_CREATE_PRICELISTS);
        db.execSQL(SQL_CREATE_CUSTOMERPAYMENTS);
        db.execSQL(SQL_CREATE_PAYMENTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because of IF NOT EXISTS, an upgrade only adds tables missing from the file. An existing
        // table keeps its columns and rows even if its CREATE string changes.
        db.execSQL(SQL_CREATE_REMOTECALL);
        db.execSQL(SQL_CREATE_CUSTOMERS);
        db.execSQL(SQL_CREATE_CUSTOMERPRICELISTS);
        db.execSQL(SQL_CREATE_PRICELISTS);
        db.execSQL(SQL_CREATE_CUSTOMERPAYMENTS);
        db.execSQL(SQL_CREATE_PAYMENTS);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Lowering DATABASE_VERSION takes the same path, so the framework's default downgrade
        // exception is not raised.
        onUpgrade(db, oldVersion, newVersion);
    }

}
