/*
 * Plain holder for one choice setting: a title, a position, and parallel value and label arrays,
 * which the two-argument constructor leaves null.
 */
package com.bridabex.subway.settings;

final class ChoiceOption {
	
	public String title;
	public int position;
	public String[] values;
	public String[] labels;

	public ChoiceOption(String title, int position) {
		this(title, position, null, null);
	}

	public ChoiceOption(String title, int position, String[] values, String[] labels) {
		this.title = title;
		this.position = position;
		this.values = values;
		this.labels = labels;
	}
}
