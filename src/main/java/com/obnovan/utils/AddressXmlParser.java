/*
 * Streams the address XML into a list of country regions, each holding its states and each state
 * its cities, in document order. A single pass keeps the current country region and state as
 * cursors. Start tags build a node and hang it on the open parent. End tags close the matching
 * cursor, so later children have no parent to join.
 */
package com.obnovan.utils;

import android.util.Xml;

import com.obnovan.mouse.bean.Address;
import com.obnovan.mouse.bean.AddressParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Pull parser for assets/address.xml:
 * {@code <Location><CountryRegion Name Code><State Name? Code?><City Name Code/>}. A missing Name
 * stays null. The stream is closed when done.
 */
public class AddressXmlParser implements AddressParser {

    @Override
    public List<Address.CountryRegion> parse(InputStream is) throws IOException, XmlPullParserException {
        List<Address.CountryRegion> countryRegions = new ArrayList<Address.CountryRegion>();
        // Serves only as the outer instance that the inner CountryRegion, State and City classes
        // need when they are constructed.
        Address address = new Address();
        Address.CountryRegion countryRegion = null;
        Address.State state = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Null for text and other non-tag events, so the string comparisons below simply
                // fail for them.
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getAttributeValue(null, "Name");
                    String code = parser.getAttributeValue(null, "Code");
                    if ("CountryRegion".equals(tag)) {
                        countryRegion = address.new CountryRegion(name, code);
                        countryRegions.add(countryRegion);
                    } else if ("State".equals(tag) && countryRegion != null) {
                        state = address.new State(name, code);
                        countryRegion.getState().add(state);
                    } else if ("City".equals(tag) && state != null) {
                        state.getCity().add(address.new City(name, code));
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // A City outside a State (or a State outside a country) is dropped.
                    if ("CountryRegion".equals(tag)) {
                        countryRegion = null;
                    } else if ("State".equals(tag)) {
                        state = null;
                    }
                }
            }
        } finally {
            // Runs even when parsing throws, so the caller's stream is always closed here and must
            // not be reused.
            is.close();
        }
        return countryRegions;
    }
}
