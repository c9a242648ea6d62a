// Stand-in for CityPicker's HotCity model (com.zaaach.citypicker).
package com.zaaach.citypicker.model;

public class HotCity extends City {
    public HotCity(String name, String province, String code) {
        super(name, province, "热门城市", code);
    }
}
