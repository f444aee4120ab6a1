/*
 * Wraps a list of category rankings. size and get delegate straight to that list, so get throws
 * IndexOutOfBoundsException for any position outside 0 to size minus one.
 */
package com.talvario.drivewell.model.types;

import java.util.List;

/**
 * A list of {@link CategoryRanking} entries
 *
 */
public class CategoryRankings {

	public final List<CategoryRanking> rankings;

	public CategoryRankings(List<CategoryRanking> rankings) {
		this.rankings = rankings;
	}

	@Override
	public String toString() {
		return "CategoryRankings{" +
				"rankings=" + rankings +
				'}';
	}

	public int size() {
		return rankings.size();
	}

	public CategoryRanking get(int position) {
		return rankings.get(position);
	}
}
