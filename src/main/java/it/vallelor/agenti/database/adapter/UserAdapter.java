/*
 * Reads user rows from the users table through the database handle inherited from
 * AbstractAdapterRemote, with lookups by id and by username. fetchOneByCursor maps each row's
 * columns by name to a User, and fetchByCursor closes the cursor after reading all rows. getTables
 * reads the table names of the schema attached as remote.
 */
package it.vallelor.agenti.database.adapter;

import android.content.Context;
import android.database.Cursor;

import it.vallelor.agenti.database.entity.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserAdapter extends AbstractAdapterRemote {
    private static final String LOG_TAG = "UserAdapter";

    public static final String DATABASE_TABLE = "users";

    // Costruttore
    public UserAdapter(Context context) {
        super(context);
    }

    /**
     * Returns all user rows in no set order; the caller must close the cursor.
     */
    public Cursor getAllCursor()
    {
        return database.query(DATABASE_TABLE, User.FIELDS, null, null, null, null, null);
    }

    public List<User> getAll()
    {
        Cursor cursor = getAllCursor();

        return fetchByCursor(cursor);
    }

    /**
     * Maps only the first row of a distinct id query, returning null when none matches.
     */
    public User findById(int id)
    {
        Cursor cursor = database.query(true, DATABASE_TABLE,
                User.FIELDS, "id = " + id, null, null,
                null, null, null);

        User item = null;

        while (cursor.moveToNext()) {

            item = fetchOneByCursor(cursor);

            break;
        }
        if (item != null) {
            cursor.close();
        }
        return item;
    }

    public void getTables()
    {
        // sqlite_master of the schema attached under the name remote holds one row per schema
        // object, and type='table' keeps only the tables.
        String sql = "SELECT name FROM remote.sqlite_master WHERE type='table'";
        Cursor cursor = database.rawQuery(sql, null);

        while(cursor.moveToNext()) {
            cursor.getString(cursor.getColumnIndex("name"));
        }

        cursor.close();
    }

    /**
     * Matches the username exactly through a bound argument; a null username is bound as the text
     * "null" by String.valueOf.
     */
    public User findByUsername(String username)
    {
        Cursor cursor = database.query(true, DATABASE_TABLE,
                User.FIELDS, "username = ?", new String[]{String.valueOf(username)}, null,
                null, null, null);

        User item = null;

        while (cursor.moveToNext()) {

            item = fetchOneByCursor(cursor);

            break;
        }
        if (item != null) {
            cursor.close();
        }
        return item;
    }

    private List<User> fetchByCursor(Cursor cursor) {

        List<User> items = new ArrayList<User>();

        while (cursor.moveToNext()) {

            items.add(fetchOneByCursor(cursor));

        }

        cursor.close();

        return items;
    }

    private User fetchOneByCursor(Cursor cursor) {

        User item = new User();

        item.setId(cursor.getInt(cursor.getColumnIndex("id")));

        item.setUsername(cursor.getString(cursor.getColumnIndex("username")));

        item.setPassword(cursor.getString(cursor.getColumnIndex("password")));

        item.setEmail(cursor.getString(cursor.getColumnIndex("email")));

        item.setName(cursor.getString(cursor.getColumnIndex("name")));

        // registration_date is read as a long and passed straight to Date, so it must hold
        // milliseconds since the epoch; 0 gives the epoch itself.
        item.setRegistrationDate(new Date(cursor.getLong(cursor.getColumnIndex("registration_date"))));

        item.setAuthToken(cursor.getString(cursor.getColumnIndex("auth_token")));

        item.setStatus(cursor.getInt(cursor.getColumnIndex("status")));

        item.setStatusLicense(cursor.getInt(cursor.getColumnIndex("status_license")));

        return item;
    }
}
