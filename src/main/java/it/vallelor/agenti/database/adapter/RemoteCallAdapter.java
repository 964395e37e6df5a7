/*
 * Keeps a queue of calls in the remote_call table, each a row with an action name, a JSON payload
 * and a sent flag. Rows are added with sent set to 0, picked up by getAllToSend or getFirstRow,
 * marked through updateSentValue and removed with deleteRow or deleteAllSent. getOrdersByParams
 * reads the queued order calls back and parses their JSON into Order objects. The database is
 * fetched from LocalDbHelper in the constructor, so open and close have nothing to do.
 */
package it.vallelor.agenti.database.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import it.vallelor.agenti.bean.Order;
import it.vallelor.agenti.database.LocalDbHelper;
import it.vallelor.agenti.database.entity.RemoteCall;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteCallAdapter {
    private static final String LOG_TAG = "RemoteCallAdapter";

    public static final String DATABASE_TABLE = "remote_call";

    private LocalDbHelper dbHelper;

    private SQLiteDatabase database;

    /**
     * Obtains the writable database once; every method below works on this handle.
     */
    public RemoteCallAdapter(Context context) {
        dbHelper = LocalDbHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Returns this so the call can be chained; the database is already open from the constructor.
     */
    public RemoteCallAdapter open() throws SQLException {
        return this;
    }

    public void close() {
    }

    /**
     * New rows start unsent, with sent = 0, so getAllToSend will return them.
     */
    public long insertRow(String action, String json)
    {
        ContentValues values = new ContentValues();
        values.put("action", action);
        values.put("json", json);
        values.put("sent", 0);

        return database.insertOrThrow(DATABASE_TABLE, null, values);
    }

    /**
     * The boolean sent flag is stored by ContentValues as 1 or 0, which fits the sent > 0 test
     * applied when rows are read back.
     */
    public long insertFromRemoteCall(RemoteCall rc) {
        ContentValues values = new ContentValues();
        values.put("action", rc.getAction());
        values.put("json", rc.getJson());
        values.put("sent", rc.isSent());

        return database.insertOrThrow(DATABASE_TABLE, null, values);
    }

    public Cursor getAllCursor()
    {
        return database.query(DATABASE_TABLE, RemoteCall.FIELDS,
                null, null, null, null, null);
    }

    public List<RemoteCall> getAll() {

        Cursor cursor = getAllCursor();

        return fetchByCursor(cursor);
    }

    /**
     * Selects the rows whose sent column is 0, in no set order.
     */
    public List<RemoteCall> getAllToSend()
    {
        Cursor cursor = database.query(true, DATABASE_TABLE,
                RemoteCall.FIELDS, "sent = 0", null, null,
                null, null, null);

        return fetchByCursor(cursor);
    }

    public RemoteCall findById(int id)
    {
        Cursor cursor = database.query(true, DATABASE_TABLE,
                RemoteCall.FIELDS, "id = " + id, null, null,
                null, null, null);
        RemoteCall rc = null;

        while (cursor.moveToNext()) {

            rc = fetchOneByCursor(cursor);

            break;
        }
        cursor.close();

        return rc;
    }

    /**
     * Returns the row with the lowest id, or null when the table is empty; the cursor is closed on
     * both paths.
     */
    public RemoteCall getFirstRow()
    {
        String query = "SELECT * FROM " + DATABASE_TABLE +
                " ORDER BY id LIMIT 1";

        Cursor cursor = database.rawQuery(query, null);

        while (cursor.moveToNext()) {

            RemoteCall rc = fetchOneByCursor(cursor);
            cursor.close();
            return rc;

        }

        cursor.close();
        return null;
    }

    public int deleteRow(int id){
        return database.delete(DATABASE_TABLE, "id = " + id, null);
    }

    public int deleteAll()
    {
        return database.delete(DATABASE_TABLE, "", null);
    }

    public int deleteAllSent()
    {
        return database.delete(DATABASE_TABLE, "sent = 1", null);
    }

    /**
     * The action is wrapped in % signs, so any row whose action contains it matches, ignoring
     * ASCII case; for example "order" would also match "order_update".
     */
    public List<RemoteCall> getByAction(String action)
    {
        Cursor cursor = database.query(true, DATABASE_TABLE,
                RemoteCall.FIELDS, "action like ?", new String[]{"%" + action + "%"}, null,
                null, null, null);

        return fetchByCursor(cursor);
    }

    /**
     * Returns true when at least one row changed, false when no row has that id.
     */
    public boolean updateSentValue(long id, int sent)
    {
        ContentValues args = new ContentValues();
        args.put("sent", sent);

        return database.update(DATABASE_TABLE, args, "id=" + id, null) > 0;
    }

    /**
     * Reads every row whose action is exactly order, highest id first, and builds one Order per
     * row from its JSON.
     */
    public List<Order> getOrdersByParams()
    {
        String query = "SELECT * FROM " + DATABASE_TABLE + " WHERE " +
                "action = 'order'" +
                " ORDER BY id DESC";

        List<RemoteCall> src = fetchByCursor(database.rawQuery(query, null));

        List<Order> ret = new ArrayList<>();

        for(RemoteCall rc : src)
        {
            try {
                JSONObject jreq = new JSONObject(rc.getJson());
                JSONArray customers = jreq.getJSONArray("customers");
                // The customer used is the first entry when its selected_type is 2, otherwise the
                // second entry; when there is no second entry the call throws and the row is
                // skipped.
                JSONObject customer = (JSONObject) customers.get(0);

                if(customer.getInt("selected_type") != 2)
                {
                    customer = (JSONObject) customers.get(1);
                }

                JSONObject header = jreq.getJSONObject("header");

                long ts = header.getLong("insert_date");
                // insert_date is in seconds and Date needs milliseconds, so 60 becomes 60000.
                ts = ts * 1000l;
                Date orderDate = new Date(ts);

                float total = (float) header.getDouble("total");

                Order order = new Order();
                order.setId(String.valueOf(rc.getId()));
                // The status text depends only on the row's sent flag, and the order id is the
                // queue row id.
                order.setStatus((rc.isSent()) ? "Inviato" : "In attesa di invio");
                order.setDate(orderDate);
                order.setCustomerCode(customer.getString("code"));
                order.setCustomerName(customer.getString("first_name"));
                order.setTotal(total);

                ret.add(order);
            } catch (Exception ex)
            {
                // A missing key or malformed JSON skips that row after printing the stack trace,
                // so the list may hold fewer orders than rows read.
                ex.printStackTrace();
            }
        }

        return ret;
    }

    private List<RemoteCall> fetchByCursor(Cursor cursor) {

        List<RemoteCall> rcList = new ArrayList<RemoteCall>();

        while (cursor.moveToNext()) {

            rcList.add(fetchOneByCursor(cursor));

        }

        cursor.close();

        return rcList;
    }

    private RemoteCall fetchOneByCursor(Cursor cursor) {
        RemoteCall rc = new RemoteCall();

        rc.setId(cursor.getInt(cursor.getColumnIndex("id")));

        // Any positive sent value reads as true.
        rc.setSent(cursor.getInt(cursor.getColumnIndex("sent")) > 0);

        rc.setAction(cursor.getString(cursor.getColumnIndex("action")));

        rc.setJson(cursor.getString(cursor.getColumnIndex("json")));

        return rc;
    }
}
