/*
 * Appends one order detail to a running item description: its label and, for some value types, a
 * coloured HTML amount marker in parentheses.
 */
package com.bridabex.subway.utility;

import com.bridabex.subway.ordering.OrderDetailValue;

public final class ItemDescriptionFormatter
{
  public static String formatItemDescription(String description, OrderDetailValue detail)
  {
    // With no detail or no label the description comes back unchanged; description must be
    // non-null.
    if ((detail != null) && (detail.label != null))
    {
      String amount = null;
      // Types 0 to 3 give dot markers, type 0 only when selected. Type 4 shows a count such as x3
      // only when limit exceeds 1, and other types add no marker.
      switch (detail.valueType)
      {
      case 0:
        if (detail.selected)
          amount = "<font color=\"#FF6600\">•½</font>";
        break;
      case 1:
        amount = "<font color=\"#FF6600\" >•</font><font color=\"#999999\">••</font>";
        break;
      case 2:
        amount = "<font color=\"#FF6600\">••</font>";
        break;
      case 3:
        amount = "<font color=\"#FF6600\">•••</font>";
        break;
      case 4:
        if (detail.limit > 1)
          amount = String.format("<font color=\"#FF6600\" >%s</font>", String.format("x%d", Integer.valueOf(detail.limit)));
        break;
      default:
        break;
      }
      // Example: "Turkey" plus label "Cheese" with type 2 gives "Turkey, Cheese (" then the
      // two-dot font tag and ")". An empty description gets no leading comma.
      String result = (description.length() > 0 ? description + ", " : description) + detail.label;
      if (amount != null)
      {
        String opened = result + " (";
        String withAmount = opened + amount;
        result = withAmount + ")";
      }
      return result;
    }
    return description;
  }
}
