package it.dcl.autobusaroundmi.model;

import java.util.List;

/**
 * One part of a planned route, from start to end: line is "WALK", "CHANGE" or the line to take;
 * distance (m) and frequency (min) are the texts the service sends, "null" when it has none.
 */
public class RoutePart {
	/**
	 * Unlike Place, RoutePart is not Serializable and cannot go into an Intent extra as it is.
	 */
	private Place start;
	private Place end;
	private List<GeoPoint> points;
	private String line;
	private String distance;
	/**
	 * The text "null" means no value, so check for that string as well as for Java null.
	 */
	private String frequency;

	public Place getStart() {
		return start;
	}
	public void setStart(Place start) {
		this.start = start;
	}
	public Place getEnd() {
		return end;
	}
	public void setEnd(Place end) {
		this.end = end;
	}
	public List<GeoPoint> getPoints() {
		return points;
	}
	public void setPoints(List<GeoPoint> points) {
		this.points = points;
	}
	public String getLine() {
		return line;
	}
	public void setLine(String line) {
		this.line = line;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getFrequency() {
		return frequency;
	}
	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}
}
