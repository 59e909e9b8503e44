/*
 * Models a stop as a serializable value: its ids and code, position, owning line, live waiting
 * time with fetch timestamp, distance, and links to a paired stop. Because identity rests on
 * stopCode alone, the same stop code on two different lines compares equal. LatLng, Location,
 * formatted distance, notification text and timetable PDF URL are all computed from the fields on
 * each call.
 */
package it.dcl.autobusaroundmi.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import it.dcl.autobusaroundmi.utils.BackendUrls;

import java.io.Serializable;

/**
 * A stop, optionally tied to a line. equals and hashCode both use stopCode.
 */
public class Fermata implements Serializable {
	private static final long serialVersionUID = 2634345176000694861L;
	private Integer id;
	private Integer stopCode;
	private String name;
	private Integer number;
	private boolean isFirst;
	private boolean isLast;
	private String address;
	private String waitingTime;
	private Long waitingTimestamp;
	private Long distance;
	private Integer favouriteStopId;
	private Double lat;
	private Double lon;
	private Linea line;
	private Integer codeStopLeft;
	private Integer codeStopRight;
	private boolean isClosest;
	private Fermata stopRight;


	public TypeOfJunction getTypeOfJunction() {
		return typeOfJunction;
	}
	public void setTypeOfJunction(TypeOfJunction typeOfJunction) {
		this.typeOfJunction = typeOfJunction;
	}



	/**
	 * Defaults to NONE, so a stop never given a junction type reports none.
	 */
	private TypeOfJunction typeOfJunction = TypeOfJunction.NONE;

	/**
	 * Sets only the stop code and leaves the other fields null or false; such an instance still
	 * equals any full Fermata with the same code.
	 */
	public Fermata(Integer stopCode){
		setStopCode(stopCode);
	}
	
	
	/**
	 * Stores number unchanged, unlike setNumber, and leaves isFirst, isLast and isClosest false.
	 */
	public Fermata(Integer id, Integer favouriteStopId, Integer stopCode, String name,
				   Integer number, String address, Double lat, Double lon, Linea line,
				   Integer codeStopLeft, Integer codeStopRight) {
		this.id = id;
		this.favouriteStopId = favouriteStopId;
		this.stopCode = stopCode;
		this.name = name;
		this.number = number;
		this.address = address;
		this.lat = lat;
		this.lon = lon;
		this.line = line;
		this.codeStopLeft = codeStopLeft;
		this.codeStopRight = codeStopRight;
	}
	
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Integer getStopCode() {
		return stopCode;
	}
	public void setStopCode(Integer stopCode) {
		this.stopCode = stopCode;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Integer getNumber() {
		return number;
	}
	public void setNumber(Integer number) {
		// Stores one less than the argument, so setNumber(5) makes getNumber return 4. A null
		// argument throws on unboxing.
		this.number = number - 1;
	}
	
	public void setFirst(boolean first){
		this.isFirst = first;
	}
	
	public void setLast(boolean last){
		this.isLast = last;
	}

	public boolean isFirst() {
		return isFirst;
	}

	public boolean isLast() {
		return isLast;
	}
	
	/**
	 * A waiting time is served for 30 s after waitingTimestamp, which is in epoch milliseconds.
	 * With a timestamp t, a call at t+29999 returns the text, while a call at t+30000 clears both
	 * fields and returns null. Without a timestamp the text never expires.
	 */
	public String getWaitingTime() {
		if (waitingTimestamp != null) {
			if ((System.currentTimeMillis() - waitingTimestamp) < 30000) {
				return waitingTime;
			} else {
				waitingTime = null;
				waitingTimestamp = null;
			}
		}
		return waitingTime;
	}

	/**
	 * Leaves waitingTimestamp untouched, so the expiry in getWaitingTime runs from whatever
	 * timestamp was set last.
	 */
	public void setWaitingTime(String waitingTime) {
		this.waitingTime = waitingTime;
	}

	public void setWaitingTimestamp(Long waitingTimestamp) {
		this.waitingTimestamp = waitingTimestamp;
	}
	
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Long getDistance() {
		return distance;
	}

	public void setDistance(Long distance) {
		this.distance = distance;
	}
	
	public Integer getFavouriteStopId() {
		return favouriteStopId;
	}

	public Linea getLine() {
		return line;
	}

	public void setLine(Linea line) {
		this.line = line;
	}

	public void setFavouriteStopId(Integer favouriteStopId) {
		this.favouriteStopId = favouriteStopId;
	}

	/**
	 * A null id and an id of 0 both mean not saved.
	 */
	public Boolean isSavedAsFavourite() {
		return (this.favouriteStopId != null && this.favouriteStopId != 0);
	}
	
	/**
	 * Unboxes lat and lon, so this and getLocation throw if either is null.
	 */
	public LatLng getLatLng() {
		return new LatLng(this.lat, this.lon);
	}
	
	public Location getLocation() {
		Location loc = new Location("reverseGeocoded");
		loc.setLatitude(getLat());
		loc.setLongitude(getLon());
		return loc;
	}

	public boolean isClosest() {
		return isClosest;
	}

	public void setClosest(boolean closest) {
		this.isClosest = closest;
	}


	public Integer getCodeStopRight() {
		return codeStopRight;
	}

	public void setCodeStopRight(Integer codeStopRight) {
		this.codeStopRight = codeStopRight;
	}
	
	

	public Integer getCodeStopLeft() {
		return codeStopLeft;
	}
	public void setCodeStopLeft(Integer codeStopLeft) {
		this.codeStopLeft = codeStopLeft;
	}
	
	public Fermata getStopRight() {
		return stopRight;
	}
	public void setStopRight(Fermata stopRight) {
		this.stopRight = stopRight;
	}

	/**
	 * Unboxes codeStopLeft, so it throws for stops whose left code was never set.
	 */
	public boolean isFermataDoppia() {
		return this.codeStopLeft > 0;
	}
	
	/**
	 * Below 1000 m the distance is rounded to tens: 347 becomes 34.7, formats as "35" and gets "0
	 * m" appended, giving "350 m". From 1000 m it shows two decimals, so 1234 gives "1.23 km" in
	 * the default locale's format. A null distance gives an empty string.
	 */
	public String getDistanceString() {
		StringBuilder sb = new StringBuilder();
		if (this.distance != null) {
			if (this.distance < 1000) {
				sb.append(String.format("%.0f", (this.distance/10.0))).append("0 m");
			} else {
				sb.append(String.format("%.2f", (this.distance/1000.0))).append(" km");
			}
		}
		return sb.toString();
	}
	
	/**
	 * The "number-" prefix counts against maxChars, and a name too long for the rest is cut to fit
	 * exactly with "...". Example: line "90" with maxChars 20 leaves 17, so a 25-character name
	 * becomes its first 14 characters plus "...". The ": " and waiting time are appended after the
	 * limit. Needs line and name set.
	 */
	public String getNotificationString(int maxChars) {
		StringBuilder sb = new StringBuilder();
		sb.append(line.getNumber()).append("-");
		maxChars = maxChars - sb.length();
		String fermata;
		if (this.name.length() <= maxChars) {
			fermata = this.name;
		} else {
			fermata = this.name.substring(0, (maxChars - 3)) + "...";
		}
		sb.append(fermata).append(": ").append(waitingTime);
		return sb.toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((stopCode == null) ? 0 : stopCode.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Fermata other = (Fermata) obj;
		if (stopCode == null) {
			if (other.stopCode != null)
				return false;
		} else if (!stopCode.equals(other.stopCode))
			return false;
		return true;
	}
	
	
	@Override
	public String toString() {
		return "Fermata [id=" + id + ", stopCode=" + stopCode + "]";
	}
	public Double getLat() {
		return this.lat;
	}
	public void setLat(Double lat) {
		this.lat = lat;
	}
	public Double getLon() {
		return this.lon;
	}
	public void setLon(Double lng) {
		this.lon = lng;
	}

	/**
	 * Needs line set, since the URL is built from the line number and this stop's code.
	 */
	public String getPdfUri(){
		return BackendUrls.timetablesPdfFor(getLine().getNumber(),this.getStopCode());
	}
}
