/*
 * Holds one journey-planner query: start and end places, allowed means of transport, route
 * preference and time. Every field is mutable and may be null, and the two shorter constructors
 * leave the options unset. toString prints all five fields.
 */
package it.dcl.autobusaroundmi.model;

import java.util.Date;

public class JourneyPlannerRequest {
	private Place start;
	private Place end;
	private MeanOfTransport meanOfTransport;
	private JourneyType journeyType;
	/**
	 * Kept by reference in both the constructor and the setter, so later changes to the caller's
	 * Date are seen here.
	 */
	private Date when;
	
	public JourneyPlannerRequest() {}
	
	public JourneyPlannerRequest(Place start, Place end) {
		this.start = start;
		this.end = end;
	}
	
	
	public JourneyPlannerRequest(Place start, Place end,
			MeanOfTransport meanOfTransport, JourneyType journeyType, Date when) {
		this.start = start;
		this.end = end;
		this.meanOfTransport = meanOfTransport;
		this.journeyType = journeyType;
		this.when = when;
	}

	public MeanOfTransport getMeanOfTransport() {
		return meanOfTransport;
	}

	public void setMeanOfTransport(MeanOfTransport meanOfTransport) {
		this.meanOfTransport = meanOfTransport;
	}

	public JourneyType getJourneyType() {
		return journeyType;
	}

	public void setJourneyType(JourneyType journeyType) {
		this.journeyType = journeyType;
	}

	public Date getWhen() {
		return when;
	}

	public void setWhen(Date when) {
		this.when = when;
	}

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
	
	@Override
	public String toString() {
		return "JourneyPlannerRequest{" +
				"start=" + start +
				", end=" + end +
				", meanOfTransport=" + meanOfTransport +
				", journeyType=" + journeyType +
				", when=" + when +
				'}';
	}

	public enum MeanOfTransport {
		ALL, NO_TUBE_AND_TRAINS, TUBE_ONLY, TUBE_AND_TRAIN_ONLY;
	}
	
	public enum JourneyType {
		FASTER, FEW_CHANGES, FEW_WALK, JourneyType;
	}
}
