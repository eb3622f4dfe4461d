/*
 * Empty common base for catering screens; adds nothing to its cart-view parent.
 */
package com.bridabex.subway.buildmeal.catering;

import com.bridabex.subway.baseclasses.CartViewActivity;

public class CateringBaseActivity extends CartViewActivity {
}
