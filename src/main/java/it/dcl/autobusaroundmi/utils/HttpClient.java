/*
 * Wraps every network call the app makes: waiting times at a stop, bike-station occupancy, place
 * search and journey planning. Each one is a blocking OkHttp request whose JSON reply is parsed
 * with org.json into model objects. Every public method first checks the app's connectivity flag
 * and throws NetworkNotFoundException when offline. It then builds a fresh OkHttpClient with the
 * connection and read timeouts from Constants, so the class keeps no state apart from the JSON
 * media type. Non-2xx replies surface as BadStatusCodeException or JSONException, and I/O failures
 * as SocketTimeoutException or WaitingTimeException. getWaitingTime filters by line and delegates
 * to getStopWaitingTimeJson.
 */
package it.dcl.autobusaroundmi.utils;

import it.dcl.autobusaroundmi.AutobusAroundMIApp;
import it.dcl.autobusaroundmi.exception.BadStatusCodeException;
import it.dcl.autobusaroundmi.exception.NetworkNotFoundException;
import it.dcl.autobusaroundmi.exception.StopWithNoWaitingTimeException;
import it.dcl.autobusaroundmi.exception.WaitingTimeException;
import it.dcl.autobusaroundmi.model.Category;
import it.dcl.autobusaroundmi.model.Fermata;
import it.dcl.autobusaroundmi.model.GeoPoint;
import it.dcl.autobusaroundmi.model.Place;
import it.dcl.autobusaroundmi.model.Route;
import it.dcl.autobusaroundmi.model.RoutePart;
import it.dcl.autobusaroundmi.model.RouteResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe che gestisce la comunicazione con i servizi lato server
 * 
 */
public class HttpClient {

	/**
	 * Media type for the journey planner's POST body; the other requests are GETs without a body.
	 */
	private static final MediaType JSON = MediaType
			.parse("application/json; charset=utf-8");

	/**
	 * Recupera i tempi di attesa per la fermata specificata
	 * 
	 * @param fermata
	 * @param lineNumber
	 * @return
	 * @throws NetworkNotFoundException
	 * @throws StopWithNoWaitingTimeException
	 * @throws WaitingTimeException
	 * @throws JSONException
	 * @throws BadStatusCodeException 
	 */
	public Map<String, String> getWaitingTime(Fermata fermata, String lineNumber)
	        throws NetworkNotFoundException, StopWithNoWaitingTimeException,
			WaitingTimeException, JSONException, BadStatusCodeException {
		// The connectivity check comes before the line filter, so an offline caller gets
		// NetworkNotFoundException even for a line that has no waiting times.
		if (AutobusAroundMIApp.getInstance().isNetworkConnected()) {
			// Lines starting with "S" or "M" get no lookup: "M1" throws
			// StopWithNoWaitingTimeException while "90" fetches the stop's times by stop code. A
			// null lineNumber fails here with NullPointerException.
			if (!lineNumber.startsWith("S") && !lineNumber.startsWith("M")) {
				return getStopWaitingTimeJson(fermata.getStopCode());
			}
			else {
				throw new StopWithNoWaitingTimeException();
			}
		}
		else {
			throw new NetworkNotFoundException("Copertura di rete assente");
		}
	}

	/**
	 * Recupera stazioni e capienza bikeMi
	 * 
	 * @return
	 * @throws JSONException
	 * @throws NetworkNotFoundException
	 */
	public  Map<String, List<String>> getBikesStalls() throws JSONException, NetworkNotFoundException, SocketTimeoutException {
		if (!AutobusAroundMIApp.getInstance().isNetworkConnected()) {
			throw new NetworkNotFoundException("Copertura di rete assente");
		}
		// Result map from zero-padded index strings to [free bikes, empty slots, e-bikes] lists.
		Map<String, List<String>> stalls = new HashMap<String, List<String>>();

		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(Constants.TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS)
				.readTimeout(Constants.TIMEOUT_SOCKET, TimeUnit.MILLISECONDS)
				.build();

		// Plain GET to the station feed, sent with a fixed browser-style User-Agent header.
		Request request = new Request.Builder()
				.url(Constants.BIKEMI_JSON_LINK_V2)
				.addHeader("User-Agent","Mozilla/5.0 (Linux; Android 4.1.1; Nexus 7 Build/JRO03D) AppleWebKit/535.19 (KHTML, like Gecko)"
						+ " Chrome/18.0.1025.166  Safari/535.19")
				.get()
				.build();
		Response response = null;
		String jsonString = "";
		try {
			response = client.newCall(request).execute();
			// Any non-2xx status is reported as a JSONException carrying the code, not as
			// BadStatusCodeException as in the other methods.
			if(!response.isSuccessful()){
				throw new JSONException("Codice risposta da citybike: " + response.code());
			}
			// Only status 200 reads the body; any other 2xx code leaves jsonString empty, and
			// parsing an empty string throws JSONException.
			if(response.code() == 200){
				jsonString = response.body().string();
			}
			JSONObject resp = new JSONObject(jsonString);
			// Stations are read from network.stations; a missing key throws JSONException.
			JSONArray array = resp.getJSONObject("network").getJSONArray("stations");
			// The TreeMap orders stations by name, so the indices assigned below follow
			// alphabetical order; when two stations share a name, only the last one is kept.
			Map<String, List<String>> tempMap = new TreeMap<String,List<String>>();
			for (int i = 0; i < array.length(); i++) {
				String key = "";
				List<String> values = new ArrayList<>();
				JSONObject elem = array.getJSONObject(i);
				key = elem.getString("name");
				// Values are stored by position: index 0 is free bikes, 1 is empty slots and 2 is
				// e-bikes.
				values.add(elem.getString("free_bikes"));
				values.add(elem.getString("empty_slots"));
				JSONObject extraData = elem.getJSONObject("extra");
				// An empty extra object gives "0" e-bikes; a non-empty one must contain ebikes or
				// getString throws JSONException.
				if(extraData.length() != 0){
					values.add(extraData.getString("ebikes"));
				}
				else{
					values.add("0");
				}
				tempMap.put(key,values);
			}
			// Re-keys the stations by their alphabetical rank instead of their name.
			int i = 0;
			for(Iterator<String> iter = tempMap.keySet().iterator(); iter.hasNext();){
				String newKey = ""+i;
				// Pads to three digits so string keys sort like numbers: 0 becomes "000", 12
				// becomes "012" and 345 stays as it is. From 1000 on no padding is added, so
				// "1000" sorts before "999".
				if(newKey.length() == 1){
					newKey = "00"+newKey;
				}
				else if(newKey.length() == 2){
					newKey = "0"+newKey;
				}
				stalls.put(newKey, tempMap.get(iter.next()));
				i++;
			}
		} catch (IOException e) {
			// Every IOException, not only a timeout, reaches the caller as SocketTimeoutException
			// with the original message.
			throw new SocketTimeoutException(e.getMessage());
		}  finally {
			// Closes the body on every exit, including the error-status throw; the null check
			// covers a failure inside execute().
			if(response != null){
				response.body().close();
			}
		}
		return stalls;
	}
	
	/**
	 * Trova tutte le corrispondenze di luoghi alla ricerca testuale
	 * 
	 * @param query
	 * @return
	 * @throws JSONException
	 * @throws NetworkNotFoundException 
	 * @throws BadStatusCodeException 
	 */
	public List<Place> findPlacesForJourney(String query)
			throws JSONException, NetworkNotFoundException, UnsupportedEncodingException, BadStatusCodeException, SocketTimeoutException {
		if (!AutobusAroundMIApp.getInstance().isNetworkConnected()) {
			throw new NetworkNotFoundException("Copertura di rete assente");
		}
		List<Place> result = new ArrayList<Place>();
		// Form-encodes the text, so "via roma" is sent as "via+roma".
		String newQuery  = URLEncoder.encode(query,"utf-8");
		
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(Constants.TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS)
				.readTimeout(Constants.TIMEOUT_SOCKET, TimeUnit.MILLISECONDS)
				.build();
		
		Request request = new Request.Builder()
		.url(Constants.PLACES_LINK + "?query=" + newQuery)
		.get()
		.build();
		Response response = null;
		String jsonString = "";
		try {
			response = client.newCall(request).execute();
			if(!response.isSuccessful()){
				throw new BadStatusCodeException("Codice risposta da places: " + response.code());
			}
			jsonString = response.body().string();
			JSONArray respjson;
			try {
				// The reply must be a top-level array of places; an object or an empty body throws
				// JSONException.
				respjson = new JSONArray(jsonString);
				for (int i = 0; i < respjson.length(); i++) {
					JSONObject elem = (JSONObject) respjson.get(i);
					Place place = new Place();
					// name, latitude and longitude are required and throw JSONException if absent;
					// every field after them is copied only when present and otherwise left unset.
					place.setName(elem.get("name").toString());
					place.setLatitude(elem.get("latitude").toString());
					place.setLongitude(elem.get("longitude").toString());
					if (elem.has("utmE")) {
						place.setUtmE(elem.get("utmE").toString());
					}
					if (elem.has("utmN")) {
						place.setUtmN(elem.get("utmN").toString());
					}
					if (elem.has("atmCode")) {
						place.setAtmCode(elem.get("atmCode").toString());
					}
					if (elem.has("routeCode")) {
						place.setRouteCode(elem.get("routeCode").toString());
					}
	
					if (elem.has("address")) {
						place.setAddress(elem.get("address").toString());
					}
					if (elem.has("city")) {
						place.setCity(elem.get("city").toString());
					}
					if (elem.has("number")) {
						place.setNumber(elem.get("number").toString());
					}
					if (elem.has("origin")) {
						place.setOrigin(elem.get("origin").toString());
					}
					
					if (elem.has("category")) {
						// A category, when present, must carry both name and iconUrl.
						JSONObject catjson = (JSONObject) elem.get("category");
						Category cat = new Category();
						cat.setName(catjson.get("name").toString());
						cat.setIconUrl(catjson.get("iconUrl").toString());
						place.setCategory(cat);
					}
	
					if (elem.has("routes")) {
						// Routes are re-parsed from their string form. An empty array still sets
						// an empty list, so a place with a routes key never ends up with null
						// routes.
						JSONArray routejson = new JSONArray(elem.get("routes").toString());
						List<Route> routes = new ArrayList<Route>();
						if (routejson.length() != 0) {
							for (int j = 0; j < routejson.length(); j++) {
								JSONObject elemroute = (JSONObject) routejson.get(j);
								Route r = new Route();
								r.setName(elemroute.get("name").toString());
								r.setCode(elemroute.get("code").toString());
								// direction is read as an int; a non-numeric value throws
								// JSONException.
								r.setDirection(elemroute.getInt("direction"));
								r.setType(elemroute.get("type").toString());
								routes.add(r);
							}
						}
						place.setRoutes(routes);
					}
					result.add(place);
				}
			} catch (JSONException e) {
				// Rethrows a new JSONException that keeps only the original message.
				throw new JSONException(e.getMessage());
			}
		} catch (IOException e) {
			throw new SocketTimeoutException(e.getMessage());
		}  finally {
			if(response != null){
				response.body().close();
			}
		}
		return result;
	}

	/**
	 * Trova il percorso tra i 2 punti specificati
	 * 
	 * @param start
	 * @param end
	 * @param meanOfTransport
	 * @param journeyType
	 * @param when
	 * @return
	 * @throws JSONException
	 * @throws NetworkNotFoundException
	 * @throws BadStatusCodeException 
	 */
	@SuppressWarnings("deprecation")
	public RouteResult journeyPlanner(Place start, Place end,
			String meanOfTransport, String journeyType, String when)
			throws JSONException, NetworkNotFoundException, BadStatusCodeException, SocketTimeoutException {
		if (!AutobusAroundMIApp.getInstance().isNetworkConnected()) {
			throw new NetworkNotFoundException("Copertura di rete assente");
		}
		OkHttpClient client = new OkHttpClient.Builder().connectTimeout(Constants.TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS)
				.readTimeout(Constants.TIMEOUT_SOCKET, TimeUnit.MILLISECONDS)
				.build();
		try {
			// Serialises both places with the same ten fields. Each key is accumulated only once,
			// so it holds a single value rather than an array.
			JSONObject startjson = new JSONObject();
			startjson.accumulate("name", start.getName());
			startjson.accumulate("latitude", start.getLatitude());
			startjson.accumulate("longitude", start.getLongitude());
			startjson.accumulate("address", start.getAddress());
			startjson.accumulate("city", start.getCity());
			startjson.accumulate("number", start.getNumber());
			startjson.accumulate("utmE", start.getUtmE());
			startjson.accumulate("utmN", start.getUtmN());
			startjson.accumulate("atmCode", start.getAtmCode());
			startjson.accumulate("routeCode", start.getRouteCode());
	
			JSONObject endjson = new JSONObject();
			endjson.accumulate("name", end.getName());
			endjson.accumulate("latitude", end.getLatitude());
			endjson.accumulate("longitude", end.getLongitude());
			endjson.accumulate("address", end.getAddress());
			endjson.accumulate("city", end.getCity());
			endjson.accumulate("number", end.getNumber());
			endjson.accumulate("utmE", end.getUtmE());
			endjson.accumulate("utmN", end.getUtmN());
			endjson.accumulate("atmCode", end.getAtmCode());
			endjson.accumulate("routeCode", end.getRouteCode());
	
			// Request body: the start and end objects plus the three option strings, passed
			// through unchanged.
			JSONObject reqjson = new JSONObject();
			reqjson.accumulate("start", startjson);
			reqjson.accumulate("end", endjson);
			reqjson.accumulate("meanOfTransport", meanOfTransport);
			reqjson.accumulate("journeyType", journeyType);
			reqjson.accumulate("when", when);
	
			RequestBody body = RequestBody.create(JSON,reqjson.toString());
			Request request = new Request.Builder()
	        .url(Constants.JOURNEY_LINK)
	        .addHeader("Content-Type", "application/json")
	        .addHeader("Accept", "*/*")
	        .addHeader("Accept-Encoding", "gzip,deflate")
	        .post(body)
	        .build();
			Response response = client.newCall(request).execute();
			// This method has no finally block, so the body is closed here before the exception
			// leaves.
			if(!response.isSuccessful()){
				response.body().close();
				throw new BadStatusCodeException("Codice risposta da journeyPlanner: " + response.code());
			}
			String json = response.body().string();
			RouteResult result = new RouteResult();
			JSONObject resp = new JSONObject(json);
			// time and distance are required top-level fields and are kept as strings.
			result.setTime(resp.get("time").toString());
			result.setDistance(resp.get("distance").toString());
	
			JSONArray parts = resp.getJSONArray("parts");
			for (int i = 0; i < parts.length(); i++) {
				// Each part becomes a RoutePart with start and end places, a list of points, and
				// line, distance and frequency, which are all required.
				JSONObject part = parts.optJSONObject(i);
				// start is copied through its string form; latitude, longitude and name are
				// required and the other fields are optional.
				JSONObject start1 = new JSONObject(part.get("start").toString());
				Place startplace = new Place();
				startplace.setLatitude(start1.get("latitude").toString());
				startplace.setLongitude(start1.get("longitude").toString());
				startplace.setName(start1.get("name").toString());
	
				if (start1.has("address"))
					startplace.setAddress(start1.get("address").toString());
				if (start1.has("number"))
					startplace.setNumber(start1.get("number").toString());
	
				if (start1.has("atmCode"))
					startplace.setAtmCode(start1.get("atmCode").toString());
				if (start1.has("routeCode"))
					startplace.setRouteCode(start1.get("routeCode").toString());
				// Only the first entry of routes is kept, and only its code and name.
				if (start1.has("routes")) {
					JSONArray routeJ = start1.getJSONArray("routes");
					JSONObject route1 = routeJ.optJSONObject(0);
					Route route = new Route();
					route.setCode(route1.get("code").toString());
					route.setName(route1.get("name").toString());
	
					List<Route> l = new ArrayList<Route>();
					l.add(route);
					startplace.setRoutes(l);
				}
	
				// end is parsed with the same rules as start.
				JSONObject end1 = new JSONObject(part.get("end").toString());
				Place endplace = new Place();
				endplace.setLatitude(end1.get("latitude").toString());
				endplace.setLongitude(end1.get("longitude").toString());
				endplace.setName(end1.get("name").toString());
	
				if (end1.has("address"))
					endplace.setAddress(end1.get("address").toString());
				if (end1.has("number"))
					endplace.setNumber(end1.get("number").toString());
	
				if (end1.has("atmCode"))
					endplace.setAtmCode(end1.get("atmCode").toString());
				if (end1.has("routeCode"))
					endplace.setRouteCode(end1.get("routeCode").toString());
				if (end1.has("routes")) {
					JSONArray routeJ = end1.getJSONArray("routes");
					JSONObject route1 = routeJ.optJSONObject(0);
					Route route = new Route();
					route.setCode(route1.get("code").toString());
					route.setName(route1.get("name").toString());
					List<Route> l = new ArrayList<Route>();
					l.add(route);
					endplace.setRoutes(l);
				}
				
				JSONArray points = part.getJSONArray("points");
				List<GeoPoint> lpoint = new ArrayList<GeoPoint>();
				for (int j = 0; j < points.length(); j++) {
					// Coordinates go through toString before parseDouble, so both "9.5" and 9.5
					// work; a non-numeric value throws NumberFormatException.
					JSONObject point = new JSONObject(points.get(j).toString());
					Double lat = Double.parseDouble(point.get("latitude")
							.toString());
					Double lng = Double.parseDouble(point.get("longitude")
							.toString());
					lpoint.add(new GeoPoint(lat, lng));
				}
	
				RoutePart part1 = new RoutePart();
				part1.setStart(startplace);
				part1.setEnd(endplace);
				part1.setPoints(lpoint);
				part1.setLine(part.get("line").toString());
				part1.setDistance(part.get("distance").toString());
				part1.setFrequency(part.get("frequency").toString());
				result.addPart(part1);
			}
			// On success the body is also closed explicitly, after all parsing is done.
			response.body().close();
			return result;
		} catch (IOException e) {
			// Any I/O failure, including one inside execute(), is rethrown as
			// SocketTimeoutException.
			throw new SocketTimeoutException(e.getMessage());
		}
	}
	
	/**
	 * Recupera i tempi di attesa al prossimo mezzo
	 * @param stopCode
	 * @return
	 * @throws JSONException
	 * @throws NetworkNotFoundException 
	 * @throws BadStatusCodeException 
	 */
	public Map<String, String> getStopWaitingTimeJson(Integer stopCode) throws JSONException,
			NetworkNotFoundException, BadStatusCodeException, WaitingTimeException {
		if (AutobusAroundMIApp.getInstance().isNetworkConnected()) {
			OkHttpClient client = new OkHttpClient.Builder().connectTimeout(Constants.TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS)
					.readTimeout(Constants.TIMEOUT_SOCKET, TimeUnit.MILLISECONDS)
					.build();
			// BackendUrls builds the request URL from the stop code.
			String url = BackendUrls.waitingTimeFor(stopCode);
			Request request = new Request.Builder()
	        .url(url)
	        .addHeader("Content-Type", "application/json")
	        .addHeader("Accept", "*/*")
	        .addHeader("Accept-Encoding", "gzip,deflate")
	        .get()
	        .build();
			Response response = null;
			String jsonString = "";
			Map<String, String> waitingTime;
			try {
				response = client.newCall(request).execute();
				// Non-2xx statuses become BadStatusCodeException carrying the code.
				if(!response.isSuccessful()){
					throw new BadStatusCodeException("Codice risposta da places: " + response.code());
				}
				jsonString = response.body().string();
				JSONObject jResponse;
				try {
					jResponse = new JSONObject(jsonString);
					// Waiting times come from the currentWaitingTime object. Its keys are copied
					// as they are, and each value must be a JSON string or the cast throws
					// ClassCastException.
					JSONObject timeObj = (JSONObject) jResponse.get("currentWaitingTime");
					waitingTime = new HashMap<String, String>();
					for (Iterator<String> iter = timeObj.keys(); iter.hasNext();) {
						String key = iter.next();
						String value = (String) timeObj.get(key);
						waitingTime.put(key, value);
					}
				} catch (JSONException e) {
					throw new JSONException(e.getMessage());
				}
			} catch (IOException e) {
				// Here I/O failures surface as WaitingTimeException rather than
				// SocketTimeoutException.
				throw new WaitingTimeException(e.getMessage());
			} finally {
				// Closes the body on every exit; the null check covers a failure inside execute().
				if(response != null){
					response.body().close();
				}
			}
			return waitingTime;
		} else {
			throw new NetworkNotFoundException("Copertura di rete assente");
		}
	}
}
