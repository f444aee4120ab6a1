/*
 * Holds the recipient plus the name, description, picture, caption and link for one Facebook
 * invite text, all stored as given and printed on one line by toString.
 */
package com.talvario.drivewell.model.types;

public class FriendFacebookText {
	public String to;
	public String name;
	public String description;
	public String picture;
	public String caption;
	public String link;

	public FriendFacebookText(String to, String name, String description, String picture, String caption, String link) {
		this.to = to;
		this.name = name;
		this.description = description;
		this.picture = picture;
		this.caption = caption;
		this.link = link;
	}

	@Override
	public String toString() {
		return "FriendFacebookText [to=" + to + ", name=" + name
				+ ", description=" + description + ", picture=" + picture
				+ ", caption=" + caption + ", link=" + link + "]";
	}
	
}
