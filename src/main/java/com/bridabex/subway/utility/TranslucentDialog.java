/*
 * Dialog with a translucent, title-less theme whose show and dismiss are idempotent. Each checks
 * isShowing first, and any exception is logged and swallowed so callers never see it.
 */
package com.bridabex.subway.utility;

import android.app.Dialog;
import android.content.Context;

public final class TranslucentDialog extends Dialog
{
  public TranslucentDialog(Context context)
  {
    super(context, android.R.style.Theme_Translucent_NoTitleBar);
  }

  @Override
  public final void dismiss()
  {
    try
    {
      if (isShowing())
        super.dismiss();
      return;
    }
    catch (Exception e)
    {
      Logger.logError("Error calling SubwayDialog.dismiss", e);
    }
  }

  @Override
  public final void show()
  {
    try
    {
      if (!isShowing())
        super.show();
      return;
    }
    catch (Exception e)
    {
      Logger.logError("Error calling SubwayDialog.show", e);
    }
  }
}
