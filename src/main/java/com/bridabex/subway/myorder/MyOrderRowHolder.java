/*
 * Caches the title, description, picture and arrow views of a grid row. It is stored as the row's
 * tag so the views can be reused.
 */
package com.bridabex.subway.myorder;

import android.widget.ImageView;

import com.bridabex.subway.CustomTextView;
import com.bridabex.subway.CustomTextViewEllipsized;

final class MyOrderRowHolder {
    CustomTextView titleView;
    CustomTextViewEllipsized descriptionView;
    ImageView pictureView;
    ImageView arrowView;
}
