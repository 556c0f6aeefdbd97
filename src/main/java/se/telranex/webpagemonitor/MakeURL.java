package se.telranex.webpagemonitor;

import java.net.URL;

/**
 * Turns typed or shared text into a page address, with "http://" in front when it names no
 * scheme. Text that makes no URL with a host, such as an empty field or words with spaces, is
 * invalid.
 */
public class MakeURL {
	private URL url;
	private boolean urlInvalid = false;

	public MakeURL(String text) {
		String address = text.trim();
		if (!address.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
			address = "http://" + address;
		}
		try {
			url = new URL(address);
			url.toURI();
			urlInvalid = url.getHost().isEmpty();
		} catch (Exception e) {
			urlInvalid = true;
		}
	}

	public URL getUrl() {
		return url;
	}

	public boolean isUrlInvalid() {
		return urlInvalid;
	}

	/** The host without a leading "www.". */
	public String getDomainName() {
		String host = url.getHost();
		return host.startsWith("www.") ? host.substring(4) : host;
	}
}
