package com.bridabex.subway.utility;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridabex.subway.R;
import com.bridabex.subway.SubwayActivity;
import com.bridabex.subway.SubwayApplication;
import com.bridabex.subway.entities.StoreDropOffLocationEntity;

/**
 * Shows a store photo ("StorePhotoName", titled "StoreName") or the photo of a drop-off location
 * ("Location") full screen. The photo comes from the server's Photos folder.
 */
public final class LocationImageViewActivity extends SubwayActivity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.location_image_view);

        String imageName = getIntent().getStringExtra("StorePhotoName");
        String title = getIntent().getStringExtra("StoreName");
        StoreDropOffLocationEntity location = (StoreDropOffLocationEntity) getIntent().getSerializableExtra("Location");
        if (location != null) {
            imageName = location.imageName;
            title = location.name;
        }

        ((TextView) findViewById(R.id.location_image_title)).setText(title);
        SubwayApplication.loadImageInternal(true, (ImageView) findViewById(R.id.location_image), imageName, false);
    }

    public void onDoneClick(View view) {
        finish();
    }
}
