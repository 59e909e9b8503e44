/*
 * Sets up process-wide services when the app starts: onCreate stores the running instance in a
 * static field and then creates a location manager, an HTTP client and a database helper, which
 * callers reach through getInstance and the getters. It also holds shared mutable state for other
 * code to read and write: two static icon flags, the BikeMI line and its values, and two error
 * timestamps.
 */
package it.dcl.autobusaroundmi;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import it.dcl.autobusaroundmi.model.Linea;
import it.dcl.autobusaroundmi.utils.DatabaseHelper;
import it.dcl.autobusaroundmi.utils.HttpClient;
import it.dcl.autobusaroundmi.utils.MyLocationManager;

import java.util.List;
import java.util.Map;

public class AutobusAroundMIApp extends Application {

    /**
     * Static, so these flags belong to the process rather than to an instance; nothing in this
     * class ever sets them.
     */
    public static boolean hasReteATMIconToBeShown;
    public static boolean hasReteSuburbIconToBeShown;
    public Linea lineBikeMI;
    public Map<String, List<String>> bikeMIvalues;

    public SharedPreferences getSharedPref() {
        // Looks up the default preferences on every call instead of caching them.
        return PreferenceManager.getDefaultSharedPreferences(AutobusAroundMIApp.this);
    }

    private static AutobusAroundMIApp instance;
    private DatabaseHelper dbHelper;
    private HttpClient httpClient;
    private MyLocationManager myLocationManager;

    /**
     * Both timestamps are only stored for callers and read 0 until first set.
     */
    private long lastNetworkErrorTimestamp;
    private long lastWaitingTimeErrorTimestamp;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null.
        instance = this;
        initializeInstance();
    }

    public static AutobusAroundMIApp getInstance() {
        return instance;
    }

    public DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    public MyLocationManager getMyLocationManager() {
        return myLocationManager;
    }

    public HttpClient getHttpClient() {
        return this.httpClient;
    }

    public Linea getLineBikeMI() {
        return lineBikeMI;
    }

    public Map<String, List<String>> getBikeMIvalues() {
        return bikeMIvalues;
    }

    protected void initializeInstance() {
        myLocationManager = new MyLocationManager();

        httpClient = new HttpClient();

        dbHelper = new DatabaseHelper(this);
    }

    public boolean isNetworkConnected() {
        // Goes through getInstance() rather than this, so calling it before onCreate would throw a
        // NullPointerException.
        ConnectivityManager cm = (ConnectivityManager) getInstance().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        }
        int type = ni.getType();
        // Only Wi-Fi or mobile counts, so a connected Ethernet link returns false, as does having
        // no active network.
        return (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_MOBILE)
                && ni.isConnected();
    }

    public long getLastNetworkErrorTimestamp() {
        return lastNetworkErrorTimestamp;
    }

    public void setLastNetworkErrorTimestamp(long lastNetworkErrorTimestamp) {
        this.lastNetworkErrorTimestamp = lastNetworkErrorTimestamp;
    }

    public long getLastWaitingTimeErrorTimestamp() {
        return lastWaitingTimeErrorTimestamp;
    }

    public void setLastWaitingTimeErrorTimestamp(long lastWaitingTimeErrorTimestamp) {
        this.lastWaitingTimeErrorTimestamp = lastWaitingTimeErrorTimestamp;
    }
}
