// Stand-in for CityPicker's dialog (com.zaaach.citypicker): located, hot and bundled cities, built in code.
package com.zaaach.citypicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zaaach.citypicker.adapter.OnPickListener;
import com.zaaach.citypicker.model.City;
import com.zaaach.citypicker.model.HotCity;
import com.zaaach.citypicker.model.LocatedCity;

import java.util.Arrays;
import java.util.List;

/**
 * Unlike the library's city picker dialog, which loads a full city list from its bundled database
 * and offers a search box and a letter index bar, this stub shows one plain scrolling list of its
 * 23 fixed cities, with no search.
 */
public class CityPickerDialogFragment extends DialogFragment {
    /** The bundled list, sorted by pinyin; codes are weather-service city codes. */
    static final List<City> ALL_CITIES = Arrays.asList(
            new City("北京", "北京", "beijing", "101010100"),
            new City("长沙", "湖南", "changsha", "101250101"),
            new City("成都", "四川", "chengdu", "101270101"),
            new City("重庆", "重庆", "chongqing", "101040100"),
            new City("大连", "辽宁", "dalian", "101070201"),
            new City("福州", "福建", "fuzhou", "101230101"),
            new City("广州", "广东", "guangzhou", "101280101"),
            new City("哈尔滨", "黑龙江", "haerbin", "101050101"),
            new City("杭州", "浙江", "hangzhou", "101210101"),
            new City("合肥", "安徽", "hefei", "101220101"),
            new City("济南", "山东", "jinan", "101120101"),
            new City("昆明", "云南", "kunming", "101290101"),
            new City("南京", "江苏", "nanjing", "101190101"),
            new City("青岛", "山东", "qingdao", "101120201"),
            new City("上海", "上海", "shanghai", "101020100"),
            new City("沈阳", "辽宁", "shenyang", "101070101"),
            new City("深圳", "广东", "shenzhen", "101280601"),
            new City("苏州", "江苏", "suzhou", "101190401"),
            new City("天津", "天津", "tianjin", "101030100"),
            new City("武汉", "湖北", "wuhan", "101200101"),
            new City("厦门", "福建", "xiamen", "101230201"),
            new City("西安", "陕西", "xian", "101110101"),
            new City("郑州", "河南", "zhengzhou", "101180101"));

    private LocatedCity locatedCity;
    private List<HotCity> hotCities;
    private OnPickListener listener;
    private int rows;

    void setup(LocatedCity located, List<HotCity> hot, OnPickListener listener) {
        this.locatedCity = located;
        this.hotCities = hot;
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system without its listener: nothing to report to.
        if (listener == null) dismissAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rows = 0;
        LinearLayout list = new LinearLayout(requireContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);

        TextView cancel = text("取消", 16, Color.DKGRAY);
        cancel.setGravity(Gravity.END);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() reaches onCancel below.
                if (getDialog() != null) getDialog().cancel();
            }
        });
        list.addView(cancel);

        list.addView(header("当前定位"));
        if (locatedCity != null && !TextUtils.isEmpty(locatedCity.getName())) {
            list.addView(row(locatedCity));
        } else {
            TextView locate = text("未定位，点击定位", 16, Color.BLACK);
            locate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onLocate();
                }
            });
            list.addView(locate);
        }
        if (hotCities != null && !hotCities.isEmpty()) {
            list.addView(header("热门城市"));
            for (City city : hotCities) list.addView(row(city));
        }
        list.addView(header("全部城市"));
        for (City city : ALL_CITIES) list.addView(row(city));

        ScrollView scroll = new ScrollView(requireContext());
        scroll.setBackgroundColor(Color.WHITE);
        scroll.addView(list);
        return scroll;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) listener.onCancel();
    }

    private View row(final City city) {
        final int position = rows++;
        String province = city.getProvince() == null ? "" : city.getProvince();
        String label = province.equals(city.getName()) ? city.getName() : province + " " + city.getName();
        TextView tv = text(label, 16, Color.BLACK);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnPickListener l = listener;
                dismissAllowingStateLoss();
                if (l != null) l.onPick(position, city);
            }
        });
        return tv;
    }

    private TextView header(String title) {
        TextView tv = text(title, 13, Color.GRAY);
        tv.setBackgroundColor(0xFFF2F2F2);
        return tv;
    }

    private TextView text(String s, int sp, int color) {
        TextView tv = new TextView(requireContext());
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        return tv;
    }
}
