package com.bridabex.subway.myorder;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.entities.OrderItemEntity;
import com.bridabex.subway.entities.OrderMenuItemEntity;
import com.bridabex.subway.ordering.CartItem;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.UiHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A compact summary of a complete order.
 */
public final class OrderSummaryLayout extends FrameLayout {

	public Context context;

	// Keep track of the number of subs...
	public int subCount;
	public int wrapCount;
	public int saladCount;
	public int muffinCount;
	public int fourInchCount;
	public int platterCount;
	public int meatCheesePlatterCount;
	public int toppingsPlatterCount;
	public int cookieCount;
	public int extraCount;
	public int flatizzaCount;
	public List<CartItem> drinkItems, moreItems;

	/**
	 * Private so that instances come from create(). The layout params set here are what
	 * setOrderItems later writes its final height into through getLayoutParams().
	 */
	private OrderSummaryLayout(Context context) {
		super(context);

		this.context = context;

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = Utilities.dpToPx(10);
		setLayoutParams(params);
	}

	/**
	 * Returns a new instance that presents a summary of a list of items.
	 */
	public static OrderSummaryLayout create(Context context) {
		return new OrderSummaryLayout(context);
	}

	/**
	 * Updates the summary layout to reflect a particular order.
	 */
	public final void setOrderItems(List<OrderItemEntity> orderItems) {
		// Every counter and list is reset, so calling this again for another order does not add to
		// the previous totals.
		subCount = wrapCount = saladCount = muffinCount = fourInchCount = 
		        platterCount = meatCheesePlatterCount = toppingsPlatterCount = cookieCount = extraCount = flatizzaCount = 0;
		drinkItems = new ArrayList<CartItem>();
		moreItems = new ArrayList<CartItem>();

		for(OrderItemEntity orderItem : orderItems) {
			// Get the orderMenuItem (if it exists) that we're interested
			// in. Make sure that there's only one...
			OrderMenuItemEntity orderMenuItem = null;
			// Only an order item with exactly one order menu item is counted by type. With zero or
			// several, each entry is filed as a drink or other item by categorizeItems.
			if(orderItem.orderMenuItems.size() == 1) {
				orderMenuItem = orderItem.orderMenuItems.get(0);
			}			
			
			// Make sure it's one we care about, if not we should ditch it...
			if(orderMenuItem != null && !OrderHelper.isSandwichCategory(orderMenuItem.menuItem) && !OrderHelper.isPlatter(orderMenuItem.menuItem) && !OrderHelper.isExtraItem(orderMenuItem.menuItem)) {
				orderMenuItem = null;
			}

			if(orderMenuItem != null) {
				int quantity = orderMenuItem.quantity;

				// The handling depends on the top-level type of
				// menuItem that we're dealing with.
                if (OrderHelper.isSandwichCategory(orderMenuItem.menuItem)) {
                    // It's a sub (or a salad or a muffin) so we need to sort out what kind
                    // of sub (or salad or muffin) we're actually dealing with.                
                    if (OrderHelper.isSaladItem(orderMenuItem)) {
                        saladCount += quantity;
                    } else if(OrderHelper.hasMuffin(orderMenuItem)) {
                        muffinCount += quantity;
                    } else if (OrderHelper.isKidsMeal(orderMenuItem)) {
                        fourInchCount += quantity;
                    } else if(OrderHelper.isFlatizza(orderMenuItem) || OrderHelper.isFlatizzaVariant(orderMenuItem)) {
                        flatizzaCount += quantity;
                    } else {
                        if (OrderHelper.isWrap(orderMenuItem)) {
                            wrapCount += quantity;
                        } else {
                            subCount += quantity;
                        }
                    }

                    // The items of each combo go to our drink or other items.
                    if (orderMenuItem.orderCombo != null) {
                        // Combo contents are filed once per unit of quantity. With a combo
                        // quantity of 2, each combo item's quantity is added to its cart entry
                        // twice.
                        for (int i = 0; i < quantity; i++) {
                            this.categorizeItems(orderMenuItem.orderCombo.comboOrderMenuItems);
                        }
                    }
                } else if (OrderHelper.isPlatter(orderMenuItem.menuItem)) {
                    // It's a platter, so sort out which kind.
                    String flags = orderMenuItem.menuItem.flags;                    
                    // A $SubPlatter flag always counts as a plain platter. Otherwise the cookie,
                    // meat-and-cheese and toppings flags are checked in that order, and the first
                    // match wins.
                    if (!flags.contains("$SubPlatter")) {
                        if (flags.contains("$CookiePlatter")) {
                            cookieCount += quantity;                        
                        } else if(flags.contains("$MeatAndCheesePlatter")) {
                            meatCheesePlatterCount += quantity;
                        } else if(flags.contains("$ToppingsPlatter")) {
                            toppingsPlatterCount += quantity;
                        } else {
                            platterCount += quantity;
                        }
                    } else {
                        platterCount += quantity;
                    }
                } else if (OrderHelper.isExtraItem(orderMenuItem.menuItem)) {
                    extraCount += quantity;
                } else {
                    // Unexpected kind of item.
                    Logger.logError(String.format("No condition to present orderMenuItem on MyOrder: %s", orderMenuItem));
                }
			} else {
				// It's not a sub/salad/muffin, so it needs to go to our
				// other items but we need to handle drinks specially.
				this.categorizeItems(orderItem.orderMenuItems);
			}

			Logger.logVerbose(String.format("OtherItems: subs: %d, salads: %d, drinks: %d, more: %d",
				subCount, saladCount, drinkItems.size(), moreItems.size()));

			// The general plan is to use y to work our way along down the layout.
			UiHelper.trimChildren(this, 0);

			final int leftPadding = Utilities.dpToPx(10);
			// Example: at 1080px width and 3x density, leftPadding is 30px, so the column is (540
			// - 30) / 2 = 255px. x is used as the horizontal center for the images.
			final int columnWidth = (SubwayApplication.getAppResources().getDisplayMetrics().widthPixels / 2 - leftPadding) / 2;
			int x = columnWidth;

			int y = 5;

			if (subCount > 0) {
				y = drawImageRows("my_order_sub.png", y, subCount, 33, 20, x);
			}
			
            if (wrapCount > 0) {
                y = drawStackedImages(wrapCount, "wrapped_wrap.png", 50, x, y);
            }			

			if (saladCount > 0) {
				y = drawStackedImages(saladCount, "my_order_salad.png", 28, x, y);
			}

			if (muffinCount > 0) {
				y = drawImageRows("my_order_muffin_v1.png", y, muffinCount, 30, 22, x);
			}

			if (fourInchCount > 0) {
				y = drawImageRows("myorder_4inch_sub.png", y, fourInchCount, 30, 22, x);
			}

			if (platterCount > 0) {
				y = drawStackedImages(platterCount, "my_order_subs_platter.png", 28, x, y);
			}

			if (meatCheesePlatterCount > 0) {
				y = drawStackedImages(meatCheesePlatterCount, "my_order_meat_cheese_platter.png", 28, x, y);
			}
			
			if (toppingsPlatterCount > 0) {
				y = drawStackedImages(toppingsPlatterCount, "my_order_toppings_platter.png", 28, x, y);
			}
			
            if(cookieCount > 0) {
                y = drawStackedImages(cookieCount, "my_order_cookies_platter.png", 28, x, y);
            }

			if(flatizzaCount > 0) {
				y = drawStackedImages(flatizzaCount, "myOrder_flatizza.png", 29, x, y);
			}
			
			// CartItemsLayout starts at y and reports its absolute bottom, so y is replaced rather
			// than added to.
			if(drinkItems.size() > 0) {
				CartItemsLayout drinkLayout = CartItemsLayout.create(context, y);
				drinkLayout.layoutCartItems(drinkItems);
				addView(drinkLayout);
				y = drinkLayout.getTotalHeight();
			}
            
            if(moreItems.size() > 0) {
                CartItemsLayout moreLayout = CartItemsLayout.create(context, y);
                moreLayout.layoutCartItems(moreItems);
                addView(moreLayout);
                y = moreLayout.getTotalHeight() + 5;
            }			
			
			// Now that we have a complete picture of where things
			// winding up, we can set our own height.
			y += 5;
			// The params are never null here, because the constructor always sets them.
			getLayoutParams().height = y;
		}
	}

	/**
	 * Draws a stack of image views to reflect the number of subs of this type.
	 */
	private int drawStackedImages(int count, String imageName, int stackHeight, int x, int y) {
        // Each image sits one stackHeight above the previous one, and the lowest is added first.
        // Example: count 3 at 28dp and 2x density gives 56px steps, with images at y+112, y+56 and
        // y. The result is y + image height + 112 + 5.
        stackHeight = Utilities.dpToPx(stackHeight);
		int[] imageSize = Utilities.getImageSize(context, imageName);
		x -= imageSize[0] / 2;
		int stackOffset = stackHeight * (count - 1);
		int imageY = y + stackOffset;
		while (count > 0) {
			addImageView(this, imageName, x, imageY);
			imageY -= stackHeight;
			count--;
		}

		return y + (imageSize[1] + stackOffset + 5);
	}

	/**
	 * Draws rows of up to three images, each followed by up to two offset images.
	 */
	private int drawImageRows(String imageName, int y, int count, int rowDropDp, int imageXOffsetDp, int x) {
		// Each pass draws up to three images. Up to two more are then drawn at the unshifted y,
		// moved right by imageXOffset. The first row is dropped by rowDrop only while more than
		// three images remain. Example: 5 gives 3 dropped plus 2; 7 then adds a second pass of 2.
		final int imageYOffset = Utilities.dpToPx(43);	// Horizontal step between images in a row.
		int imageXOffset = Utilities.dpToPx(imageXOffsetDp);
		int rowDrop = Utilities.dpToPx(rowDropDp);
		int rowDrag = Utilities.dpToPx(5);
		int[] imageSize = Utilities.getImageSize(context, imageName);

		while (count > 0) {
			int xOffset = imageSize[0];

			int yOffset = 0;
			if (count > 3) {
				yOffset = rowDrop;
			}

			int rowImageCount = Math.min(3, count);
			int rowWidth = 0;
			// rowWidth is still 0 here. Example: a 100px-wide image with 3 in the row gives x - 50
			// - 36.
			xOffset = x - (rowWidth + xOffset) / 2 - rowImageCount * 12;
			rowWidth = drawImageRow(this, imageName, xOffset, y + yOffset, imageYOffset, rowImageCount);
			count -= rowImageCount;
			// The floor is 77 raw pixels and is not converted from dp.
			rowWidth = Math.max(77, rowWidth); // Enforce a minimum row height.

			if (count > 0) {
				rowImageCount = Math.min(2, count);
				drawImageRow(this, imageName, xOffset + imageXOffset, y, imageYOffset, rowImageCount);
				count -= rowImageCount;
			}

			// Advances past the tallest image (at least 77px), the drop and a 5dp gap.
			y += rowWidth + yOffset + rowDrag;
		}

		return y;
	}

	/**
	 * Places count images xDelta apart, starting at x. It returns the tallest image height,
	 * despite the variable name.
	 */
	private int drawImageRow(ViewGroup canvas, String imageName, int x, int y, int xDelta, int count) {
		int width = 0;
		while (count > 0) {
			int yOffset = addImageView(canvas, imageName, x, y);
			width = Math.max(yOffset, width);
			x += xDelta;
			count--;
		}

		return width;
	}

	/**
	 * Adds an image view at the given position and returns the image height.
	 */
	private int addImageView(ViewGroup canvas, String imageName, int x, int y) {
		// Position comes from the margins alone, because gravity is NO_GRAVITY inside the
		// FrameLayout. The returned height comes from getImageSize for the name, not from the
		// loaded view.
		ImageView imageView = new ImageView(context);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(params);
		SubwayApplication.loadImage(imageView, imageName);
		int[] imageSize = Utilities.getImageSize(context, imageName);
		params = (FrameLayout.LayoutParams)imageView.getLayoutParams();
		params.leftMargin = x;
		params.topMargin = y;
		params.gravity = Gravity.NO_GRAVITY;

		canvas.addView(imageView);

		return imageSize[1];
	}
	
    /**
     * Insures that a cartItem just gets filed away in the correct category list.
     */
    private void categorizeItems(List<OrderMenuItemEntity> orderMenuItems) {
        for (OrderMenuItemEntity orderMenuItem : orderMenuItems) {
            // The category must equal "Drink" exactly; a null category throws here.
            if(orderMenuItem.menuItem.category.equals("Drink")) {
                addToCart(orderMenuItem, drinkItems);
            } else {
                addToCart(orderMenuItem, moreItems);
            }			
        }        
    }
    
    /**
     * This little chunk of code helps populates the cart with items.
     */
    private static void addToCart(OrderMenuItemEntity orderMenuItem, List<CartItem> list) {
        // Make sure to save it in the correct cart. If we can fold it
        // into an existing cartItem, do so...
        MenuItemEntity menuItem = orderMenuItem.menuItem;
        FoodItemEntity foodItem = OrderHelper.getSingleFoodItem(orderMenuItem);      
        int quantity = orderMenuItem.quantity;
        
        CartItem cartItem = null;
        for (CartItem item : list) {
            boolean bothHaveFood = (foodItem != null && item.foodItem != null);

            boolean menuItemMatches = menuItem.key.equals(item.menuItem.key);
            // Entries merge on the same menu item key when either side lacks a food item. When
            // both have one, the food keys must also match.
            if ((menuItemMatches && !bothHaveFood) ||
                    (menuItemMatches && bothHaveFood && foodItem.key.equals(item.foodItem.key))) {
                cartItem = item;
                break;
            }
        }

        if (cartItem == null) {
            list.add(CartItem.create(menuItem, foodItem, quantity));
        } else {
            // A merged entry adds this quantity to the existing one instead of adding a row.
            cartItem.quantity += quantity;
        }
    }
}
