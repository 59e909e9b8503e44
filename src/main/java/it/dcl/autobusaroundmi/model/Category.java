package it.dcl.autobusaroundmi.model;

import java.io.Serializable;

/**
 * Category of a point of interest, with the address of its icon.
 */
public class Category implements Serializable {
	/**
	 * Fixed, so a serialized Place holding a Category reads back across builds of this class.
	 */
	private static final long serialVersionUID = 8000719806311640318L;
	private String name;
	private String iconUrl;

	public void setName(String name) {
		this.name = name;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
