package it.dcl.autobusaroundmi.model;

import java.io.Serializable;
import java.util.List;

/**
 * A place found by the places service: an ATM stop, a street or a point of interest. Coordinates
 * travel as text, as the service sends them; it is passed between screens as an Intent extra.
 */
public class Place implements Serializable {
	/**
	 * Fixed, so a Place serialized into an Intent extra reads back across builds of this class.
	 */
	private static final long serialVersionUID = 4216914093367513590L;
	private String name;
	/**
	 * Kept as the service's text; any parsing to numbers is left to the code that reads them.
	 */
	private String latitude;
	private String longitude;
	private String utmE;
	private String utmN;
	private String atmCode;
	private String routeCode;
	private String address;
	private String city;
	private String number;
	private String origin;
	/**
	 * Serialized along with the Place, so Category and Route must stay Serializable too.
	 */
	private Category category;
	private List<Route> routes;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLatitude() {
		return latitude;
	}
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	public String getLongitude() {
		return longitude;
	}
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	public String getUtmE() {
		return utmE;
	}
	public void setUtmE(String utmE) {
		this.utmE = utmE;
	}
	public String getUtmN() {
		return utmN;
	}
	public void setUtmN(String utmN) {
		this.utmN = utmN;
	}
	public String getAtmCode() {
		return atmCode;
	}
	public void setAtmCode(String atmCode) {
		this.atmCode = atmCode;
	}
	public String getRouteCode() {
		return routeCode;
	}
	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	public String getOrigin() {
		return origin;
	}
	public void setOrigin(String origin) {
		this.origin = origin;
	}
	public void setCategory(Category category) {
		this.category = category;
	}
	public List<Route> getRoutes() {
		return routes;
	}
	/**
	 * Stored as given: the caller's list is kept, not a copy.
	 */
	public void setRoutes(List<Route> routes) {
		this.routes = routes;
	}

	/**
	 * The autocomplete field shows a chosen place by its name.
	 */
	@Override
	public String toString() {
		return name;
	}
}
