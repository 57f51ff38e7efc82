/*
 * Parses the "data" extra as JSON, falling back to an empty object when the text is not valid
 * JSON, then fills the title, coordinate text and map image from it. The button builds a geo: URI
 * with a labelled query and starts it only if some app can handle it; otherwise it shows a toast.
 */
package com.quavator.foshan.location;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quavator.foshan.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a location message's "data" JSON (title, map image, coordinates); the button opens the
 * position in a map app with a geo: intent.
 */
public class SeeLocationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_see_location);
        JSONObject json;
        try {
            json = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException e) {
            json = new JSONObject();
        }
        String title = json.optString("title");
        // For missing keys, optString gives "" and optDouble gives NaN, so an empty object shows
        // an empty title and NaN coordinates.
        double lat = json.optDouble("latitude"), lng = json.optDouble("longitude");
        ((TextView) findViewById(R.id.see_location_title)).setText(title);
        ((TextView) findViewById(R.id.see_location_coords)).setText(getString(R.string.location_coords, lat, lng));
        Glide.with(this).load(json.optString("path")).into((ImageView) findViewById(R.id.see_location_map));
        findViewById(R.id.see_location_open).setOnClickListener(v -> {
            // For example, lat 23.0, lng 113.1 and title "A B" give
            // geo:23.0,113.1?q=23.0,113.1(A%20B); Uri.encode keeps spaces and brackets in the
            // title from breaking the query.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lng
                    + "?q=" + lat + "," + lng + "(" + Uri.encode(title) + ")"));
            // resolveActivity returns null when no app handles the intent; starting it anyway
            // would throw ActivityNotFoundException.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.location_no_map_app, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
