/*
 * Holds the address tree in a static field shared across the process. loadAddresses parses the
 * asset address.xml with AddressXmlParser, and clearAddresses empties that list and sets the field
 * back to null until the next load.
 */
package com.obnovan.utils;

import android.content.Context;

import com.obnovan.mouse.bean.Address;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class AddressData {
    public static List<Address.CountryRegion> countryRegions = null;

    public static void loadAddresses(Context context) {
        // The list is set to empty first, so if opening or parsing throws, callers see an empty
        // list rather than null.
        countryRegions = new ArrayList<Address.CountryRegion>();
        try {
            InputStream inputStream = context.getAssets().open("address.xml");
            AddressXmlParser addressParser = new AddressXmlParser();
            countryRegions = addressParser.parse(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void clearAddresses() {
        if (countryRegions != null) {
            countryRegions.clear();
            countryRegions = null;
        }
    }
}
