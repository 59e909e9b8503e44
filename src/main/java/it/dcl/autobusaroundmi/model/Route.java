package it.dcl.autobusaroundmi.model;

import java.io.Serializable;

/**
 * A line passing at a place: its code (the line number), name, direction and type of transport.
 */
public class Route implements Serializable {
	/**
	 * Fixed, so a Place's serialized routes read back across builds of this class.
	 */
	private static final long serialVersionUID = -3305270771581442331L;
	/**
	 * Text, so a line code need not be numeric.
	 */
	private String code;
	private String name;
	private int direction;
	private String type;

	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setDirection(int direction) {
		this.direction = direction;
	}
	public void setType(String type) {
		this.type = type;
	}
}
