/*
 * Single-call wrapper around BaseOptionDialog that shows a titled option list and forwards the
 * chosen index to an OptionCallback.
 */
package com.bridabex.subway.utility;

import android.app.Activity;

public final class OptionDialog extends BaseOptionDialog
{
  /**
   * Static, so each call replaces it, and a click on any open OptionDialog goes to the callback
   * passed most recently.
   */
  private static OptionCallback callback;

  public static BaseOptionDialog showOptionDialog(Activity activity, String title, String cancelText, String[] options, OptionCallback optionCallback)
  {
    callback = optionCallback;
    OptionDialog optionDialog = new OptionDialog();
    optionDialog.title = title;
    optionDialog.subtitle = null;
    optionDialog.displayMode = DialogStyle.FULL_SCREEN;
    optionDialog.buttonLayout = ButtonLayoutMode.DOUBLE_BUTTON;
    optionDialog.showDialog(activity, options, cancelText);
    return optionDialog;
  }

  @Override
  protected final void onOptionClicked(int index, boolean flag)
  {
    // The dialog closes before the callback runs.
    super.onOptionClicked(index, flag);
    callback.onOptionSelected(index);
  }
}
