/*
 * Contract for turning an input stream into a list of Address.CountryRegion entries;
 * implementations may throw I/O or XmlPull parsing errors.
 */
package com.obnovan.mouse.bean;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public interface AddressParser {

	public List<Address.CountryRegion> parse(InputStream is)
			throws IOException, XmlPullParserException;
}
