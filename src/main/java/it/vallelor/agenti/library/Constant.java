package it.vallelor.agenti.library;

import android.content.Context;
import android.content.pm.PackageInfo;

import it.vallelor.agenti.database.RemoteDbHelper;

/**
 * Shared app-wide settings and device values, held in one singleton.
 */
public class Constant {

    private static Constant instance = null;

    // Points at the gateway stand-in in stubs/gateway on this machine; must end with "/".
    private String gatewayURL = "https://localhost:8443/";
    private String myPreference = "agentiPreferences";

    private String androidId;
    private PackageInfo packageInfo;
    private boolean smartphone;

    private Constant() {}

    public static synchronized Constant getInstance() {
        if (instance == null) {
            instance = new Constant();
        }
        return instance;
    }

    public String getGatewayURL() {
        return gatewayURL;
    }

    /**
     * Name of the SharedPreferences file.
     */
    public String getMyPreference() {
        return myPreference;
    }

    /**
     * Directory that holds the app databases.
     */
    public String getDatabasePath(Context context) {
        return context.getApplicationContext().getDatabasePath(RemoteDbHelper.DATABASE_NAME).getParent();
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public PackageInfo getPackageInfo() {
        return packageInfo;
    }

    public void setPackageInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public boolean getSmartphone() {
        return smartphone;
    }

    public void setSmartphone(boolean smartphone) {
        this.smartphone = smartphone;
    }
}
