package com.bridabex.subway.settings;

/**
 * Kinds of row on the More screen, kept in ChoiceOption.position: a plain link row, a check box
 * row, or a row that opens a choice dialog.
 */
final class RowType {
	static final int PLAIN = 0;
	static final int CHECKBOX = 1;
	static final int CHOICE = 2;
}
