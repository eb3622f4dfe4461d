/*
 * Builds and shows a non-cancelable option dialog. showDialog inflates a layout, sets the title,
 * adds one button per option string in order and wires an optional cancel button. Every click goes
 * through onOptionClicked with the option's index, or -1 for cancel. The base version only
 * dismisses, so subclasses override it and call super to close the dialog too. The dialog field is
 * set by showDialog and read by hideDialog, so dismiss before any show does nothing.
 */
package com.bridabex.subway.utility;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bridabex.subway.CustomButton;
import com.bridabex.subway.R;
import com.bridabex.subway.SubwayApplication;

public class BaseOptionDialog
{
  private Dialog dialog;
  /**
   * Defaults here; OptionDialog assigns these again before showing.
   */
  protected int displayMode = DialogStyle.FULL_SCREEN;
  protected int buttonLayout = ButtonLayoutMode.DOUBLE_BUTTON;
  protected String title;
  protected String subtitle;
  protected int selectedIndex = -1;
  protected int pendingIndex = -1;

  private void hideDialog()
  {
    // Covers both a dialog never shown and one already closed.
    if ((this.dialog != null) && (this.dialog.isShowing()))
      this.dialog.dismiss();
  }

  public final void dismiss()
  {
    hideDialog();
  }

  protected void onOptionClicked(int index, boolean flag)
  {
    hideDialog();
  }

  protected final void showDialog(Activity activity, String[] options, String cancelText)
  {
    // When the activity is nested in a parent, the dialog is built on the parent instead.
    if (activity.getParent() != null)
      activity = activity.getParent();
    this.dialog = new Dialog(activity, R.style.StoreNewOrderDialog);
    Dialog dialog = this.dialog;
    // Back presses do not close it; only the buttons or dismiss() do, so with no options and a
    // null cancelText only dismiss() can close it.
    dialog.setCancelable(false);
    // Feature 1 is Window.FEATURE_NO_TITLE; Android requires it before setContentView.
    dialog.requestWindowFeature(1);
    dialog.setContentView(R.layout.store_for_new_order_view);
    // Full width, with the height wrapped to the content.
    dialog.getWindow().setLayout(-1, -2);
    LinearLayout container = (LinearLayout)dialog.findViewById(R.id.store_for_new_order_container);
    ((TextView)dialog.findViewById(R.id.store_for_new_order_title)).setText(this.title);
    int i = 0;
    while (i < options.length)
    {
      // A final copy per pass so each listener keeps its own index while i moves on; the third
      // option reports 2.
      final int index = i;
      String option = options[i];
      CustomButton optionButton = new CustomButton(activity);
      optionButton.setText(option);
      optionButton.setTag(option);
      optionButton.setTextSize(16.0F);
      optionButton.setTextColor(-16777216);
      optionButton.setTypeface(SubwayApplication.getBoldTypeface());
      optionButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View view)
        {
          BaseOptionDialog.this.onOptionClicked(index, false);
        }
      });
      container.addView(optionButton);
      i++;
    }
    Button cancelButton = (Button)dialog.findViewById(R.id.store_for_new_order_cancel);
    if (cancelText != null)
    {
      cancelButton.setText(cancelText);
      cancelButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public final void onClick(View view)
        {
          BaseOptionDialog.this.onOptionClicked(-1, false);
        }
      });
    }
    else
    {
      // 8 is View.GONE, so the hidden cancel button takes no room.
      cancelButton.setVisibility(8);
    }
    dialog.show();
  }
}
