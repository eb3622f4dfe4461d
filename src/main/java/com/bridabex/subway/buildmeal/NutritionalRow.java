/*
 * A plain description/value pair shown as one row of the nutrition list.
 */
package com.bridabex.subway.buildmeal;

public final class NutritionalRow {
	public String description;
	public String value;

	public NutritionalRow(String description, String value) {
		this.description = description;
		this.value = value;
	}

}
