/*
 * Caches the views of one staging row so StagingAreaAdapter looks them up once per inflated row;
 * the icons carry quantity codes and the buttons the row entity.
 */
package com.bridabex.subway.buildmeal.catering;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Catering row - view holder class
 */
final class StagingRowHolder
    {
      public AttributedTextView displayNameLabel;
      public AttributedTextView detailsLabel;
      public TextView           caloriesLabel;
      public ImageView          leftIcon;
      public ImageView          rightIcon;
      public Button             deleteButton;
      public Button             editButton;
    }
