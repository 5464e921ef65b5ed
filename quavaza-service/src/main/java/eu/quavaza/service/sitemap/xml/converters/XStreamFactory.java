/*
 * Hands out a new default XStream on each call, so callers never share an instance.
 */
package eu.quavaza.service.sitemap.xml.converters;

import com.thoughtworks.xstream.XStream;

public class XStreamFactory {

	public XStreamFactory() {
		super();
	}

	public static XStream getXStream() {
		return new XStream();
	}
}
