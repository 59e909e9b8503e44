/*
 * Models a line as a serializable value whose equality and hash use only id. The constructor turns
 * a numeric transport-type code string into a TypeOfTransport. A line can carry its stops in
 * fermate, which getClosestStopTo scans to find the stop nearest a point.
 */
package it.dcl.autobusaroundmi.model;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.List;

public class Linea implements Serializable {
	private static final long serialVersionUID = 1791869827855617085L;
	private String number;
	private String name;
	private Integer id;
	private List<Fermata> fermate;
	private Integer direction;
	private String nightNumber;
	private boolean isAlternative;
	private TypeOfTransport typeOfTransport;


	public Linea(Integer id, String number, String name, String typeOfTransport, String nightNumber, boolean isAlternative){
		this.id = id;
		this.number = number;
		this.name = name;
		// A code matching no case leaves typeOfTransport null. A null code string throws, because
		// a switch on a null String throws NullPointerException.
		switch (typeOfTransport){
			case "10":
				this.typeOfTransport = TypeOfTransport.BUS;
				break;
			case "11":
				this.typeOfTransport = TypeOfTransport.TRAM;
				break;
			case "2":
				this.typeOfTransport = TypeOfTransport.METRO;
				break;
			case "3":
				this.typeOfTransport = TypeOfTransport.SUBURB_TRAIN;
				break;
			case "20":
				this.typeOfTransport = TypeOfTransport.BUS_EXTRA_URB;
				break;
			case "4":
				this.typeOfTransport = TypeOfTransport.BIKEMI;
		}
		this.nightNumber = nightNumber;
		this.isAlternative = isAlternative;
	}

	public TypeOfTransport getTypeOfTransport() {
		return typeOfTransport;
	}

	public Integer getDirection() {
		return direction;
	}
	public void setDirection(Integer direction) {
		this.direction = direction;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}

	public void setNightNumber(String nightNumber){
		this.nightNumber = nightNumber;
	}

	public boolean isAlternative() {
		return isAlternative;
	}

	public void setAlternative(boolean alternative) {
		isAlternative = alternative;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	public List<Fermata> getFermate() {
		return fermate;
	}
	public void setFermate(List<Fermata> fermate) {
		this.fermate = fermate;
	}

	/**
	 * Returns a flag, not the night number: it is true only when nightNumber is non-empty and
	 * equal to number. For example, number "N25" with nightNumber "N25" gives true, while number
	 * "25" gives false.
	 */
	public boolean getNightNumber(){
		return (nightNumber != null && !nightNumber.equals("") && nightNumber.equals(number));
	}

	/**
	 * Finds the stop nearest the point by a linear scan with Location.distanceTo in metres,
	 * starting from the first stop. On a tie the earlier stop wins. An empty list returns null,
	 * and a null fermate throws.
	 */
	public Fermata getClosestStopTo(LatLng coordinates) {
		Location startLocation = new Location("reverseGeocoded");
		startLocation.setLatitude(coordinates.latitude);
		startLocation.setLongitude(coordinates.longitude);
		Fermata closestStop = null;
		if (this.fermate.size() > 0) {
			closestStop = this.fermate.get(0);
			double minDistanceTo = startLocation.distanceTo(closestStop
					.getLocation());
			for (Fermata f : this.fermate) {
				double d = startLocation.distanceTo(f.getLocation());
				if (d < minDistanceTo) {
					minDistanceTo = d;
					closestStop = f;
				}
			}
		}
		return closestStop;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Linea other = (Linea) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Linea [number=" + number + ", name=" + name + "]";
	}
}
