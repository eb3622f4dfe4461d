/*
 * Holds the shared, mutable state that the catering screens use for one platter or giant sub: its
 * labels, flavors, variant list and part counts. updateCounts derives totalParts from the platter
 * variant's item count and filledParts from the summed quantities of the platter's children, while
 * callers set editQuantity and remainingParts directly. createDefault fills only the platter type
 * and localized labels and leaves platterItem null, so until one is assigned getButtonLabel
 * returns null and updateCounts changes nothing.
 */
package com.bridabex.subway.buildmeal.catering;

import com.bridabex.subway.entities.MenuVariantEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.service.Localizer;

import java.util.List;

/**
 * Models the contextual information needed to present the various catering
 * interfaces. Size (type), display name, available categories, and so on.
 */
public final class CateringInfo 
{
  public int                         type;
  public String                      displayName;
  public String                      singularName;
  public String                      countFormat;
  public String                      category;
  public String[]                    flavors;
  public OrderMenuItemEntity platterItem;
  public List<MenuVariantEntity> variants;
  public int                         totalParts;
  public int                         filledParts;
  public int                         editQuantity;
  public int                         remainingParts;

  public final void updateCounts()
  {
    // With no platter both counts keep their previous values. Example: a variant itemCount of 12
    // with children of quantity 3 and 4 gives totalParts 12 and filledParts 7.
    if (platterItem != null) {
      totalParts = platterItem.menuItemVariant.menuVariant.itemCount;
      int count = 0;
      for (OrderMenuItemEntity item : platterItem.childOrderMenuItems) {
        count += item.quantity;
      }

      filledParts = count;
    }
  }

  public final String getButtonLabel()
  {
    // Returns null rather than failing when no platter is attached, which toString relies on for
    // the default info.
    return platterItem != null ? platterItem.menuItemVariant.menuVariant.buttonLabel : null;
  }

  @Override public final String toString()
  {
    return String.format("CateringInfo: displayName=%s, buttonLabel=%s, totalParts=%d",
        this.displayName,
        this.getButtonLabel(),
        totalParts);
  }

  /** Create a default platter catering info */
  public static CateringInfo createDefault()
  {
    CateringInfo badInfo = new CateringInfo();
    badInfo.type = CateringType.PLATTER;
    badInfo.displayName = Localizer.translate("Platter", "Platter");
    badInfo.singularName = Localizer.translate("sub", "sub");
    badInfo.countFormat = Localizer.translate(" > %d subs", " > %d subs");
    badInfo.category = "Catering";

    return badInfo;
  }
}
