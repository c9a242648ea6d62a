// Stand-in for CityPicker's LocatedCity model (com.zaaach.citypicker).
package com.zaaach.citypicker.model;

public class LocatedCity extends City {
    public LocatedCity(String name, String province, String code) {
        super(name, province, "定位城市", code);
    }
}
