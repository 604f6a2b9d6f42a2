/*
 * Groups one dated entry with its title, its sponsors and its content items. Title starts as an
 * empty string; the date and both lists stay null until set.
 */
package com.norvoria.MyFishing.infor;

import java.util.ArrayList;

public class DateInfor {

	private String title = "";
	private String date;
	/**
	 * Stored as given, so later changes to the caller's list show through here.
	 */
	private ArrayList<SponsorInfor> sponsorList;
	private ArrayList<ContentInfor> contentList;

	public void setDate(String date) {
		this.date = date;
	}

	public void setSponsorList(ArrayList<SponsorInfor> sponsorList) {
		this.sponsorList = sponsorList;
	}

	public void setContentList(ArrayList<ContentInfor> contentList) {
		this.contentList = contentList;
	}

	public String getDate() {
		return date;
	}

	public ArrayList<SponsorInfor> getSponsorList() {
		return sponsorList;
	}

	public ArrayList<ContentInfor> getContentList() {
		return contentList;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
}
