/*
 * Shared constants: the database name, web service addresses (some read from system properties
 * with fixed defaults), timing values, distance limits, geocoder settings, and keys for passing
 * arguments and saved state.
 */
package it.dcl.autobusaroundmi.utils;

public class Constants
{
    /**
     * BaseDatabaseHelper uses this both as the database file name and, followed by a dot, as the
     * prefix of the asset it copies.
     */
    static final String DB_NAME = "atm2.db";

    /**
     * Web service urls; the system properties autobusaroundmi.places and autobusaroundmi.citybikes
     * point them at other servers
     */
    static final String PLACES_LINK			= System.getProperty("autobusaroundmi.places", "http://203.0.113.10") + "/places";
    /**
     * Reads the same system property as PLACES_LINK, so both services always share one server.
     */
    static final String JOURNEY_LINK		= System.getProperty("autobusaroundmi.places", "http://203.0.113.10") + "/journeyPlanner";
    public static final String BIKEMI_JSON_LINK_V2 = System.getProperty("autobusaroundmi.citybikes", "http://api.citybik.es") + "/v2/networks/bikemi?fields=stations";
    public static final String DONATE_APP_LINK = "http://play.google.com/store/apps/details?id=it.dcl.autobusaroundmidonate";

    /**
     * Values to consider a location not valid
     */
    public static final long LOCALIZATION_VALIDITY_DURATION = 1000 * 60 * 1;
    public static final int MAX_DISTANCE_FOR_NEARBY_TRANSPORTS = 1500;
    /**
     * Written as products of factors: 1000 * 5 is 5000, and the line above, 1000 * 60 * 1, is
     * 60000.
     */
    public static final long ERROR_VALIDITY_TIME = 1000 * 5;

    /**
     * Timeout parameters
     */
    public static final int TIMEOUT_CONNECTION = 1000 * 20;
    /**
     * Both timeouts are int and evaluate to 1000 * 20 = 20000, so any larger product must still
     * fit in int range.
     */
    public static final int TIMEOUT_SOCKET = 1000 * 20;
    public static final long MAX_WAITING_TIME = 1000;
    public static final long FAKE_LOADING_TIME = 2500;
    public static final long TIME_CACHE_CITYBIKE = 1000 * 60 * 5;
    public static final long MAX_TIME_NETWORK_SEARCH = 3000;
    public static final long MAX_TIME_GPS_SEARCH = 30000;

    /**
     * Earth radius (m)
     */
    public static final long EARTH_RADIUS = 6372795;

    /**
     * Geocoder parameters
     */
    public static final int PLACE_NAME_THRESHOLD = 5;
    public static final String ORIGIN_ATM_STOP = "ATM Stop";
    public static final String ORIGIN_ATM_PLACES = "ATM Places";
    public static final String ORIGIN_FOURSQUARE = "Foursquare";

    /**
     * Used for navigation drawer
     */
    public static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    public static final int PERMISSIONS_REQUEST_LOCATION = 1;

    public static final int NOTIFICATION_CHAR_LENGTH = 30;

    /**
     * Parameters sent to linee fragment to distinguish between different types of lines
     */
    public static final String TYPE_OF_LINE = "tipo_linee";
    /**
     * Like TYPE_OF_LINE, these are key strings; the sender and the receiver must use the same
     * constant for a value to be found.
     */
    public static final String START_PLACE = "startPlace";
    public static final String END_PLACE = "endPlace";
    public static final String WHEN = "when";
    public static final String TYPE_OF_TRANSPORT = "typeOfTransport";
    public static final String TYPE_OF_ROUTE = "typeOfRoute";
    public static final String LINEA = "linea";
    public static final String FERMATA = "fermata";

    /**
     * PDF files to display
     */
    public static final String SUBURBAN_MAP_PDF = "suburban_map.pdf";
    public static final String ATM_MAP_PDF = "metroATM.pdf";

    /**
     * External links and assets
     */
    public static final String NORD_EST_URL = "https://www.nordesttrasporti.it/orari/";
    public static final String EXTERNAL_ASSET_PREFIX = "https://static-assets.example/";
}
