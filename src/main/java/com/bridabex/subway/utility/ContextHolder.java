/*
 * A final StackedImageView subtype whose constructor just passes the context up.
 */
package com.bridabex.subway.utility;

import android.content.Context;

public final class ContextHolder extends StackedImageView
{
  public ContextHolder(Context context)
  {
    super(context);
  }
}
