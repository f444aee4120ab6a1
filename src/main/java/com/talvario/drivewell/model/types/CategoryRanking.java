package com.talvario.drivewell.model.types;

/**
 * To hold some individual result detail entry, like Acceleration, Speed, etc.
 */
public class CategoryRanking {
	public String label;
    /**
     * Sort or rank by this number, because valueText is formatted only for display.
     */
    public float value; // To facilitate ranking
    public String valueText; // For displaying purposes only

	public CategoryRanking(String label, float value, String valueText) {
		this.label = label;
		this.value = value;
        this.valueText = valueText;
	}

	/**
	 * Makes a field-by-field copy. The strings are shared, which is harmless because strings
	 * cannot change.
	 */
	public CategoryRanking(CategoryRanking copy) {
		label = copy.label;
		value = copy.value;
		valueText = copy.valueText;
	}

	@Override
	public String toString() {
		return "CategoryRanking{" +
				"label='" + label + '\'' +
				", value=" + value +
				", valueText='" + valueText + '\'' +
				'}';
	}
}
