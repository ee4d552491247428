/*
 * Stand-in for Play Games' AchievementBuffer (com.google.android.gms.games.achievement), which is
 * not served here: the loaded achievements, to be released after use.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.List;

public class AchievementBuffer {
    private List<Achievement> achievements;

    public AchievementBuffer(List<Achievement> achievements) {
        this.achievements = new ArrayList<>(achievements);
    }

    public int getCount() {
        return achievements.size();
    }

    public Achievement get(int position) {
        return achievements.get(position);
    }

    public void release() {
        achievements = new ArrayList<>();
    }
}
