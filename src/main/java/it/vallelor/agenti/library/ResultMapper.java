/*
 * Reads the gateway's JSON reply text into flags, messages, an error map or a SessionUser. Every
 * public method parses the whole string again and returns a default instead of throwing: null for
 * objects and maps, false for flags, "" for text. The private getters apply the same kind of
 * default to a single missing or mistyped key.
 */
package it.vallelor.agenti.library;

import it.vallelor.agenti.bean.SessionUser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mapper per trasformare gli oggetti JSON restituiti dalle chiamate alle api in oggetti Java.
 */
public class ResultMapper {

    /**
     * Gives null for any text that is not a JSON object, including the "" or null that failed
     * requests produce.
     */
    public static JSONObject getResponse(String responseString) {
        try {
            return new JSONObject(responseString);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * A missing "result" key or a value that cannot be read as a boolean gives false, the same as
     * unparsable text.
     */
    public static boolean getResult(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);

            return getBoolean(jsonObject, "result");
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Reads "errorsList" as text; a missing key and a value reading "null" both give "".
     */
    public static String getError(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);

            return getString(jsonObject, "errorsList");
        } catch(Exception e) {
            return "";
        }
    }

    /**
     * Each entry's data.fieldName becomes a key for that entry's message, and a repeated field
     * name keeps the last message. An empty array gives an empty map, but a missing "errors" array
     * or any malformed entry gives null for the whole map.
     */
    public static Map<String, String> getErrors(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            JSONArray jsonArray = jsonObject.getJSONArray("errors");
            Map<String, String> errorsMap = new HashMap<>();

            if(jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject error = (JSONObject) jsonArray.get(i);

                    errorsMap.put(error.getJSONObject("data").getString("fieldName"), error.getString("message"));
                }
            }

            return errorsMap;
        } catch(Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    public static boolean getAppUpdateAvailable(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);

            return getBoolean(jsonObject, "app-update-available");
        } catch(Exception e) {
            return false;
        }
    }

    public static boolean getPasswordExpired(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);

            return getBoolean(jsonObject, "password-expired");
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Only keys present in the reply are set, so the others keep SessionUser's defaults; a role
     * present but not an integer becomes 0.
     */
    public static SessionUser getSessionUser(String responseString) {
        try {
            JSONObject jsonObject = new JSONObject(responseString);

            SessionUser sessionUser = new SessionUser();

            if(jsonObject.has("username")) sessionUser.setUsername(getString(jsonObject, "username"));
            if(jsonObject.has("role")) sessionUser.setRole(getInt(jsonObject, "role"));
            if(jsonObject.has("name")) sessionUser.setName(getString(jsonObject, "name"));
            if(jsonObject.has("access-token")) sessionUser.setAccessToken(getString(jsonObject, "access-token"));
            if(jsonObject.has("email")) sessionUser.setEmail(getString(jsonObject, "email"));

            return sessionUser;
        } catch(Exception e) {
            return null;
        }
    }

    private static String getString(JSONObject jsonObject, String key) {
        try {
            // The value is read as text, so a JSON null, or any text "null" in any letter case,
            // turns into "", the same as a missing key.
            if(jsonObject.getString(key) != null && !jsonObject.getString(key).equalsIgnoreCase("null"))
                return jsonObject.getString(key);
        } catch(Exception e) {
        }

        return "";
    }

    private static int getInt(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getInt(key);
        } catch(Exception e) {
            return 0;
        }
    }

    private static double getDouble(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getDouble(key);
        } catch(Exception e) {
            return 0.0;
        }
    }

    /**
     * A missing key or a value that org.json cannot read as a boolean gives false.
     */
    private static boolean getBoolean(JSONObject jsonObject, String key) {
        try {
            return jsonObject.getBoolean(key);
        } catch(Exception e) {
            return false;
        }
    }

}
