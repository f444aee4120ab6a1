/*
 * Immutable pair of distraction streak counts, the current streak and the best streak; the values
 * are stored as given with no range check, and toString prints both.
 */
package com.talvario.drivewell.model.types;

public class MyStreaks {
    public final int distractionsCurrent;
    public final int distractionsBest;
    
    public MyStreaks(int distractionsCurrent, int distractionsBest) {
        this.distractionsCurrent = distractionsCurrent;
        this.distractionsBest = distractionsBest;
    }

    @Override
    public String toString() {
        return "MyStreaks{" +
                "distractionsCurrent=" + distractionsCurrent +
                ", distractionsBest=" + distractionsBest +
                '}';
    }
}
