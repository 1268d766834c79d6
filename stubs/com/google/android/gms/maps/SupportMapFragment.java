// Stand-in for the maps SDK's map fragment: this machine has no map renderer. It can sit in a
// <fragment> tag, shows a plain green area, and getMapAsync hands back its one GoogleMap, posted to
// the main thread.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain coloured view stands in for the map that the SDK would render.
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(200, 230, 201));
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
