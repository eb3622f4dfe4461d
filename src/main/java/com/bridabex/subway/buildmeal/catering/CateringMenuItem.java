/*
 * Pairs a menu item with the variants a given store offers for it, loading variants from the
 * database when the entity has none and then keeping only those the store filter returns, in its
 * sorted order.
 */
package com.bridabex.subway.buildmeal.catering;

import com.bridabex.subway.dao.MenuItemVariantDao;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.MenuItemVariantEntity;
import com.bridabex.subway.entities.StoreEntity;
import com.bridabex.subway.service.ItemExceptionHelper;

import java.util.List;

public final class CateringMenuItem
{
  public MenuItemEntity              menuItem;
  public List<MenuItemVariantEntity> variants;

  public static CateringMenuItem create(final MenuItemEntity menuItem, final StoreEntity store)
  {
    CateringMenuItem cateringMenuItem = new CateringMenuItem();
    cateringMenuItem.menuItem = menuItem;
    
    // An empty list counts the same as null and triggers a reload; the loaded list is written back
    // onto the shared entity, so later calls reuse it.
    if ((menuItem.variants == null) || (menuItem.variants.size() == 0)) {
      MenuItemVariantDao variantDao = new MenuItemVariantDao();
      menuItem.variants = variantDao.getMenuItemVariantsForMenuItem(menuItem);
    }
    cateringMenuItem.variants = (List<MenuItemVariantEntity>) ItemExceptionHelper.filterEnabledSorted(menuItem.variants, store);

    return cateringMenuItem;
  }
}
