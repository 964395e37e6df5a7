/*
 * Builds form-encoded POST requests to a remote gateway and returns either the reply body as text
 * or an open reply stream with its metadata. Each public method starts from getBaseParams, which
 * describes the app and device, then adds its own fields and appends an endpoint path to the
 * gateway URL from Constant. The request then goes through getHttpsResponseString or
 * getHttpsResponseFile. Both share queryString to build the body and open a POST connection with
 * 95-second timeouts. Public methods catch exceptions instead of throwing: text methods give "" or
 * null, and file methods give null.
 */
package it.vallelor.agenti.library;

import android.os.Build;
import android.util.Log;

import it.vallelor.agenti.database.entity.RemoteCall;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

public class RequestHandler {

    /**
     * Returns a new sorted map on each call, so callers can add fields without affecting one
     * another. Every request body lists its pairs in key order, e.g. "access-token" before
     * "di[bundleIdentifier]" before "username". Package name and version fall back to "n.d." when
     * no package info is set, and the three location fields are always sent as "0.0".
     */
    public static Map<String, String> getBaseParams() {
        Map<String, String> postDataParams = new TreeMap<>();

        postDataParams.put("di[bundleIdentifier]", Constant.getInstance().getPackageInfo() != null ? Constant.getInstance().getPackageInfo().packageName : "n.d.");
        postDataParams.put("di[bundleVersion]", Constant.getInstance().getPackageInfo() != null ? Constant.getInstance().getPackageInfo().versionName : "n.d.");
        postDataParams.put("di[currentLanguage]", Locale.getDefault().getLanguage());
        postDataParams.put("di[currentLocale]", Locale.getDefault().getCountry());
        postDataParams.put("di[lastLocationLatitude]", "0.0");
        postDataParams.put("di[lastLocationLongitude]", "0.0");
        postDataParams.put("di[lastLocationTimestamp]", "0.0");
        postDataParams.put("di[model]", Build.MODEL);
        postDataParams.put("di[platform]", Build.BOARD);
        // From API 23 (M), which added BASE_OS, the text reads "Android " + BASE_OS + " / " +
        // CODENAME. Below that it is "Android", two spaces, then the codename.
        postDataParams.put("di[systemName]", "Android " + ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Build.VERSION.BASE_OS + " / " : " ") + Build.VERSION.CODENAME);
        postDataParams.put("di[systemVersion]", Build.VERSION.RELEASE + " / " + Build.VERSION.SDK_INT);
        postDataParams.put("di[deviceIdentifier]", Constant.getInstance().getAndroidId());

        return postDataParams;
    }

    /**
     * Each stack frame adds a line of the form "\n at Class.method (File:line)" to the message,
     * which is stored under the "error" key. The result is "" in every case, including when
     * elements is null and the loop throws inside the try.
     */
    public static String error(String error, StackTraceElement[] elements) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            for (int i = 0; i < elements.length; i++) {
                error += "\n" + " at " + elements[i].getClassName() + "." + elements[i].getMethodName() + " (" + elements[i].getFileName() + ":" + elements[i].getLineNumber() + ")";
            }

            postDataParams.put("error", error);

            return "";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Sends the credentials with the device fields to authentication/login and returns the reply
     * text unparsed. An exception while building or sending gives "", while a bad URL, connection
     * or read inside getResponseString gives null. Both fail to parse in ResultMapper, which then
     * returns its defaults.
     */
    public static String login(String username, String password, String isSmartphone) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("username", username);
            postDataParams.put("password", password);
            postDataParams.put("is_smartphone", isSmartphone);

            return getHttpsResponseString(Constant.getInstance().getGatewayURL() + "authentication/login", postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Follows the same flow as login, but the caller is identified only by the token under the
     * "access-token" key.
     */
    public static String loginGuest(String accessToken) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("access-token", accessToken);

            return getHttpsResponseString(Constant.getInstance().getGatewayURL() + "authentication/login-guest", postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Posts only the base fields plus the token and hands back the reply text without reading it.
     */
    public static String checkSession(String accessToken) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("access-token", accessToken);

            return getHttpsResponseString(Constant.getInstance().getGatewayURL() + "authentication/check-session", postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Differs from checkSession only in the "-guest" path suffix; the fields and failure values
     * are the same.
     */
    public static String checkSessionGuest(String accessToken) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("access-token", accessToken);

            return getHttpsResponseString(Constant.getInstance().getGatewayURL() + "authentication/check-session-guest", postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Only asks the gateway about updates and returns its text reply; the update content itself
     * comes through getUpdates as a stream.
     */
    public static String checkUpdates(String accessToken) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("access-token", accessToken);

            return getHttpsResponseString(Constant.getInstance().getGatewayURL() + "synchronization/check-updates", postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Guest path of checkUpdates, with the same single token field.
     */
    public static String checkUpdatesGuest(String accessToken) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("access-token", accessToken);

            return getHttpsResponseString(Constant.getInstance().getGatewayURL() + "synchronization/check-updates-guest", postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The path ends with the call's action, so an action "x" posts to dispatch/x. The call's JSON
     * travels as the "raw" field and is also written out through Util.log before sending.
     */
    public static String dispatch(String accessToken, RemoteCall remoteCall) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("access-token", accessToken);
            postDataParams.put("raw", remoteCall.getJson());

            Util.log("dispatch: " + remoteCall.getJson());

            return getHttpsResponseString(Constant.getInstance().getGatewayURL() + "dispatch/" + remoteCall.getAction(), postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Only the token joins the base fields; as in the other text calls, "" means an exception and
     * null a failed connection.
     */
    public static String confirmUpdates(String accessToken) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("access-token", accessToken);

            return getHttpsResponseString(Constant.getInstance().getGatewayURL() + "synchronization/confirm-update", postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Guest path of confirmUpdates, with identical fields.
     */
    public static String confirmUpdatesGuest(String accessToken) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("access-token", accessToken);

            return getHttpsResponseString(Constant.getInstance().getGatewayURL() + "synchronization/confirm-update-guest", postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns an open stream rather than text, so the body is not read here, and null means the
     * request could not be made. "force" is sent as "1" only when force is true; otherwise the key
     * is left out rather than sent as "0".
     */
    public static FileRequestResult getUpdates(String accessToken, boolean force) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("access-token", accessToken);

            if (force) postDataParams.put("force", "1");

            return getHttpsResponseFile(Constant.getInstance().getGatewayURL() + "synchronization/get-updates", postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Guest path of getUpdates; force is handled the same way.
     */
    public static FileRequestResult getUpdatesGuest(String accessToken, boolean force) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("access-token", accessToken);

            if (force) postDataParams.put("force", "1");

            return getHttpsResponseFile(Constant.getInstance().getGatewayURL() + "synchronization/get-updates-guest", postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * type is sent as its decimal text, e.g. 3 becomes "3", next to the code and the token.
     */
    public static FileRequestResult getMultimedia(String accessToken, String code, int type) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("access-token", accessToken);
            postDataParams.put("code", code);
            postDataParams.put("type", type + "");

            return getHttpsResponseFile(Constant.getInstance().getGatewayURL() + "synchronization/get-multimedia", postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Needs no token: the three identity values are posted with the device fields alone.
     */
    public static String checkVat(String firstName, String vat, String fiscalCode) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("firstName", firstName);
            postDataParams.put("vat", vat);
            postDataParams.put("fiscalCode", fiscalCode);

            return getHttpsResponseString(Constant.getInstance().getGatewayURL() + "authentication/check-vat", postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Copies each of the 34 arguments into a field of the same name. Because every argument is a
     * String, including flags, weekdays and timestamps, swapping two of them still compiles and
     * silently sends wrong fields, so call sites must follow this exact order.
     */
    public static String registerCustomer(String firstName, String vat, String fiscalCode, String sdi, String address, String postalCode, String city, String province, String pec, String email, String password, String rePassword, String phone, String referent, String privacy, String commercial, String newsletter, String marketing, String shippingFirstName,
        String shippingAddress, String shippingPostalCode, String shippingCity, String shippingProvince, String monday, String tuesday, String wednesday, String thursday, String friday, String saturday, String sunday, String morningFromTimestamp, String morningToTimestamp, String afternoonFromTimestamp, String afternoonToTimestamp) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("firstName", firstName);
            postDataParams.put("vat", vat);
            postDataParams.put("fiscalCode", fiscalCode);
            postDataParams.put("sdi", sdi);
            postDataParams.put("address", address);
            postDataParams.put("postalCode", postalCode);
            postDataParams.put("city", city);
            postDataParams.put("province", province);
            postDataParams.put("pec", pec);
            postDataParams.put("email", email);
            postDataParams.put("password", password);
            postDataParams.put("rePassword", rePassword);
            postDataParams.put("phone", phone);
            postDataParams.put("referent", referent);
            postDataParams.put("privacy", privacy);
            postDataParams.put("commercial", commercial);
            postDataParams.put("newsletter", newsletter);
            postDataParams.put("marketing", marketing);
            postDataParams.put("shippingFirstName", shippingFirstName);
            postDataParams.put("shippingAddress", shippingAddress);
            postDataParams.put("shippingPostalCode", shippingPostalCode);
            postDataParams.put("shippingCity", shippingCity);
            postDataParams.put("shippingProvince", shippingProvince);
            postDataParams.put("monday", monday);
            postDataParams.put("tuesday", tuesday);
            postDataParams.put("wednesday", wednesday);
            postDataParams.put("thursday", thursday);
            postDataParams.put("friday", friday);
            postDataParams.put("saturday", saturday);
            postDataParams.put("sunday", sunday);
            postDataParams.put("morningFromTimestamp", morningFromTimestamp);
            postDataParams.put("morningToTimestamp", morningToTimestamp);
            postDataParams.put("afternoonFromTimestamp", afternoonFromTimestamp);
            postDataParams.put("afternoonToTimestamp", afternoonToTimestamp);

            return getHttpsResponseString(Constant.getInstance().getGatewayURL() + "authentication/register-customer", postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Sends both copies of the new password as given, without comparing them here.
     */
    public static String recoveryPassword(String email, String newPassword1, String newPassword2) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("email", email);
            postDataParams.put("newPassword1", newPassword1);
            postDataParams.put("newPassword2", newPassword2);

            return getHttpsResponseString(Constant.getInstance().getGatewayURL() + "authentication/recovery-password", postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Posts the email and code without a token, like the other authentication calls made before
     * login.
     */
    public static String validateRecoveryPassword(String email, String code) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("email", email);
            postDataParams.put("code", code);

            return getHttpsResponseString(Constant.getInstance().getGatewayURL() + "authentication/validate-recovery-password", postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Unlike the recovery calls, this one needs a session token as well as the old password.
     */
    public static String changePassword(String accessToken, String oldPassword, String newPassword1, String newPassword2) {
        try {
            Map<String, String> postDataParams = getBaseParams();

            postDataParams.put("access-token", accessToken);
            postDataParams.put("oldPassword", oldPassword);
            postDataParams.put("newPassword1", newPassword1);
            postDataParams.put("newPassword2", newPassword2);

            return getHttpsResponseString(Constant.getInstance().getGatewayURL() + "authentication/change-password", postDataParams);
        } catch(Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String getHttpResponseString(String urlString, Map<String, String> params) {
        return getResponseString(urlString, "http", params);
    }

    /**
     * Every public text request comes through here, so all of them use HttpsURLConnection.
     */
    private static String getHttpsResponseString(String urlString, Map<String, String> params) {
        return getResponseString(urlString, "https", params);
    }

    /**
     * The request body: values URL-encoded as UTF-8, keys as they are, pairs joined by "&". A pair
     * whose value throws here, such as a null value, is dropped and the rest are still sent.
     */
    private static String queryString(Map<String, String> params) {
        // If the first pairs fail to encode, the string is still empty when a later one succeeds,
        // so that pair gets no leading "&".
        String querystring = "";

        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {

                if (querystring.length() == 0) {
                    querystring += entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                } else {
                    querystring += "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return querystring;
    }

    /**
     * Posts the encoded params to urlString and returns the whole body, read line by line and
     * joined without line breaks because readLine drops them. Null comes back when the URL does
     * not parse, or when the connection, write or read fails. 4xx and 5xx replies are not failures
     * here: their body is returned like any other.
     */
    private static String getResponseString(String urlString, String scheme, Map<String, String> params) {
        Log.d("API CHIAMATA", urlString);

        URL url = null;
        try {
            url = new URL(urlString);
        } catch (Exception e) {
            Log.e("urlException", e.getMessage());
            return null;
        }

        // Encoded once before the branch, so both schemes send the same body.
        String querystring = queryString(params);

        InputStream in = null;
        // scheme only picks the connection class and does not rewrite the URL, so the URL must
        // already use the matching protocol for the cast to hold.
        if (scheme.equalsIgnoreCase("http")) {
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // Both timeouts are in milliseconds, so connecting and each read may wait up to 95
                // seconds before failing.
                conn.setReadTimeout(95000);
                conn.setConnectTimeout(95000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Caching is turned off both as the default for later connections and for this
                // one, so replies are not taken from a response cache.
                conn.setDefaultUseCaches(false);
                conn.setUseCaches(false);

                // getOutputStream opens the connection itself, so the body is written first and
                // the later connect() has nothing left to do. Closing the writer ends the request
                // body.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(querystring);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                // Codes from 400 up are read from the error stream, because getInputStream throws
                // for them; this way a server's error reply still reaches the caller as text.
                if (conn.getResponseCode() < 400) {
                    in = conn.getInputStream();
                } else {
                    in = conn.getErrorStream();
                }
            } catch (Exception e) {
                Log.e("httpException", e.getMessage());
                return null;
            }
        } else {
            try {
                // This cast holds only when the URL uses https.
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();

                httpsConn.setReadTimeout(95000);
                httpsConn.setConnectTimeout(95000);
                httpsConn.setRequestMethod("POST");
                httpsConn.setDoInput(true);
                httpsConn.setDoOutput(true);
                httpsConn.setDefaultUseCaches(false);
                httpsConn.setUseCaches(false);

                OutputStream os = httpsConn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                writer.write(querystring);
                writer.flush();
                writer.close();
                os.close();

                httpsConn.connect();
                if (httpsConn.getResponseCode() < 400) {
                    in = httpsConn.getInputStream();
                } else {
                    in = httpsConn.getErrorStream();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        // in is the success or error stream chosen above, and the reader decodes it with the
        // platform default charset, which on Android is UTF-8.
        InputStreamReader tmp = new InputStreamReader(in);
        BufferedReader reader = new BufferedReader(tmp);
        StringBuilder str = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                str.append(line);
            }

            in.close();

        } catch (Exception e) {
            return null;
        }

        Log.d("response", "res: " + str.toString());

        return str.toString();
    }

    private static FileRequestResult getHttpResponseFile(String urlString, Map<String, String> params) {
        return getResponseFile(urlString, "http", params);
    }

    /**
     * All three public file requests use this https path.
     */
    private static FileRequestResult getHttpsResponseFile(String urlString, Map<String, String> params) {
        return getResponseFile(urlString, "https", params);
    }

    /**
     * Sends the same request as getResponseString but leaves the body unread. The result carries
     * the status code, Content-Length, file name and the open stream, and whoever holds it is
     * responsible for reading and closing that stream. Null means the URL, connection or write
     * failed.
     */
    private static FileRequestResult getResponseFile(String urlString, String scheme, Map<String, String> params) {
        Log.d("API FILE CHIAMATA", urlString);

        URL url = null;
        try {
            url = new URL(urlString);
        } catch (Exception e) {
            Log.e("urlException", e.getMessage());
            return null;
        }

        // These defaults are kept for error replies: no file name and a length of 0.
        String disposition = "";
        int contentLength = 0;

        String querystring = queryString(params);


        Log.d("querystring", urlString);

        InputStream in = null;
        int responseCode = 0;
        if (scheme.equalsIgnoreCase("http")) {
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setReadTimeout(95000);
                conn.setConnectTimeout(95000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(querystring);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                responseCode = conn.getResponseCode();

                if (conn.getResponseCode() < 400) {
                    String dispStr = conn.getHeaderField("Content-Disposition");
                    // getContentLength gives -1 when the header is missing or not a number, and
                    // that value is passed on as is.
                    contentLength = conn.getContentLength();

                    if (dispStr != null) {
                        // extracts file name from header field
                        int index = dispStr.indexOf("filename=");
                        // For example, with attachment; filename="report.zip", index points at
                        // "filename=", index + 10 skips those 9 characters and the opening quote,
                        // and length - 1 drops the closing quote, giving report.zip. A name is
                        // taken only when "filename=" is not at the very start of the header.
                        if(index > 0) disposition = dispStr.substring(index + 10, dispStr.length()-1);
                    }

                    in = conn.getInputStream();
                } else {
                    in = conn.getErrorStream();
                }
            } catch (Exception e) {
                Log.e("httpException", e.getMessage());
                return null;
            }
        } else {
            try {
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();

                httpsConn.setReadTimeout(95000);
                httpsConn.setConnectTimeout(95000);
                httpsConn.setRequestMethod("POST");
                httpsConn.setDoInput(true);
                httpsConn.setDoOutput(true);

                OutputStream os = httpsConn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(querystring);
                writer.flush();
                writer.close();
                os.close();

                httpsConn.connect();
                responseCode = httpsConn.getResponseCode();

                Log.d("responseCode", "res: " + responseCode);

                if (httpsConn.getResponseCode() < 400) {
                    String dispStr = httpsConn.getHeaderField("Content-Disposition");
                    contentLength = httpsConn.getContentLength();

                    if (dispStr != null) {
                        // extracts file name from header field
                        int index = dispStr.indexOf("filename=");
                        // Same extraction and worked example as in the http branch.
                        if(index > 0) disposition = dispStr.substring(index + 10, dispStr.length()-1);
                    }

                    in = httpsConn.getInputStream();
                } else {
                    in = httpsConn.getErrorStream();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        // The stream is passed on open. For error replies it is the error stream, which can be
        // null, and the file name stays "".
        FileRequestResult requestResult = new FileRequestResult();
        requestResult.setCode(responseCode);
        requestResult.setContentLength(contentLength);
        requestResult.setFileStream(in);
        requestResult.setFileName(disposition);

        return requestResult;
    }
}
