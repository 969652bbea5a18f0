/*
 * Data for one list row, holding the image URL, summary, title and book id.
 */
package com.quarerex.activity;

/**
 * 列表中一行的数据：图片地址、简介、标题和图书ID
 */
public class ImageAndText {
	private String imageUrl;
	private String summary;
	private String title;
	private String bookid;

	public ImageAndText(String imageUrl, String summary, String title, String bookid) {
		this.imageUrl = imageUrl;
		this.summary = summary;
		this.title = title;
		this.bookid = bookid;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getSummary() {
		return summary;
	}

	public String getTitle() {
		return title;
	}

	public String getBookid() {
		return bookid;
	}
}
