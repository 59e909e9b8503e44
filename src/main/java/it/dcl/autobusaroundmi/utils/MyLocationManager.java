/*
 * Obtains the device position and hands it to a LocationResult callback, preferring a recent
 * cached fix and otherwise waiting in stages. getLocation resets the shared locationFound flag and
 * callback, then tries getLastLocation. If that fails, it checks the network provider and
 * connectivity, requests network updates, and schedules a check on the main looper after
 * MAX_TIME_NETWORK_SEARCH. That check may switch to GPS for another MAX_TIME_GPS_SEARCH. The
 * listener ignores every event, so every position reaches the callback through afterLocationFound
 * from last known locations, falling back to a fixed central point when none exists.
 */
package it.dcl.autobusaroundmi.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import it.dcl.autobusaroundmi.AutobusAroundMIApp;
import it.dcl.autobusaroundmi.R;
import it.dcl.autobusaroundmi.exception.LocalizationProviderDisabledException;
import it.dcl.autobusaroundmi.exception.NetworkNotFoundException;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Classe che permette di recuperare la posizione attuale dell'utente
 * 
 */
public class MyLocationManager {

	/**
	 * Callback of the current request; each getLocation call replaces it, so only the latest
	 * caller is notified.
	 */
	private LocationResult locationResult;
	/**
	 * Set by afterLocationFound; the delayed runnables skip their work once it is true.
	 */
	private boolean locationFound = false;
	/**
	 * All four callbacks are empty, so the requested updates never change any state here; the
	 * listener also serves as the handle for removeUpdates.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
		}
	};
	/**
	 * Taken from the application instance when this object is created.
	 */
	private LocationManager locationManager = (LocationManager) AutobusAroundMIApp
			.getInstance().getSystemService(Context.LOCATION_SERVICE);

	/**
	 * Recupera la posizione corrente
	 * 
	 * @param result
	 * @param activity
	 * @throws LocalizationProviderDisabledException
	 *             se il servizio è spento
	 * @throws NetworkNotFoundException
	 *             se non c'è copertura di rete
	 */
	@SuppressLint("MissingPermission")
	public void getLocation(LocationResult result, final Activity activity)
			throws NetworkNotFoundException,
			LocalizationProviderDisabledException {
		locationFound = false;
		locationResult = result;
		// Stops updates from any earlier request made with this same listener before starting
		// again.
		locationManager.removeUpdates(locationListener);

		Location lastLoc = getLastLocation(activity);
		// A cached fix younger than the validity window is delivered at once, and no provider is
		// started.
		if (lastLoc != null) {
			// posizione recente già presente
			afterLocationFound(lastLoc, locationListener, activity);
		} else {
			// posizione non presente cerco una nuova
			// controllo se il provider di localizzazione è abilitato
			if (isNetworkProviderEnabled()) {
				// controllo la connessione di rete
				if (AutobusAroundMIApp.getInstance().isNetworkConnected()) {
					// Without fine or coarse permission nothing is requested or scheduled, and the
					// callback is not called.
					if (ActivityCompat.checkSelfPermission(activity,
							Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
							|| ActivityCompat
									.checkSelfPermission(
											activity,
											Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						// A minimum time of 0 and a minimum distance of 0 ask for updates as often
						// as the provider offers them.
						locationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, 0, 0.0f,
								locationListener);
						// The handler runs on the main looper, so the delayed checks and any
						// callback they trigger run on the UI thread.
						final Handler mHandler = new Handler(Looper.getMainLooper());
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (!MyLocationManager.this.locationFound) {
									if (ActivityCompat
											.checkSelfPermission(
													activity,
													Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
											|| ActivityCompat
													.checkSelfPermission(
															activity,
															Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
										// The network search ran out of time without a result, so
										// it is stopped before trying GPS.
										MyLocationManager.this.locationManager.removeUpdates(locationListener);
										// se Gps è abilitato poi passo a lui
										if (isGpsProviderEnabled()) {
											MyLocationManager.this.locationManager.requestLocationUpdates(
															LocationManager.GPS_PROVIDER,
															0, 0.0f,
															locationListener);
											// Second stage: after another MAX_TIME_GPS_SEARCH,
											// deliver whatever last known position exists.
											mHandler.postDelayed(
													new Runnable() {
														@Override
														public void run() {
															// passato approssimativamente 30+3
															// secondi
															// non ho ancore la posizione la cerco
															// tra quelle
															// rilevate
															if (!MyLocationManager.this.locationFound)
																afterLocationFound(
																		getLastLocationOrMilanCenter(activity),
																		locationListener,
																		activity);
														}
													},
													Constants.MAX_TIME_GPS_SEARCH);
										} else {
											// Gps non è abilitato
											// restituisco la posizione al callback
											afterLocationFound(getLastLocationOrMilanCenter(activity),
													locationListener,
													activity);
										}
									}
								}
							}
						}, Constants.MAX_TIME_NETWORK_SEARCH);
					}
				} else {
					// non ho la connessione: non proseguo
					throw new NetworkNotFoundException(
							"Copertura di rete assente");
				}
			} else {
				// provider di localizzazione spento
				throw new LocalizationProviderDisabledException(
						"Provider di localizzazione non abilitato");
			}
		}
	}

	/**
	 * Restituisce se il provider di rete è abilitato
	 * 
	 * @return
	 */
	private boolean isNetworkProviderEnabled() {
		return locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Restituisce se il provider GPS è abilitato
	 * 
	 * @return
	 */
	private boolean isGpsProviderEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Callback
	 * 
	 * @param location
	 * @param listener
	 * @param activity
	 */
	@SuppressLint("MissingPermission")
	private void afterLocationFound(Location location,
			LocationListener listener, Activity activity) {

		// Delivery needs permission; without it locationFound stays false and the callback is
		// skipped.
		if (ActivityCompat.checkSelfPermission(activity,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(activity,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// The flag is set before the callback runs, so the pending delayed checks do nothing
			// when they fire.
			locationFound = true;
			locationManager.removeUpdates(listener);
			if (locationResult != null)
				locationResult.gotLocation(location);
		}
	}

	/**
	 * Recupera l'ultima localizzazione e se disponibile
	 * 
	 * @param activity
	 * @return
	 */
	@SuppressLint("MissingPermission")
	private Location getLastLocation(final Activity activity) {
		Location result = null;
		if (ActivityCompat.checkSelfPermission(activity,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(activity,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// A GPS fix is accepted only if it is newer than now minus
			// LOCALIZATION_VALIDITY_DURATION; the network fix is checked only when the GPS fix
			// fails.
			Location locationGps = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			long maxTime = System.currentTimeMillis() - Constants.LOCALIZATION_VALIDITY_DURATION;
			// maxTime - time < 0 means the fix is newer than the cutoff. With now at 1,000,000 ms
			// and a validity of 60,000, maxTime is 940,000, so a fix at 950,000 passes and one at
			// 930,000 does not.
			if (locationGps != null && maxTime - locationGps.getTime() < 0) {
				result = locationGps;
			} else {
				Location locationNetwork = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// The cutoff is recomputed from a fresh clock reading for the network fix.
				maxTime = System.currentTimeMillis() - Constants.LOCALIZATION_VALIDITY_DURATION;
				if (locationNetwork != null
						&& maxTime - locationNetwork.getTime() < 0) {
					result = locationNetwork;
				}
			}
		}
		// Null when both fixes are stale or missing, or permission is lacking; getLocation then
		// starts a provider search.
		return result;
	}

	/**
	 * Recupera l'ultima localizzazione indipendentemente da quando viene
	 * restituita
	 * 
	 * @param activity
	 * @return
	 */
	@SuppressLint("MissingPermission")
	private Location getLastLocationOrMilanCenter(final Activity activity) {
		Location result = null;
		if (ActivityCompat.checkSelfPermission(activity,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(activity,
						Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Location locationGps = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location locationNetWork = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// Unlike getLastLocation, this method applies no age limit.
			if ((locationGps == null) && (locationNetWork == null)) {
				// nessuno ha una posizione, ritorno milano
				result = new Location("milanCenter");
				// tempo 0: showMessageIfNecessary avvisa che è il centro di Milano
				result.setLatitude(45.4641611);
				result.setLongitude(9.1903361);
			} else {
				if ((locationGps != null) && (locationNetWork != null)) {
					// prendo la più recente
					result = locationGps.getTime() >= locationNetWork.getTime() ? locationGps : locationNetWork;
				} else {
					// Only one provider has a fix, so that fix is returned.
					result = (locationGps != null) ? locationGps : locationNetWork;
				}

			}
		}
		// Null only when permission is missing; otherwise a fix or the fallback point is always
		// returned.
		return result;
	}

	/**
	 * Classe di callback
	 * 
	 * 
	 */
	public static abstract class LocationResult {

		/**
		 * showMessageIfNecessary reads this field, so it must be assigned before that call.
		 */
		protected Location loc;
		/**
		 * Activity used to build and show the dialog.
		 */
		protected Activity context;

		/**
		 * Costruttore: mi salvo context della view chiamante per visualizzare i
		 * messaggi
		 * 
		 * @param context
		 */
		protected LocationResult(Activity context) {
			this.context = context;
		}
		
		/**
		 * azione da eseguire quando trovo la localizzazione
		 * 
		 * @param location
		 */
		public abstract void gotLocation(Location location);
		
		public Location getLocation() {
			return loc;
		}

		protected void showMessageIfNecessary() {
			long currentTime = System.currentTimeMillis();
			String message = null;
			// A time of 0 marks the fallback central point, whose Location was created without a
			// timestamp.
			if (loc.getTime() > 0) {
				long diffTime = currentTime - loc.getTime();
				// Only fixes older than the validity window produce a warning; a fresh fix leaves
				// message null, so no dialog appears.
				if (diffTime > Constants.LOCALIZATION_VALIDITY_DURATION) {
					SimpleDateFormat sdfHour = new SimpleDateFormat("HH:mm",
							Locale.ITALY);
					SimpleDateFormat sdfDate = new SimpleDateFormat(
							"dd-MM-yyyy", Locale.ITALY);

					message = AutobusAroundMIApp.getInstance().getString(
							R.string.last_known_postition);
					// The placeholders in the string resource are replaced with the fix's hour and
					// date; for example "HH:mm" yields "14:05".
					message = message.replace("#time#",
							sdfHour.format(loc.getTime()));
					message = message.replace("#date#",
							sdfDate.format(loc.getTime()));
				}
			} else {
				message = AutobusAroundMIApp.getInstance().getString(
						R.string.position_milan_center);
			}
			// Skips the dialog when there is no message or the activity is finishing.
			if ((message != null) && (!context.isFinishing())) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(message);
				builder.setPositiveButton("OK", null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}
}
