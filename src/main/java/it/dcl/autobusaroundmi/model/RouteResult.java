package it.dcl.autobusaroundmi.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A planned route: its parts in order, with the total time (min) and distance (m).
 */
public class RouteResult {
	private String time;
	private String distance;
	/**
	 * Created here and final, so getParts never returns null; parts keep the order they were added
	 * in.
	 */
	private final List<RoutePart> parts = new ArrayList<RoutePart>();

	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	/**
	 * The live list: changes made through it change this result.
	 */
	public List<RoutePart> getParts() {
		return parts;
	}
	public void addPart(RoutePart part) {
		this.parts.add(part);
	}
}
