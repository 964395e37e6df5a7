/*
 * Keeps the app's session, customer selection, article filters, carts and suspended orders as
 * static get/set/remove helpers over one SharedPreferences file, named by
 * Constant.getInstance().getMyPreference(). The class has no fields: every value lives only in
 * that file, and each write commits at once. Keys come in three kinds. Some are global; some are
 * scoped by putting the selected customer code (or an explicit customer code) in front of a fixed
 * name; and filter keys start with an optional id or prefix. A cart is stored as one serialized
 * entry per article plus a ";"-joined index of article codes, and readers walk that index. The
 * selected customer code must be set before the selected-customer cart, total and discount methods
 * are called.
 */
package it.vallelor.agenti.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.support.v4.util.ArraySet;
import android.text.format.DateFormat;

import com.google.gson.Gson;

import it.vallelor.agenti.bean.CartArticle;
import it.vallelor.agenti.bean.SessionUser;
import it.vallelor.agenti.database.entity.Employee;
import it.vallelor.agenti.database.entity.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SessionManager
{
	/**
	 * Each stored preference is copied into a JSONObject through toString, so numbers, booleans
	 * and string sets all come out as text. Any exception while reading or copying makes the
	 * method return null rather than a partly filled object.
	 */
	public static JSONObject getAllValues(Context context)
	{
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
			Map<String, ?> allEntries = sharedPreferences.getAll();

			JSONObject jsonObject = new JSONObject();
	
			for (Map.Entry<String, ?> entry : allEntries.entrySet())
			{
				jsonObject.put(entry.getKey(), entry.getValue().toString());
			}
			
			return jsonObject;
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	/*
	 * ! SESSION USER
	 */
	public static SessionUser getUser(Context context)
	{
		// Builds the SessionUser from five separate keys. Missing strings read as null and a
		// missing role as 0, so a logged-out state gives a SessionUser with empty fields, never a
		// null result.
		SessionUser sessionUser = new SessionUser();
		sessionUser.setAccessToken(SessionManager.getAccessToken(context));
		sessionUser.setUsername(SessionManager.getUsername(context));
		sessionUser.setName(SessionManager.getName(context));
		sessionUser.setEmail(SessionManager.getEmail(context));
		sessionUser.setRole(SessionManager.getRole(context));

		return sessionUser;
	}
	
	public static void setUser(Context context, SessionUser user)
	{
		// A null user overwrites the five keys with null and role 0 rather than removing them, and
		// leaves the last logged email as it was.
		if (user == null)
		{
			setAccessToken(context, null);
			setUsername(context, null);
			setName(context, null);
			setEmail(context, null);
			setRole(context, 0);
		}
		else
		{
			setAccessToken(context, user.getAccessToken());
			setUsername(context, user.getUsername());
			setName(context, user.getName());
			setEmail(context, user.getEmail());
			setRole(context, user.getRole());
			// Only the non-null path records the email as the last logged one. removeUser does not
			// delete that key either, so it outlives logout.
			setLastUserEmailLogged(context, user.getEmail());
		}
	}

	public static void removeUser(Context context)
	{
		// Deletes exactly the five keys that setUser writes. Employee data, carts, filters and
		// lastUserEmailLogged stay in the file.
		removeAccessToken(context);
		removeUsername(context);
		removeName(context);
		removeEmail(context);
		removeRole(context);
	}	
	
	/*
	 * ! ACCESS TOKEN
	 */
	public static String getAccessToken(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// Returns null when no token has been stored.
		return sharedPreferences.getString("accessToken", null);
	}

	public static void setAccessToken(Context context, String accessToken)
	{
		// The pattern used by every setter in this class: open an editor on the shared file, put
		// one value, then commit. commit writes synchronously and its boolean result is not
		// checked.
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putString("accessToken", accessToken);
		e.commit();
	}
	
	public static void removeAccessToken(Context context)
	{
		removeValue(context, "accessToken");
	}	

	/*
	 * ! ROLE
	 */
	public static int getRole(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// A missing role reads as 0, the same value setUser(null) writes.
		return sharedPreferences.getInt("role", 0);
	}

	public static void setRole(Context context, int role)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putInt("role", role);
		e.commit();
	}
	
	public static void removeRole(Context context)
	{
		removeValue(context, "role");
	}		
	
	/*
	 * ! SHOW MODE
	 */
	public static int getShowMode(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		return sharedPreferences.getInt("showMode", 0);
	}

	public static void setShowMode(Context context, int showMode)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putInt("showMode", showMode);
		e.commit();
	}	
	
	
	
	/*
	 * ! LAST USER EMAIL LOGGED
	 */
	public static String getLastUserEmailLogged(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		return sharedPreferences.getString("lastUserEmailLogged", null);
	}

	public static void setLastUserEmailLogged(Context context, String email)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putString("lastUserEmailLogged", email);
		e.commit();
	}
	
	public static void removeLastUserEmailLogged(Context context)
	{
		removeValue(context, "lastUserEmailLogged");
	}	
	
    
	/*
	 * ! NEXT SYNC REQUEST TIMESTAMP
	 */
	public static int getNextSyncRequestTimestamp(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// Stored as an int, unlike the long last sync timestamp, so the value must fit in 32 bits;
		// it reads 0 when never set.
		return sharedPreferences.getInt("nextSyncRequestTimestamp", 0);
	}

	public static void setNextSyncRequestTimestamp(Context context, int nextSyncRequestTimestamp)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putInt("nextSyncRequestTimestamp", nextSyncRequestTimestamp);
		e.commit();
	}	
	
	/*
	 * ! LAST SYNC TIMESTAMP
	 */
	public static long getLastSyncTimestamp(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// Reads 0 when no sync has been recorded.
		return sharedPreferences.getLong("lastSyncTimestamp", 0);
	}	
	
	public static String getLastSyncDate(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// Calendar.getInstance uses the device's default time zone. A missing timestamp (0) is
		// formatted as the epoch itself, not as an empty string.
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		cal.setTimeInMillis(sharedPreferences.getLong("lastSyncTimestamp", 0));
		// The pattern gives two-digit day and month, four-digit year, then 24-hour hours and
		// minutes.
		return DateFormat.format("dd-MM-yyyy HH:mm", cal).toString();
	}

	public static void setLastSyncTimestamp(Context context, long timestamp)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putLong("lastSyncTimestamp", timestamp);
		e.commit();
	}

	/*
	 * ! USERNAME
	 */
	public static String getUsername(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		return sharedPreferences.getString("username", null);
	}

	public static void setUsername(Context context, String username)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putString("username", username);
		e.commit();
	}

	public static void removeUsername(Context context)
	{
		removeValue(context, "username");
	}	
	
	
	/*
	 * ! EMPLOYEE ID
	 */
	public static int getEmployeeId(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		return sharedPreferences.getInt("employeeId", 0);
	}	
	
	public static void setEmployeeId(Context context, int employeeId)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putInt("employeeId", employeeId);
		e.commit();
	}
		
	public static void removeEmployeeId(Context context)
	{
		removeValue(context, "employeeId");
	}		
	
	/*
	 * ! EMPLOYEE CODE
	 */
	public static String getEmployeeCode(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// Unlike the other string getters, this one defaults to an empty string instead of null.
		return sharedPreferences.getString("employeeCode", "");
	}	
	
	public static void setEmployeeCode(Context context, String employeeCode)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putString("employeeCode", employeeCode);
		e.commit();
	}
		
	public static void removeEmployeeCode(Context context)
	{
		removeValue(context, "employeeCode");
	}		
		
	/*
	 * ! EMPLOYEE PRIVILEGES
	 */
	public static int getEmployeePrivileges(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		return sharedPreferences.getInt("employeePrivileges", 0);
	}	
	
	public static void setEmployeePrivileges(Context context, int employePrivileges)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putInt("employeePrivileges", employePrivileges);
		e.commit();
	}
		
	public static void removeEmployeePrivileges(Context context)
	{
		removeValue(context, "employeePrivileges");
	}		
	
	/*
	 * ! EMPLOYEE ENTITY
	 */
	public static Employee getEmployee(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		Gson gson = new Gson();
		
		// With nothing stored, the string handed to Gson is null and Gson returns null, so callers
		// get null until setEmployee has run.
		return gson.fromJson(sharedPreferences.getString("employee", null), Employee.class);
	}	
	
	public static void setEmployee(Context context, Employee employee)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		
		Gson gson = new Gson();
		// The whole entity is serialized as JSON. A null employee becomes the JSON text null,
		// which reads back as null.
		e.putString("employee", gson.toJson(employee));
		e.commit();
	}
		
	public static void removeEmployee(Context context)
	{
		removeValue(context, "employee");
	}		

	/*
	 * ! USER ENTITY
	 */
	public static User getUserEntity(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		Gson gson = new Gson();
		
		// Same JSON round trip as the employee entity, under the key "user". It is separate from
		// the SessionUser fields that getUser assembles.
		return gson.fromJson(sharedPreferences.getString("user", null), User.class);
	}	
	
	public static void setUserEntity(Context context, User user)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		
		Gson gson = new Gson();
		e.putString("user", gson.toJson(user));
		e.commit();
	}		
	
	/*
	 * ! IS ORDER CHANGED
	 */
	public static boolean getOrderChanged(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// Reads false until the flag is set.
		return sharedPreferences.getBoolean("orderChanged", false);
	}
		
	public static void setOrderChanged(Context context, boolean orderChanged)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putBoolean("orderChanged", orderChanged);
		e.commit();
	}
	
	/*
	 * ! IS PRICE CHANGED
	 */
	public static boolean getPriceChanged(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// Reads false until the flag is set.
		return sharedPreferences.getBoolean("priceChanged", false);
	}
		
	public static void setPriceChanged(Context context, boolean priceChanged)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putBoolean("priceChanged", priceChanged);
		e.commit();
	}	
	
	
	
	
	/*
	 * ! SELECTED CUSTOMER
	 */
	public static int getSelectedCustomerId(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// Reads 0 when no customer id has been selected.
		return sharedPreferences.getInt("selectedCustomerId", 0);
	}	
	
	public static void setSelectedCustomerId(Context context, int selectedCustomerId)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putInt("selectedCustomerId", selectedCustomerId);
		e.commit();
	}	
	
	/*
	 * ! NUM. ARTICLES MADE IN THE LAST YEAR FOR THE SELECTED CUSTOMER
	 */
	public static int getSelectedCustomerLastYearArticlesCount(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// The key is the selected customer code joined directly to the name; customer C01 gives
		// "C01selectedCustomerLastYearArticlesCount". So each customer keeps its own count. With
		// no customer selected, string concatenation puts the text null at the front of the key.
		return sharedPreferences.getInt(SessionManager.getSelectedCustomerCode(context) + "selectedCustomerLastYearArticlesCount", 0);
	}	
	
	public static void setSelectedCustomerLastYearArticlesCount(Context context, int selectedCustomerLastYearArticlesCount)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putInt(SessionManager.getSelectedCustomerCode(context) + "selectedCustomerLastYearArticlesCount", selectedCustomerLastYearArticlesCount);
		e.commit();
	}	
	
	/*
	 * ! DISCOUNTS FOR THE SELECTED CUSTOMER
	 */
    public static List<Integer> getSelectedCustomerDiscounts(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);

        List<Integer> discounts = new ArrayList<>();
        // Always returns exactly three entries, in first, second, third order, each 0 when nothing
        // is stored for the selected customer.
        discounts.add(sharedPreferences.getInt(SessionManager.getSelectedCustomerCode(context) + "selectedCustomerDiscountFirst", 0));
        discounts.add(sharedPreferences.getInt(SessionManager.getSelectedCustomerCode(context) + "selectedCustomerDiscountSecond", 0));
        discounts.add(sharedPreferences.getInt(SessionManager.getSelectedCustomerCode(context) + "selectedCustomerDiscountThird", 0));

        return discounts;
    }

    public static void setSelectedCustomerDiscounts(Context context, List<Integer> discounts)
    {
        Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
        // The list needs at least three elements and only the first three are stored. A shorter
        // list throws IndexOutOfBoundsException before commit, so nothing is written.
        e.putInt(SessionManager.getSelectedCustomerCode(context) + "selectedCustomerDiscountFirst", discounts.get(0));
        e.putInt(SessionManager.getSelectedCustomerCode(context) + "selectedCustomerDiscountSecond", discounts.get(1));
        e.putInt(SessionManager.getSelectedCustomerCode(context) + "selectedCustomerDiscountThird", discounts.get(2));
        e.commit();
    }
	
	/*
	 * ! SELECTED CUSTOMER
	 */
	public static String getSelectedCustomerCode(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// This code is the prefix that scopes cart totals, discounts, article counts, suspended
		// timestamps and cart articles. It reads null when no customer is selected.
		return sharedPreferences.getString("selectedCustomerCode", null);
	}
	
	public static void setSelectedCustomerCode(Context context, String selectedCustomerCode) {
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putString("selectedCustomerCode", selectedCustomerCode);
		e.commit();
	}
	
	
	public static String getSelectedCustomerName(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		return sharedPreferences.getString("selectedCustomerName", null);
	}
	
	public static void setSelectedCustomerName(Context context, String selectedCustomerName)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putString("selectedCustomerName", selectedCustomerName);
		e.commit();
	}	
	
	/*
	 * ! NAME
	 */
	public static String getName(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		return sharedPreferences.getString("name", null);
	}

	public static void setName(Context context, String name)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putString("name", name);
		e.commit();
	}

	public static void removeName(Context context)
	{
		removeValue(context, "name");
	}	
	

	/*
	 * ! EMAIL
	 */
	public static String getEmail(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		return sharedPreferences.getString("email", null);
	}

	public static void setEmail(Context context, String email)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putString("email", email);
		e.commit();
	}

	public static void removeEmail(Context context)
	{
		removeValue(context, "email");
	}	
	
	/*
	 * ! CART TOTAL
	 */

	public static boolean hasCartTotal(Context context, String customerCode)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// Only a strictly positive total counts as having a cart; a zero, missing or negative
		// total returns false. The key has no separator, so customer C01 uses "C01cartTotal".
		return sharedPreferences.getFloat(customerCode + "cartTotal", 0.0f) > 0.0f;
	}
	
	public static float getCustomerCartTotal(Context context, String customerCode)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		return sharedPreferences.getFloat(customerCode + "cartTotal", 0.0f);
	}
	
	public static float getCartTotal(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// Uses the same key as getCustomerCartTotal, built from the selected customer's code. The
		// result equals getCustomerCartTotal(context, getSelectedCustomerCode(context)).
		return sharedPreferences.getFloat(SessionManager.getSelectedCustomerCode(context) + "cartTotal", 0.0f);
	}	
	
	public static void setCartTotal(Context context, float total)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putFloat(SessionManager.getSelectedCustomerCode(context) + "cartTotal", total);
		e.commit();
	}	
	
	public static void setCustomerCartTotal(Context context, String customerCode, float total)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putFloat(customerCode + "cartTotal", total);
		e.commit();
	}	
	
	public static Date getCustomerSuspendedCartTimestamp(Context context, String customerCode)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// A missing timestamp gives Date(0), the epoch, never null.
		return new Date(sharedPreferences.getLong(customerCode + "suspendedCartTimestamp", 0));
	}
	
	public static void setSuspendedCartTimestamp(Context context, long timestamp)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		// Written under the selected customer, while the getter takes an explicit code. Readers
		// must pass the code that was selected when this ran.
		e.putLong(SessionManager.getSelectedCustomerCode(context) + "suspendedCartTimestamp", timestamp);
		e.commit();
	}	
	
	/*
	 * ! NEXT NEW CUSTOMER COUNT
	 */
	public static int getNextNewCustomerCount(Context context)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// Returns the stored count plus one without saving it: stored 4 gives 5, and a missing key
		// gives 1. To advance the counter, pass the returned value to setNextNewCustomerCount;
		// otherwise the same number comes back next time.
		return sharedPreferences.getInt("newCustomerCount", 0) + 1;
	}
	
	public static void setNextNewCustomerCount(Context context, int newCustomerCount)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putInt("newCustomerCount", newCustomerCount);
		e.commit();
	}	
	
	
	public static void removeCartTotal(Context context)
	{
		// Removes only the selected customer's total. Its cart articles and code index stay.
		removeValue(context, SessionManager.getSelectedCustomerCode(context) + "cartTotal");
	}
	
	/*
	 * ! CUSTOMER FILTER TEXT
	 */
	public static String getCustomerFilterText(Context context)
	{
		// Goes through getValue, so a missing filter text reads as an empty string.
		return getValue(context, "customerFilterText");
	}	
	
	public static void setCustomerFilterText(Context context, String customerFilterText)
	{
		setValue(context, "customerFilterText", customerFilterText);
	}		
	
	/*
	 * ! ARTICLE FILTERS
	 */	
	public static void removeArticleFilters(Context context)
	{
		// The empty id makes every key the bare name, for example "articleFilterOrder".
		SessionManager.removeArticleFilters(context, "");
	}
	
	public static void removeArticleFilters(Context context, String id)
	{
		// Clears the cart filter text and the five article filter keys under this id. The category
		// label and the plain article filter text are not among them.
		removeValue(context, id + "cartArticleFilterText");
		
		removeValue(context, id + "articleFilterOrder");
		removeValue(context, id + "articleFilterLetters");
		removeValue(context, id + "articleFilterPages");
		removeValue(context, id + "articleFilterCategories");
		removeValue(context, id + "articleFilterPrice");
		removeValue(context, id + "articleFilterOldyear");
		
	}
	
	/*
	 * ! CART ARTICLE FILTER TEXT
	 */
	public static String getCartArticleFilterText(Context context)
	{
		return getValue(context, "cartArticleFilterText");
	}
	
	public static void setCartArticleFilterText(Context context, String articleFilterText)
	{
		setValue(context, "cartArticleFilterText", articleFilterText);
	}	
	
	public static void removeCartArticleFilterText(Context context)
	{
		removeValue(context, "cartArticleFilterText");
	}	
		
	/*
	 * ! ARTICLE FILTER TEXT
	 */
	public static String getArticleFilterText(Context context)
	{
		return getValue(context, "articleFilterText");
	}
	
	public static void setArticleFilterText(Context context, String articleFilterText)
	{
		setValue(context, "articleFilterText", articleFilterText);
	}		
	
	
	
	/*
	 * ! ARTICLE FILTER ORDER
	 */
	public static String getArticleFilterOrder(Context context)
	{
		// The overloads without an id or prefix in the filter sections pass "", so they share keys
		// with calls that pass "" explicitly. Prefix "X" instead gives "XarticleFilterOrder".
		return getArticleFilterOrder(context, "");
	}
	
	public static String getArticleFilterOrder(Context context, String id)
	{
		return getValue(context, id + "articleFilterOrder");
	}
	
	public static void setArticleFilterOrder(Context context, String order)
	{
		setArticleFilterOrder(context, order, "");
	}
	
	public static void setArticleFilterOrder(Context context, String order, String id)
	{
		setValue(context, id + "articleFilterOrder", order);
	}
	
	public static void removeArticleFilterOrder(Context context)
	{
		removeArticleFilterOrder(context, "");
	}
	
	public static void removeArticleFilterOrder(Context context, String id)
	{
		removeValue(context, id + "articleFilterOrder");
	}

	/*
	 * ! ARTICLE FILTER LETTERS
	 */
	public static Set<String> getArticleFilterLetters(Context context)
	{
		return getArticleFilterLetters(context, "");
	}
	
	public static Set<String> getArticleFilterLetters(Context context, String prefix)
	{
		// Reads through getValues, so a missing key gives an empty set, and the set returned is a
		// copy the caller may change.
		return getValues(context, prefix + "articleFilterLetters");
	}
	
	public static void addArticleFilterLetter(Context context, String letter)
	{
		addArticleFilterLetter(context, letter, "");
	}
	
	public static void addArticleFilterLetter(Context context, String letter, String prefix)
	{
		// Reads, changes and rewrites the whole set: the copy gets the letter, then the full set
		// is stored again. Adding a letter already present leaves the stored set unchanged.
		Set<String> letters = getArticleFilterLetters(context, prefix);
		letters.add(letter);
		setArticleFilterLetters(context, letters, prefix);
	}
	
	public static void setArticleFilterLetters(Context context, Set<String> letters)
	{
		setArticleFilterLetters(context, letters, "");
	}
	
	public static void setArticleFilterLetters(Context context, Set<String> letters, String prefix)
	{
		setValues(context, prefix + "articleFilterLetters", letters);
	}
	
	public static void removeArticleFilterLetter(Context context, String letter)
	{
		removeArticleFilterLetter(context, letter, "");
	}
	
	public static void removeArticleFilterLetter(Context context, String letter, String prefix)
	{
		// Delegates to removeFromValues, which matches letters ignoring case and removes one
		// match.
		removeFromValues(context, prefix + "articleFilterLetters", letter);
	}
	
	public static void removeArticleFilterLetters(Context context)
	{
		removeArticleFilterLetters(context, "");
	}
	
	public static void removeArticleFilterLetters(Context context, String prefix)
	{
		removeValue(context, prefix + "articleFilterLetters");
	}
	
	
	/*
	 * ! ARTICLE FILTER PAGES
	 */
	public static Set<String> getArticleFilterPages(Context context)
	{
		return getArticleFilterPages(context, "");
	}
	
	public static Set<String> getArticleFilterPages(Context context, String prefix)
	{
		return getValues(context, prefix + "articleFilterPages");
	}
	
	public static void addArticleFilterPage(Context context, String page)
	{
		addArticleFilterPage(context, page, "");
	}
	
	public static void addArticleFilterPage(Context context, String page, String prefix)
	{
		// Same whole-set rewrite as for letters, under the pages key.
		Set<String> pages = getArticleFilterPages(context, prefix);
		pages.add(page);
		setArticleFilterPages(context, pages, prefix);
	}
	
	public static void setArticleFilterPages(Context context, Set<String> pages)
	{
		setArticleFilterPages(context, pages, "");
	}
	
	public static void setArticleFilterPages(Context context, Set<String> pages, String prefix)
	{
		setValues(context, prefix + "articleFilterPages", pages);
	}
	
	public static void removeArticleFilterPage(Context context, String page)
	{
		removeArticleFilterPage(context, page, "");
	}
	
	public static void removeArticleFilterPage(Context context, String page, String prefix)
	{
		removeFromValues(context, prefix + "articleFilterPages", page);
	}
	
	public static void removeArticleFilterPages(Context context)
	{
		removeArticleFilterPages(context, "");
	}
	
	public static void removeArticleFilterPages(Context context, String prefix)
	{
		removeValue(context, prefix + "articleFilterPages");
	}		
	

	/*
	 * ! ARTICLE FILTER CATEGORIES
	 */
	public static Set<String> getArticleFilterCategories(Context context)
	{
		return getArticleFilterCategories(context, "");
	}
	
	public static Set<String> getArticleFilterCategories(Context context, String prefix)
	{
		return getValues(context, prefix + "articleFilterCategories");
	}
	
	public static void addArticleFilterCategory(Context context, String category)
	{
		addArticleFilterCategory(context, category, "");
	}
	
	public static void addArticleFilterCategory(Context context, String category, String prefix)
	{
		// Same whole-set rewrite as for letters, under the categories key.
		Set<String> categories = getArticleFilterCategories(context, prefix);
		categories.add(category);
		setArticleFilterCategories(context, categories, prefix);
	}
	
	public static void setArticleFilterCategories(Context context, Set<String> categories)
	{
		setArticleFilterCategories(context, categories, "");
	}	

	public static String getArticleFilterCategoriesLabel(Context context)
	{
		return getArticleFilterCategoriesLabel(context, "");
	}	
	
	public static String getArticleFilterCategoriesLabel(Context context, String prefix)
	{
		// The label is one string under "articleFilterCategoryLabel", kept apart from the category
		// set and not cleared by removeArticleFilters.
		return getValue(context, prefix + "articleFilterCategoryLabel");
	}	
	
	public static void setArticleFilterCategoriesLabel(Context context, String lbl)
	{
		setArticleFilterCategoriesLabel(context, lbl, "");
	}	
	
	public static void setArticleFilterCategoriesLabel(Context context, String lbl, String prefix)
	{
		setValue(context, prefix + "articleFilterCategoryLabel", lbl);
	}	
	
	public static void setArticleFilterCategories(Context context, Set<String> categories, String prefix)
	{
		setValues(context, prefix + "articleFilterCategories", categories);
	}
	
	public static void removeArticleFilterCategory(Context context, String category)
	{
		removeArticleFilterCategory(context, category, "");
	}
	
	public static void removeArticleFilterCategory(Context context, String category, String prefix)
	{
		removeFromValues(context, prefix + "articleFilterCategories", category);
	}
	
	public static void removeArticleFilterCategories(Context context)
	{
		removeArticleFilterCategories(context, "");
	}
	
	public static void removeArticleFilterCategories(Context context, String prefix)
	{
		removeValue(context, prefix + "articleFilterCategories");
	}

	/*
	 * ! ARTICLE FILTER PRICE
	 */
	public static String getArticleFilterPrice(Context context)
	{
		return getArticleFilterPrice(context, "");
	}
	
	public static String getArticleFilterPrice(Context context, String prefix)
	{
		return getValue(context, prefix + "articleFilterPrice");
	}
	
	public static void setArticleFilterPrice(Context context, String price)
	{
		setArticleFilterPrice(context, price, "");
	}
	
	public static void setArticleFilterPrice(Context context, String price, String prefix)
	{
		setValue(context, prefix + "articleFilterPrice", price);
	}
	
	public static void removeArticleFilterPrice(Context context)
	{
		removeArticleFilterPrice(context, "");
	}
	
	public static void removeArticleFilterPrice(Context context, String prefix)
	{
		removeValue(context, prefix + "articleFilterPrice");
	}
	

	/*
	 * ! ARTICLE FILTER OLDYEAR
	 */
	public static String getArticleFilterOldyear(Context context)
	{
		return getArticleFilterOldyear(context, "");
	}
	
	public static String getArticleFilterOldyear(Context context, String prefix)
	{
		return getValue(context, prefix + "articleFilterOldyear");
	}
	
	public static void setArticleFilterOldyear(Context context, String oldyear)
	{
		setArticleFilterOldyear(context, oldyear, "");
	}
	
	public static void setArticleFilterOldyear(Context context, String oldyear, String prefix)
	{
		setValue(context, prefix + "articleFilterOldyear", oldyear);
	}
	
	public static void removeArticleFilterOldyear(Context context)
	{
		removeArticleFilterOldyear(context, "");
	}
	
	public static void removeArticleFilterOldyear(Context context, String prefix)
	{
		removeValue(context, prefix + "articleFilterOldyear");
	}	
	
	
	/*
	 * ! CART ARTICLE
	 */
	public static void addCartArticle(Context context, CartArticle article)
	{
		addCartArticle(context, article, "");
	}

    public static void addCartArticle(Context context, CartArticle article, String prefix)
	{
		// The key is customer, code and prefix joined by dashes; customer C01, code A10 and prefix
		// "" give "C01-A10--cartArticle". Registering the code in the index is what makes
		// getCartArticles list the article. Adding the same code again overwrites the stored
		// article and leaves the index as it is.
		SessionManager.setValue(context, SessionManager.getSelectedCustomerCode(context) + "-" + article.getCode() + "-" + prefix + "-cartArticle", article.serialize());
		SessionManager.addCartArticlesCode(context, article.getCode(), prefix);
	}
	

	public static void addCartArticlesCode(Context context, String articleCode)
	{
		addCartArticlesCode(context, articleCode, "");
	}

    public static void addCartArticlesCode(Context context, String articleCode, String prefix)
	{
		// The index belongs to the selected customer and this prefix; it is null when empty.
		String[] articlesCodes = SessionManager.getCartArticlesCodes(context, prefix);

		if (articlesCodes != null) 
		{
			// Appends only a code not already present. The check uses equals, so case matters, and
			// it keeps each code once in the index.
			if (!Arrays.asList(articlesCodes).contains(articleCode))
			{
				articlesCodes = StringHelper.add(articlesCodes, articleCode);
			}
		}
		else 
		{
			articlesCodes = new String[]{articleCode};
		}
		
		// The index key lacks the article code; customer C01 with prefix "" gives
		// "C01--cartArticlesCodes".
		SessionManager.setValue(context, SessionManager.getSelectedCustomerCode(context) + "-" + prefix + "-cartArticlesCodes", StringHelper.implode(";", articlesCodes));
	}

	public static CartArticle getCartArticle(Context context, String code)
	{
		return getCartArticle(context, code, "");
	}

    public static CartArticle getCartArticle(Context context, String code, String prefix)
	{
		// Uses the same key layout as addCartArticle. When nothing is stored, getValue hands an
		// empty string to CartArticle.deserialize.
		return CartArticle.deserialize(SessionManager.getValue(context, SessionManager.getSelectedCustomerCode(context) + "-" + code + "-"  + prefix + "-cartArticle"));
	}
	
	public static String[] getCartArticlesCodes(Context context)
	{
		return SessionManager.getCartArticlesCodes(context, "");
	}
	
	public static String[] getCartArticlesCodes(Context context, String prefix)
	{	
		// getValue yields "" for a missing index, which is turned into null rather than an empty
		// array, so callers must check for null. "A1;A2" splits into {"A1","A2"}. String.split
		// drops trailing empty strings but keeps empty ones in the middle, which is why
		// getCartArticles skips empty codes.
		return SessionManager.getValue(context, SessionManager.getSelectedCustomerCode(context) + "-" + prefix + "-cartArticlesCodes").length() > 0 ? SessionManager.getValue(context, SessionManager.getSelectedCustomerCode(context) + "-" + prefix + "-cartArticlesCodes").split(";") : null;
	}

	/*
	 * ! CART GROUP IDENTIFIER
	 */
	public static int getCartArticlesGroupIdentifier(Context context, String group_identifier)
	{
		Boolean find = false;
		// Scans the selected customer's cart under the empty prefix. Returns 1 if any article's
		// group identifier equals the argument and 0 otherwise, a flag rather than a count.
		for (CartArticle ca : SessionManager.getCartArticles(context)) 
		{
			if(ca.getGroupIdentifier().equals(group_identifier))
			{
				find = true;
			}
		}
		if(find)
			return 1;
		else
			return 0;
	}




    public static CartArticle getCustomerCartArticle(Context context, String customerCode, String code)
	{
		return getCustomerCartArticle(context, customerCode, code, "");
	}

    public static CartArticle getCustomerCartArticle(Context context, String customerCode, String code, String prefix)
	{
		// Same key layout as getCartArticle, but the customer code is passed in, so a cart can be
		// read for a customer who is not the one selected.
		return CartArticle.deserialize(SessionManager.getValue(context, customerCode + "-" + code + "-" + prefix + "-cartArticle"));
	}
	
	public static String[] getCustomerCartArticlesCodes(Context context, String customerCode)
	{
		return getCustomerCartArticlesCodes(context, customerCode, "");
	}
	
	public static String[] getCustomerCartArticlesCodes(Context context, String customerCode, String prefix)
	{
		// Same null-for-empty and split rules as getCartArticlesCodes, under the given customer's
		// index key.
		return SessionManager.getValue(context, customerCode + "-" + prefix + "-cartArticlesCodes").length() > 0 ? SessionManager.getValue(context, customerCode + "-" + prefix + "-cartArticlesCodes").split(";") : null;
	}
	
	public static List<CartArticle> getCartArticles(Context context)
	{
		return getCartArticles(context, "");
	}
	
	public static List<CartArticle> getCartArticles(Context context, String prefix)
	{
		// Articles come back in index order, one deserialize call per non-empty code.
		String[] cartArticleCodes = SessionManager.getCartArticlesCodes(context, prefix);
		List<CartArticle> cartArticles = new ArrayList<CartArticle>();
		
		if (cartArticleCodes != null)
        {
			for (String articleCode : cartArticleCodes)
	        {
				if (articleCode.length() > 0)
				{
					cartArticles.add(getCartArticle(context, articleCode, prefix));
				}
	        }
        }
		return cartArticles;
	}
	

	public static void removeCartArticle(Context context, CartArticle article)
	{
		removeCartArticle(context, article, "");
	}
	
	public static void removeCartArticle(Context context, CartArticle article, String prefix)
	{
		// Deletes the stored article first, then drops its code from the index, so the article and
		// its index entry go together.
		removeValue(context, SessionManager.getSelectedCustomerCode(context) + "-" + article.getCode() + "-"  + prefix + "-cartArticle");
		removeCartArticlesCode(context, article.getCode(), prefix);
	}

	public static void removeCustomerCartArticle(Context context, String customerCode, CartArticle article)
	{
		removeCustomerCartArticle(context, customerCode, article, "");
	}
	
	public static void removeCustomerCartArticle(Context context, String customerCode, CartArticle article, String prefix)
	{
		removeValue(context, customerCode + "-" + article.getCode() + "-"  + prefix + "-cartArticle");
		removeCustomerCartArticlesCode(context, customerCode, article.getCode(), prefix);
	}
	
	public static void removeCartArticlesCode(Context context, String articleCode)
	{
		removeCartArticlesCode(context, articleCode, "");
	}
	
	public static void removeCartArticlesCode(Context context, String articleCode, String prefix)
	{
		String[] articlesCodes = getCartArticlesCodes(context, prefix);
	
		// When the index does not hold the code, the method returns without writing anything.
		if (!Arrays.asList(articlesCodes).contains(articleCode))
		{
			return;
		}
	
		// One slot fewer is enough because addCartArticlesCode stores each code once. The loop
		// keeps the other codes in order: {"A1","A2","A3"} minus "A2" gives {"A1","A3"}.
		String[] newArticleCodes = new String[articlesCodes.length - 1];
	
		int i = 0;
		// rimuovo il codice dell'articolo interessato
		for (String code : articlesCodes)
		{
			if (!code.equalsIgnoreCase(articleCode))
			{
				newArticleCodes[i++] = code;
			}
		}
	
		if (newArticleCodes.length > 0)
		{
			SessionManager.setValue(context, SessionManager.getSelectedCustomerCode(context) + "-" + prefix + "-cartArticlesCodes", StringHelper.implode(";", newArticleCodes));
		}
		else
		{
			// An emptied index is stored as "", so getCartArticlesCodes then returns null for it.
			SessionManager.setValue(context, SessionManager.getSelectedCustomerCode(context) + "-" + prefix + "-cartArticlesCodes", "");
		}						
	}
	
	
	public static void removeCustomerCartArticlesCode(Context context, String customerCode, String articleCode)
	{
		removeCustomerCartArticlesCode(context, customerCode, articleCode, "");
	}
	
	public static void removeCustomerCartArticlesCode(Context context, String customerCode, String articleCode, String prefix)
	{
		String[] articlesCodes = SessionManager.getCustomerCartArticlesCodes(context, customerCode, prefix);
	
		// Same early return and one-slot-fewer copy as removeCartArticlesCode, but on the given
		// customer's index.
		if (!Arrays.asList(articlesCodes).contains(articleCode))
		{
			return;
		}
	
		String[] newArticleCodes = new String[articlesCodes.length - 1];
	
		int i = 0;
		// rimuovo il codice dell'articolo interessato
		for (String code : articlesCodes)
		{
			if (!code.equalsIgnoreCase(articleCode))
			{
				newArticleCodes[i++] = code;
			}
		}
	
		if (newArticleCodes.length > 0)
		{
			SessionManager.setValue(context, customerCode + "-" + prefix + "-cartArticlesCodes", StringHelper.implode(";", newArticleCodes));
		}
		else
		{
			SessionManager.setValue(context, customerCode + "-" + prefix + "-cartArticlesCodes", "");
		}						
	}	
	
	public static void removeCartArticles(Context context)
	{
		removeCartArticles(context, "");
	}
	
	public static void removeCartArticles(Context context, String prefix)
	{
		// Each removeCartArticle call deletes one article and rewrites the index. The final write
		// sets the index to "" in any case.
		List<CartArticle> cartArticles = SessionManager.getCartArticles(context, prefix);
		for (CartArticle cartArticle : cartArticles)
        {
			removeCartArticle(context, cartArticle, prefix);
        }
		
		SessionManager.setValue(context, SessionManager.getSelectedCustomerCode(context) + "-" + prefix + "-cartArticlesCodes", "");
		
	}
	
	public static void removeCustomerCartArticles(Context context, String customerCode)
	{
		removeCustomerCartArticles(context, customerCode, "");
	}
	
	public static void removeCustomerCartArticles(Context context, String customerCode, String prefix)
	{
		// Same steps as removeCartArticles, applied to the given customer's cart instead of the
		// selected one.
		List<CartArticle> cartArticles = SessionManager.getCustomerCartArticles(context, customerCode, prefix);
		for (CartArticle cartArticle : cartArticles)
        {
			removeCustomerCartArticle(context, customerCode, cartArticle, prefix);
        }	
		
		SessionManager.setValue(context, customerCode + "-" + prefix + "-cartArticlesCodes", "");
	}	
	
	public static List<CartArticle> getCustomerCartArticles(Context context, String customerCode)
	{
		return getCustomerCartArticles(context, customerCode, "");
	}
	
	public static List<CartArticle> getCustomerCartArticles(Context context, String customerCode, String prefix)
	{
		String[] customerCartArticleCodes = SessionManager.getCustomerCartArticlesCodes(context, customerCode, prefix);
		List<CartArticle> customerCartArticles = new ArrayList<CartArticle>();
		
		if (customerCartArticleCodes != null)
        {
			for (String articleCode : customerCartArticleCodes)
	        {
				if (articleCode.length() > 0)
				{
					customerCartArticles.add(SessionManager.getCustomerCartArticle(context, customerCode, articleCode, prefix));
				}
	        }
        }
		return customerCartArticles;
	}	

	/*
	 * ! SUSPENDED
	 */
	
	public static void setSuspendedCustomerCode(Context context, String codCliente, String codiceAgente)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		// The key is codCliente joined directly to the name, and the stored value is codiceAgente.
		// The getter returns "" when it is missing.
		e.putString(codCliente + "suspendedCustomerCode", codiceAgente);
		e.commit();
	}
	
	public static String getSuspendedCustomerCode(Context context, String codCliente) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		return sharedPreferences.getString(codCliente + "suspendedCustomerCode", "");
	}	

	public static void setSuspendedCustomerName(Context context, String codCliente, String customerName)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putString(codCliente + "suspendedCustomerName", customerName);
		e.commit();
	}
	
	public static String getSuspendedCustomerName(Context context, String codCliente) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		return sharedPreferences.getString(codCliente + "suspendedCustomerName", "");
	}	
	
	public static String[] getSuspendedCustomerCodes(Context context)
	{
		// A ";"-joined index like the cart code index, under one global key. A missing or empty
		// value gives null.
		return SessionManager.getValue(context, "suspendedCustomerCodes").length() > 0 ? SessionManager.getValue(context, "suspendedCustomerCodes").split(";") : null;
	}
	
	public  static int getCountSuspendedOrder(Context context)
	{
		// The loop runs over a snapshot array, so removing codes inside it does not change what is
		// iterated.
		String[] codes = getSuspendedCustomerCodes(context);
		int count = 0;
		if (codes != null)
		{	
			for(int i = 0; i < codes.length; i++)
			{
				// Reading the count also prunes the index: codes whose total is exactly 0 are
				// removed from storage. Codes A;B;C with totals 10, 0 and 5 drop B and return 2. A
				// negative total is kept and counted, since the test is != 0.
				if(getCustomerCartTotal(context, codes[i]) == 0)
				{
					removeSuspendedCustomerCode(context, codes[i]);
				}
				if(getCustomerCartTotal(context, codes[i]) != 0)
				{
					count++;
				}
			}
			return count;
		}
		else
			return 0;
		
	}
	
	public static void addSuspendedCustomerCode(Context context, String customerCode)
	{
		String[] customerCodes = SessionManager.getSuspendedCustomerCodes(context);
		
		if (customerCodes != null)
		{
			// Appends a customer code only when it is absent (exact match), so the index holds
			// each code once.
			if (!Arrays.asList(customerCodes).contains(customerCode))
			{
				customerCodes = StringHelper.add(customerCodes, customerCode);
			}
		}
		else 
		{
			customerCodes = new String[]{customerCode};
		}
		
		SessionManager.setValue(context, "suspendedCustomerCodes", StringHelper.implode(";", customerCodes));
	}	
	
	public static void removeSuspendedCustomerCode(Context context, String customerCode)
	{
		String[] customerCodes = SessionManager.getSuspendedCustomerCodes(context);
	
		// Returns without writing when there is no index or it lacks the code.
		if (customerCodes == null || !Arrays.asList(customerCodes).contains(customerCode))
		{
			return;
		}
	
		// One slot fewer, relying on each code appearing once, as addSuspendedCustomerCode
		// ensures. The loop drops the code ignoring case.
		String[] newCustomerCodes = new String[customerCodes.length - 1];
	
		int i = 0;
		// rimuovo il codice cliente interessato
		for (String code : customerCodes)
		{
			if (!code.equalsIgnoreCase(customerCode))
			{
				newCustomerCodes[i++] = code;
			}
		}
	
		if (newCustomerCodes.length > 0)
		{
			SessionManager.setValue(context, "suspendedCustomerCodes", StringHelper.implode(";", newCustomerCodes));
		}
		else
		{
			SessionManager.setValue(context, "suspendedCustomerCodes", "");
		}						
	}	
	
	
	
	/*
	 * ! VALUE HANDLING
	 */
	public static String getValue(Context context, String key)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// A missing key defaults to "" instead of null. That is why the filter, cart and suspended
		// index helpers can call length() on the result.
		return sharedPreferences.getString(key, "");
	}
	
	public static Set<String> getValues(Context context, String key)
	{
		SharedPreferences sharedPreferences = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE);
		// A missing key yields an empty ArraySet, so callers never receive null. The stored set is
		// copied: callers change what they get and put it back, and the store would take the
		// changed instance it holds for no change at all and not write it.
		return new ArraySet<String>(sharedPreferences.getStringSet(key, new ArraySet<String>()));
	}
	
	/**
	 * Private, so free-form string keys are written only through this class's own helpers.
	 */
	private static void setValue(Context context, String key, String value)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.putString(key, value);
		e.commit();
	}
	
	private static void setValues(Context context, String key, Set<String> values)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		// Stores the set the caller passes. Getters hand out copies from getValues, so the caller
		// changes a copy and never the stored instance.
		e.putStringSet(key, values);
		e.commit();
	}
	
	public static void removeValue(Context context, String key)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		e.remove(key);
		e.commit();
	}	
	
	public static void removeAllValues(Context context)
	{
		Editor e = context.getSharedPreferences(Constant.getInstance().getMyPreference(), Context.MODE_PRIVATE).edit();
		// Wipes every key in the file, including lastUserEmailLogged, carts, suspended lists and
		// counters. removeUser, by contrast, deletes only the five user keys.
		e.clear();
		e.commit();
	}
	
	public static void removeFromValues(Context context, String key, String value)
	{
		// Works on a copy from getValues and removes only the first entry equal to value ignoring
		// case. The set is written back even when nothing matched.
		Set<String> values = getValues(context,  key);
		Iterator<String> itr = values.iterator();
		
		while(itr.hasNext()) 
		{
			if (value.equalsIgnoreCase(itr.next()))
			{
				itr.remove();
				break;
			}
		}
		setValues(context, key, values);
	}
}
