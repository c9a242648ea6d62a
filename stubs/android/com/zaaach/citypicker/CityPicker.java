// Stand-in for CityPicker (com.zaaach.citypicker): builder that shows the city list dialog.
package com.zaaach.citypicker;

import androidx.fragment.app.Fragment;

import com.zaaach.citypicker.adapter.OnPickListener;
import com.zaaach.citypicker.model.HotCity;
import com.zaaach.citypicker.model.LocatedCity;

import java.util.ArrayList;
import java.util.List;

public class CityPicker {
    private static final String TAG = "CityPicker";

    private final Fragment fragment;
    private LocatedCity locatedCity;
    private List<HotCity> hotCities = new ArrayList<>();
    private OnPickListener listener;

    private CityPicker(Fragment fragment) {
        this.fragment = fragment;
    }

    public static CityPicker from(Fragment fragment) {
        return new CityPicker(fragment);
    }

    public CityPicker setLocatedCity(LocatedCity city) {
        locatedCity = city;
        return this;
    }

    public CityPicker setHotCities(List<HotCity> cities) {
        hotCities = cities == null ? new ArrayList<HotCity>() : cities;
        return this;
    }

    public CityPicker setOnPickListener(OnPickListener listener) {
        this.listener = listener;
        return this;
    }

    /** Shows the list with the fragment's child fragment manager. */
    public void show() {
        // While an earlier list is still showing, this stub does nothing, unlike CityPicker, which
        // removes the old list and shows a new one.
        if (fragment.getChildFragmentManager().findFragmentByTag(TAG) != null) return;
        CityPickerDialogFragment dialog = new CityPickerDialogFragment();
        dialog.setup(locatedCity, new ArrayList<>(hotCities), listener);
        dialog.show(fragment.getChildFragmentManager(), TAG);
    }
}
