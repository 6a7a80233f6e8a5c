/*
 * A bottom popup with three linked wheels that pick a country or region, a state and a city from
 * the shared AddressData lists. The constructor shows the window, fills each wheel from the
 * selection of the wheel before it, and keeps the three selected objects in fields. Changing an
 * upper wheel rebuilds the adapters of the wheels below it and re-reads their selections. Every
 * change ends in Settext, which joins the names into the public text field. The title and both
 * buttons share the caller's click listener.
 */
package com.obnovan.mouse.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.adapter.CityAdapter;
import com.obnovan.mouse.adapter.CountryRegionAdapter;
import com.obnovan.mouse.adapter.StateAdapter;
import com.obnovan.mouse.bean.Address;
import com.obnovan.mouse.widget.wheel.TosAdapterView;
import com.obnovan.mouse.widget.wheel.WheelView;
import com.obnovan.utils.AddressData;
import com.obnovan.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class Pop_Address extends PopupWindow {

    private WheelView wheelvew_CountryRegion = null;
    private CountryRegionAdapter adapter_addressCountryRegion;
    private Address.CountryRegion selectCountryRegion;
    private WheelView wheelvew_State = null;
    private StateAdapter adapter_addressState;
    private Address.State selectState;
    private WheelView wheelvew_City = null;
    private CityAdapter adapter_addressCity;
    private Address.City selectCity;

    /**
     * Public so the caller can read the current choice, for example from the shared click
     * listener; Settext rewrites it after every selection change.
     */
    public String text = null;

    /**
     * Shows itself as soon as it is constructed. The height is the screen height minus
     * parentHeight and the status bar, e.g. 1920 - 400 - 60 = 1460 px.
     */
    public Pop_Address(final Context mContext, View parent, int parentHeight, String title, View.OnClickListener listener) {
        View view = View.inflate(mContext, R.layout.pop_date, null);

        LinearLayout relative = (LinearLayout) view.findViewById(R.id.relative);

        TextView poptite = (TextView) view.findViewById(R.id.poptite);
        poptite.setText(title);

        // Both animations start on the views before the window is shown: a fade on the whole
        // content and a pop-in on the inner panel.
        final Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in);
        view.startAnimation(fadeInAnimation);
        final Animation pop_inAnimation = AnimationUtils.loadAnimation(mContext, R.anim.pop_in);
        relative.startAnimation(pop_inAnimation);

        this.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        int height = CommonUtils.getScreenHeight(mContext);
        this.setHeight(height - parentHeight - CommonUtils.getStatusBarHeight(mContext));
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setContentView(view);
        // Anchored to the bottom of parent's window, so with the height above, the top
        // parentHeight pixels and the status bar stay uncovered.
        this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        this.update();

        Button bt1 = (Button) view.findViewById(R.id.date_yes);
        Button bt2 = (Button) view.findViewById(R.id.date_no);
        TextView poptite_l = (TextView) view.findViewById(R.id.poptite);
        // Title, confirm and cancel all get the same listener, so it must tell them apart by view
        // id.
        poptite_l.setOnClickListener(listener);
        bt1.setOnClickListener(listener);
        bt2.setOnClickListener(listener);

        // The wheels come from the date layout's year, month and day ids and serve here as
        // country, state and city.
        wheelvew_CountryRegion = (WheelView) view.findViewById(R.id.wheel_year);
        wheelvew_State = (WheelView) view.findViewById(R.id.wheel_month);
        wheelvew_City = (WheelView) view.findViewById(R.id.wheel_day);

        wheelvew_CountryRegion.setScrollCycle(false);
        wheelvew_State.setScrollCycle(false);
        wheelvew_City.setScrollCycle(false);

        adapter_addressCountryRegion = new CountryRegionAdapter(mContext, AddressData.countryRegions);
        wheelvew_CountryRegion.setAdapter(adapter_addressCountryRegion);
        // Each wheel's list is taken from the selection of the wheel above it, so the adapters
        // must be set in this order: country, then state, then city.
        selectCountryRegion = (Address.CountryRegion) wheelvew_CountryRegion.getSelectedItem();
        List<Address.State> province = AddressData.countryRegions.get(wheelvew_CountryRegion.getSelectedItemPosition()).getState();
        adapter_addressState = new StateAdapter(mContext, province);
        wheelvew_State.setAdapter(adapter_addressState);
        selectState = (Address.State) wheelvew_State.getSelectedItem();
        List<Address.City> city = AddressData.countryRegions.get(wheelvew_CountryRegion.getSelectedItemPosition()).getState().get(wheelvew_State.getSelectedItemPosition()).getCity();
        adapter_addressCity = new CityAdapter(mContext, city);
        wheelvew_City.setAdapter(adapter_addressCity);
        selectCity = (Address.City) wheelvew_City.getSelectedItem();

        // Fills text right away, so a caller gets a value even if no wheel is ever moved.
        Settext();

        wheelvew_CountryRegion.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(TosAdapterView<?> arg0) {

            }

            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                selectCountryRegion = (Address.CountryRegion) wheelvew_CountryRegion.getSelectedItem();
                // A new country replaces the state adapter, so the state wheel falls back to
                // whatever its new adapter selects first.
                List<Address.State> state = AddressData.countryRegions.get(wheelvew_CountryRegion.getSelectedItemPosition()).getState();
                adapter_addressState = new StateAdapter(mContext, state);
                wheelvew_State.setAdapter(adapter_addressState);
                selectState = (Address.State) wheelvew_State.getSelectedItem();

                List<Address.City> cityList = new ArrayList<>();
                // Without states the city list stays empty, which leads to the blank placeholder
                // below instead of an index into an empty state list.
                if (state != null && state.size() > 0) {
                    cityList = AddressData.countryRegions.get(wheelvew_CountryRegion.getSelectedItemPosition()).getState().get(wheelvew_State.getSelectedItemPosition()).getCity();
                }

                if (cityList != null && cityList.size() > 0) {
                    adapter_addressCity = new CityAdapter(mContext, cityList);
                    wheelvew_City.setAdapter(adapter_addressCity);
                    selectCity = (Address.City) wheelvew_City.getSelectedItem();
                } else {
                    // A fresh list, so the blank entry never joins the shared address data.
                    cityList = new ArrayList<>();
                    // Show a single empty entry when the state has no cities
                    cityList.add(new Address().new City("", ""));
                    adapter_addressCity = new CityAdapter(mContext, cityList);
                    wheelvew_City.setAdapter(adapter_addressCity);
                    // The placeholder city is not kept as selected, so Settext leaves the city out
                    // of text.
                    selectCity = null;
                }
                Settext();

            }
        });

        wheelvew_State.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(TosAdapterView<?> arg0) {

            }

            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                selectState = (Address.State) wheelvew_State.getSelectedItem();
                // Looked up by both wheel positions, because the state position alone does not say
                // which country's state list it refers to.
                List<Address.City> city1 = AddressData.countryRegions.get(wheelvew_CountryRegion.getSelectedItemPosition()).getState().get(wheelvew_State.getSelectedItemPosition()).getCity();
                adapter_addressCity = new CityAdapter(mContext, city1);
                wheelvew_City.setAdapter(adapter_addressCity);
                // Unlike the country listener, no placeholder is added here; an empty or null list
                // just leaves selectCity null.
                if (city1 != null && city1.size() > 0) {
                    selectCity = (Address.City) wheelvew_City.getSelectedItem();
                } else {
                    selectCity = null;
                }
                Settext();
            }
        });

        wheelvew_City.setOnItemSelectedListener(new TosAdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(TosAdapterView<?> arg0) {
            }

            @Override
            public void onItemSelected(TosAdapterView<?> parent, View view, int position, long id) {
                // Only the city changes, so nothing is rebuilt; text is recomputed from the stored
                // country and state.
                selectCity = (Address.City) wheelvew_City.getSelectedItem();
                Settext();
            }
        });
    }

    /**
     * Joins the non-null names with commas and needs selectCountryRegion to be set. A state that
     * is null or has a null name is dropped, so a country "A" and city "X" give "A,X". With state
     * "B" added, the result is "A,B,X", and "A,B" when there is no city.
     */
    public void Settext() {
        if (selectState == null || selectState.getName() == null) {
            if (selectCity != null) {
                text = selectCountryRegion.getName() + "," + selectCity.getName();
            } else {
                text = selectCountryRegion.getName();
            }
        } else if (selectCity != null) {
            text = selectCountryRegion.getName() + "," + selectState.getName() + "," + selectCity.getName();
        } else {
            text = selectCountryRegion.getName() + "," + selectState.getName();
        }
    }

}
