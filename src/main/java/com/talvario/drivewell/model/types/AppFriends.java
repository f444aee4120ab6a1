package com.talvario.drivewell.model.types;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents a collection of friends,
 * a response to a request to the app server
 */
public class AppFriends extends AppServerResponse {

	/**
	 * Holds a set of emails for efficiently checking to see if a given
	 * {@link SimpleContact} is a friend or not
	 */
	Set<String> emails;
	public List<AppFriend> friends;
	
	/**
	 * Collects the friends' emails into a set
	 * for efficient lookup
	 */
	void prepare() {
		// Rebuilt from scratch on every call, so calling prepare again after friends changes
		// refreshes the lookup set.
		emails = new HashSet<String>();
		if (friends != null) {
			for (AppFriend f : friends) {
				// Friends with no email are left out, so they can never match a contact.
				if (f.email != null) {
					emails.add(f.email);
				}
			}
		}
	}

	/**
	 * Given a {@link SimpleContact} check to see if they are
	 * a friend. A contact will have multiple emails, so check them
	 * all
	 *
	 * @param sc The contact to check
	 * @return true if the contact is a friend, false otherwise
     */
	public boolean contains(SimpleContact sc) {
		// A contact with no emails is never a friend, and this returns before the set is built.
		if (sc.emails == null || sc.emails.size() == 0) {
			return false;
		}
		// The email set is built lazily on the first lookup and is not rebuilt after friends
		// changes.
		if (emails == null) {
			prepare();
		}
		for (String contactEmail : sc.emails) {
			// Matching uses exact string equality, so emails that differ only in case do not
			// match.
			if (this.emails.contains(contactEmail)) {
				return true;
			}
		}
		return false;
	}

	public AppFriends(List<AppFriend> friends) {
		this.friends = friends;
	}

	@Override
	public String toString() {
		return "AppFriends{" +
				"friends=" + friends +
				"} " + super.toString();
	}

	public int size() {
		// Throws NullPointerException when friends is null, although contains allows a null list.
		return friends.size();
	}
}
