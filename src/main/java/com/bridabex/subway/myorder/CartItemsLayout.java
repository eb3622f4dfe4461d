package com.bridabex.subway.myorder;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.Utilities;
import com.bridabex.subway.buildmeal.summary.SummaryLayout;
import com.bridabex.subway.dao.MenuEntityDao;
import com.bridabex.subway.entities.FoodItemEntity;
import com.bridabex.subway.entities.MenuEntity;
import com.bridabex.subway.entities.MenuItemEntity;
import com.bridabex.subway.ordering.CartItem;
import com.bridabex.subway.utility.Logger;
import com.bridabex.subway.utility.OrderHelper;
import com.bridabex.subway.utility.StackedImageView;

import java.util.List;

/**
 * Handles layout of a collection of cart items in a "shopping cart" view. The layout
 * is generated dynamically, but some parameters are optionally loaded from the
 * menu configuration.
 */
public final class CartItemsLayout extends FrameLayout {

	private int itemsPerRow;
	private int columnWidth;
	private int rowHeight;
	private int startY;
	private int totalHeight;
	private boolean autoRowHeight;
	private double imageReduction;
	private boolean loadMenuConfig;
	
	/**
	 * Computed once, when the class loads.
	 */
	static final int cartPadding = Utilities.dpToPx(20);
	
	/**
	 * Each instance measures and builds views with the context it was created with.
	 */
	private Context appContext;
	
	private CartItemsLayout(Context context) {
		super(context);
		
		appContext = context;
	}
	
	/**
	 * Populates the content of the cart layout with a set of cart item.
	 */
	public final void layoutCartItems(List<CartItem> cartItems) {
		// Returning here leaves totalHeight at 0.
		if (cartItems.size() == 0) {
			return;
		}
		
		// Should we load some overriding presentation configuration from the menu?
		if (loadMenuConfig) {
			// Use the first item to decide which menu we're in...
		    CartItem refItem = cartItems.get(0);
			MenuEntityDao menuDao = new MenuEntityDao();
			// The first item's category picks the menu configuration. When found, it replaces
			// itemsPerRow, columnWidth (converted from dp) and imageReduction, and sets rowHeight
			// to 100. Without it, the create() defaults stay, where columnWidth is 45 dp converted to pixels.
			MenuEntity menuConfig = menuDao.fetchAssociatedMenu(refItem.menuItem.category);
			if (menuConfig != null) {
				itemsPerRow = menuConfig.cartItemsPerRow;
				columnWidth = Utilities.dpToPx(menuConfig.cartColumnWidth);
				imageReduction = menuConfig.cartImageReduction;
				rowHeight = 100;
			}
		}
		
		// If there's clearly a problem with our configuration, go no further...
		if (itemsPerRow == 0) {
			return;
		}		
		
		int y = startY;
		int size = cartItems.size();
		for (int i = 0; i < size; i += itemsPerRow) {
		    int rowCount = Math.min(itemsPerRow, size - i);
		    List<CartItem> row = cartItems.subList(i, i + rowCount);
		    int currentRowHeight = rowHeight;
		    // With autoRowHeight false, which create() always sets, the row is as tall as its
		    // tallest scaled image plus padding. Example: a 200px image at .65 with 40px padding
		    // gives ceil(130 + 40) = 170.
		    if (!autoRowHeight) {
		    	currentRowHeight = 0;
		    	for (CartItem item : row) {
		    		String imageName = OrderHelper.getImageName(item.menuItem);
		            int height = Utilities.getImageSize(appContext, imageName)[1];
		            if (height == 0) { // un-traceable, so guess
		                height = 100;
		            }
		    		
		    		height = (int)Math.ceil(height * imageReduction + cartPadding);
		    		currentRowHeight = Math.max(currentRowHeight, height);		    		
		    	}	
		    }
		    
		    int x = 0;
		    if(row.size() < itemsPerRow) {
		        // Partial rows shift by whole empty columns. With 5 per row and 2 items, (5 - 2) /
		        // 2 = 1 column.
		        x = columnWidth * ((itemsPerRow - row.size()) / 2);
		    }
		    Logger.logVerbose(String.format("layoutCartItems: columnWidth=%d, x=%d", columnWidth, x));

		    for (CartItem item : row) {
                String imageName = OrderHelper.getImageName(item.menuItem);
                int[] dimensions = Utilities.getImageSize(appContext, imageName);
                int imageWidth = dimensions[0];
                int imageHeight = dimensions[1];
                if (imageWidth == 0) {
                	imageWidth = 90;
                }

                if (imageHeight == 0) {
                    imageHeight = 100;
                }
                
                imageWidth = (int)Math.ceil(imageWidth * imageReduction);
                imageHeight = (int)Math.ceil(imageHeight * imageReduction + cartPadding);

                if (imageWidth > columnWidth) {
                	Logger.logWarn(String.format("WARNING: cartItemWidth > columnWidth in cart for: %s", item.menuItem.displayName));
                }

                // The division is integer division, so floor does not change it. Example: a 90px
                // column and a 59px image give an offset of 15.
                int thisX = (int)(x + Math.floor((columnWidth - imageWidth) / 2)); // Center within the column.
                // Images are bottom-aligned within the row.
                int thisY = (int)(y + Math.floor(currentRowHeight - imageHeight));                    
                
                SummaryLayout imageView = new SummaryLayout(appContext);
                MenuItemEntity menuItem2 = item.menuItem;
                FoodItemEntity foodItem2 = item.foodItem;
                int quantity = item.quantity;
                String topImage, bottomImage;
                
                // This flag shows only the food image, with no overlay.
                if (menuItem2.flags.contains("$useFoodImageInCart")) {
                    topImage = (foodItem2 == null) ? null : foodItem2.imageName;
                    bottomImage = null;
                } else {
                    topImage = (menuItem2 == null) ? null : OrderHelper.getImageName(menuItem2);
                    bottomImage = (foodItem2 == null) ? null : foodItem2.overlayImage;
                }
                
                StackedImageView progressView = imageView.progressView;
                // With no top image nothing is loaded, and the bottom image view is cleared.
                if (topImage == null) {
                    progressView.bottomImage = null;
                } else {
                    SubwayApplication.loadImage(progressView.topImage, topImage);
                    if(progressView.bottomImage != null && bottomImage != null) {
                        SubwayApplication.loadImage(progressView.bottomImage, bottomImage, true);                     
                    }
                }

                if(quantity > 1) {
                    imageView.labelView.setText(String.format("x%d", quantity));
                } else {
                    imageView.labelView.setText("");
                }
                
                addView(imageView);
                LayoutParams params = (LayoutParams)imageView.getLayoutParams();
                params.leftMargin = thisX;
                params.topMargin = thisY;
                params.gravity = Gravity.NO_GRAVITY;
                params.width = imageWidth;
                params.height = imageHeight;
                
                x += columnWidth;
            }
		    
			y += currentRowHeight;
		}
		
		// Record the total height. An ancestor layout that needs it
		// has to get this value explicitly by calling getTotalHeight().
		totalHeight = y;
	}
	
	/**
	 * Returns the instance configured to present the given size of item content.
	 */
	public static CartItemsLayout create(Context context, int y) {
		// These defaults apply unless the menu configuration overrides them in layoutCartItems.
		CartItemsLayout returnValue = new CartItemsLayout(context);
		returnValue.startY = y;
		returnValue.itemsPerRow = 5;
		returnValue.columnWidth = Utilities.dpToPx(45);
		returnValue.rowHeight = 100;
		returnValue.imageReduction = .65;
		returnValue.autoRowHeight = false;
		returnValue.loadMenuConfig = true;
		
		return returnValue;
	}
	
	/**
	 * Gives access to the total pixel height of the resulting layout.
	 */
	public final int getTotalHeight() {
	    return totalHeight;
	}
}
