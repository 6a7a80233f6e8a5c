/*
 * Loads the bundled address asset through AddressData and checks the country, state and city tree
 * it builds, including a nameless state and a country without states, then that clearing drops the
 * tree. The second test gives AddressXmlParser truncated XML and expects the pull parser's
 * exception to reach the caller uncaught.
 */
package com.obnovan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnovan.mouse.bean.Address;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddressDataTest {

    @Test
    public void loadsAssetThenClears() {
        // Loads synchronously and fills the shared countryRegions list; the indexes below pin the
        // asset's order.
        AddressData.loadAddresses(RuntimeEnvironment.getApplication());
        List<Address.CountryRegion> countries = AddressData.countryRegions;
        assertEquals("中国", countries.get(0).getName());
        Address.State guangdong = countries.get(0).getState().get(5);
        assertEquals("广东", guangdong.getName());
        assertEquals("深圳", guangdong.getCity().get(1).getName());
        Address.CountryRegion luxembourg = countries.get(3);
        // Nameless state keeps its cities; a city-state has no states
        assertNull(luxembourg.getState().get(0).getName());
        assertEquals("埃施", luxembourg.getState().get(0).getCity().get(1).getName());
        assertEquals("新加坡", countries.get(4).getName());
        assertTrue(countries.get(4).getState().isEmpty());

        // Clearing sets the shared list to null rather than emptying it, which is why
        // UserInfoActivityTest waits for it to become non-null.
        AddressData.clearAddresses();
        assertNull(AddressData.countryRegions);
    }

    @Test(expected = XmlPullParserException.class)
    public void parserPassesOnBadXml() throws Exception {
        // The input ends inside a start tag, so parsing cannot finish.
        new AddressXmlParser().parse(new ByteArrayInputStream("<Location><State".getBytes("UTF-8")));
    }
}
