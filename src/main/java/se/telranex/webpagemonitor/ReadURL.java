package se.telranex.webpagemonitor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.net.URL;

/**
 * Downloads a page once. A failed download throws from the constructor.
 */
public class ReadURL {
	private final URL url;
	private final String data;
	private final Document document;

	public ReadURL(URL url) throws IOException {
		this.url = url;
		// The body is decoded in the charset the server names, else UTF-8.
		data = Jsoup.connect(url.toString()).ignoreContentType(true).execute().body();
		document = Jsoup.parse(data, url.toString());
	}

	/** The page as downloaded. */
	public String getUrlDataString() {
		return data;
	}

	/** The visible text, without tags, scripts or styles. */
	public String getUrlReadableText() {
		return document.text();
	}

	/**
	 * The site's icon: the page's link rel="icon" when it has one, else /favicon.ico on the same
	 * host; null when there is none.
	 */
	public byte[] getFavIconByte() {
		Element link = document.selectFirst("link[rel~=(?i)^(shortcut )?icon$][href]");
		try {
			String icon = link != null ? link.absUrl("href") : new URL(url, "/favicon.ico").toString();
			return Jsoup.connect(icon).ignoreContentType(true).execute().bodyAsBytes();
		} catch (IOException e) {
			return null;
		}
	}
}
