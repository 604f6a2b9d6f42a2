package com.norvoria.MyFishing.infor;

/**
 * One catalog entry: the sponsor's text and the address its tap opens, kept as given.
 */
public class SponsorInfor {

	private String url;
	private String text;

	public void setURL(String URL) {
		this.url = URL;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getURL() {
		return url;
	}

	public String getText() {
		return text;
	}

	/**
	 * Strings cannot change, so copying the references gives a copy that is independent of this
	 * one.
	 */
	public SponsorInfor deepCopy() {
		SponsorInfor copy = new SponsorInfor();
		copy.setURL(url);
		copy.setText(text);
		return copy;
	}

}
