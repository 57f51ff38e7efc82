/*
 * Picks the most recent last-known fix from the enabled providers and labels it with the first
 * Geocoder address line, or else with "lat,lng". It loads a map image from the map_image_url
 * string resource and packs the title, image path and coordinates into JSON for the send button.
 * Without the fine location permission or any fix, it shows location_none, disables sending and
 * stops.
 */
package com.quavator.foshan.location;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quavator.foshan.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * Shows the last known position (address from Geocoder when it has one, else the coordinates)
 * with its map image; send returns result code 104 with "data" = {title, path, latitude, longitude}.
 */
public class LocationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        TextView titleTv = (TextView) findViewById(R.id.location_title);
        Button send = (Button) findViewById(R.id.location_send);
        Location location = null;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // getProviders(true) lists only enabled providers; each may have no fix, and the
            // newest by getTime wins, so a fix at time 2000 beats one at 1500.
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (location == null || l.getTime() > location.getTime())) location = l;
            }
        }
        if (location == null) {
            titleTv.setText(R.string.location_none);
            send.setEnabled(false);
            return;
        }
        double lat = location.getLatitude(), lng = location.getLongitude();
        // The coordinate text is the fallback title. It stays when no Geocoder is present, when
        // the lookup throws IOException or when the first address has no first line.
        String title = lat + "," + lng;
        if (Geocoder.isPresent()) {
            try {
                List<Address> list = new Geocoder(this).getFromLocation(lat, lng, 1);
                if (list != null && !list.isEmpty() && list.get(0).getAddressLine(0) != null) {
                    title = list.get(0).getAddressLine(0);
                }
            } catch (IOException ignored) {
            }
        }
        titleTv.setText(title);
        // The resource is formatted with longitude first: lng 113.1 and lat 23.0 give the argument
        // "113.1,23.0".
        String path = getString(R.string.map_image_url, lng + "," + lat);
        Glide.with(this).load(path).into((ImageView) findViewById(R.id.location_map));
        JSONObject json = new JSONObject();
        try {
            json.put("title", title).put("path", path).put("latitude", lat).put("longitude", lng);
        } catch (JSONException ignored) {
        }
        send.setOnClickListener(v -> {
            // The JSON is built once in onCreate, so every tap sends the same text under the
            // "data" key.
            setResult(104, new Intent().putExtra("data", json.toString()));
            finish();
        });
    }
}
