/*
 * Holds one friend's id, name, email, score, rank, gender, photo link, hash and badges in final
 * fields, each set once by the constructor. toString prints every one of these fields, the email
 * and hash included.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * Represents an individual friend
 */

public class AppFriend {
	public final int friendId;
	public final String name;
	public final String email;
	public final float score;
	public final int rank;
	public final Gender gender;
	public final String photoUrl; // could be empty or null

    /**
     * The hash identifying this friend
     */
	public final String ehash;
    public final List<Badge> badges;

	/**
	 * No argument is checked, so nulls pass straight into the fields. The badges list is kept by
	 * reference, so later changes to the caller's list show through this friend.
	 */
	public AppFriend(int friendId, String name, String email, float score,
			int rank, Gender gender, String photoUrl, String ehash,
                     List<Badge> badges) {
		this.friendId = friendId;
		this.name = name;
		this.email = email;
		this.score = score;
		this.rank = rank;
		this.gender = gender;
		this.photoUrl = photoUrl;
		this.ehash = ehash;
        this.badges = badges;
	}

	@Override
	public String toString() {
		return "AppFriend{" +
				"friendId=" + friendId +
				", name='" + name + '\'' +
				", email='" + email + '\'' +
				", score=" + score +
				", rank=" + rank +
				", gender=" + gender +
				", photoUrl='" + photoUrl + '\'' +
				", ehash='" + ehash + '\'' +
                ", badges=" + badges +
				'}';
	}
}
