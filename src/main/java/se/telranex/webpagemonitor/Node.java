package se.telranex.webpagemonitor;

import java.io.Serializable;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

/**
 * One monitored web page, saved with the others by NodeIO. A hash of 42 marks a page that has
 * never been downloaded. A new page counts as read and not updated.
 */
public class Node implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private final URL url;
	private int hash;
	private int textMode;
	private String siteText;
	private boolean updated = false;
	private boolean readByUser = true;
	// When an update was last found, in milliseconds; 0 until the first one.
	private long updateTime = 0;

	// Changes smaller than this fraction are ignored; -1 and 0 count every change.
	public double matchRate = 0;
	public int textModeChange = 0;
	// How much changed at the last comparison; -1 before the first one.
	public double lastMatchNumber = -1;
	public String viewDataText;
	public String viewDataTextOld;
	public byte[] favIconByte;

	public Node(String name, URL url, int hash) {
		this.name = name;
		this.url = url;
		this.hash = hash;
	}

	public String getName() {
		return name;
	}

	public void putName(String name) {
		this.name = name;
	}

	public URL getUrl() {
		return url;
	}

	public int getHash() {
		return hash;
	}

	public void putHash(int hash) {
		this.hash = hash;
	}

	/** 0 downloads the HTML, 1 the readable text. */
	public int getTextMode() {
		return textMode;
	}

	public void setTextMode(int textMode) {
		this.textMode = textMode;
	}

	/** The last accepted text, that downloads are compared with. */
	public String getSiteText() {
		return siteText;
	}

	public void setSiteText(String siteText) {
		this.siteText = siteText;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdatedTrue() {
		updated = true;
	}

	public void setUpdatedFalse() {
		updated = false;
	}

	public boolean isReadByUser() {
		return readByUser;
	}

	public void isReadByUserSetTrue() {
		readByUser = true;
	}

	public void isReadByUserSetFalse() {
		readByUser = false;
	}

	public void updateTime() {
		updateTime = System.currentTimeMillis();
	}

	public String getStringHumanTime() {
		if (updateTime == 0) {
			return "never";
		}
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(updateTime));
	}

	public boolean nodeHasIcon() {
		return favIconByte != null && favIconByte.length > 0;
	}
}
