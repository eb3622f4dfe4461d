/*
 * Receives the chosen option index from OptionDialog, with -1 meaning cancel.
 */
package com.bridabex.subway.utility;

public abstract class OptionCallback
{
  public abstract void onOptionSelected(int index);
}
