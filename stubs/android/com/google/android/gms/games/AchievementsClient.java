/*
 * Stand-in for Play Games' AchievementsClient (com.google.android.gms.games), which is not served
 * here. There is no games service here, so achievements are kept in memory per account id: unlock
 * marks one unlocked; increment adds steps (the total of steps is defined on the games service, so
 * an increment never unlocks here); load answers the account's achievements that were unlocked or
 * incremented; getAchievementsIntent gives the intent of the games screen (action
 * ACTION_VIEW_ACHIEVEMENTS).
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AchievementsClient {
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    /** Per account id: achievement id to its steps, or -1 once unlocked. */
    private static final Map<String, Map<String, Integer>> BY_ACCOUNT = new HashMap<>();

    private final Map<String, Integer> achievements;

    AchievementsClient(String accountId) {
        synchronized (BY_ACCOUNT) {
            Map<String, Integer> map = BY_ACCOUNT.get(accountId);
            if (map == null) {
                map = new LinkedHashMap<>();
                BY_ACCOUNT.put(accountId, map);
            }
            achievements = map;
        }
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> list = new ArrayList<>();
        synchronized (BY_ACCOUNT) {
            for (Map.Entry<String, Integer> e : achievements.entrySet()) {
                list.add(new Achievement(e.getKey(),
                        e.getValue() < 0 ? Achievement.STATE_UNLOCKED : Achievement.STATE_REVEALED));
            }
        }
        return new Task<>(new AnnotatedData<>(new AchievementBuffer(list)));
    }

    public Task<Intent> getAchievementsIntent() {
        return new Task<>(new Intent(ACTION_VIEW_ACHIEVEMENTS));
    }

    public void unlock(String id) {
        synchronized (BY_ACCOUNT) {
            achievements.put(id, -1);
        }
    }

    public void increment(String id, int numSteps) {
        synchronized (BY_ACCOUNT) {
            Integer steps = achievements.get(id);
            if (steps == null) {
                achievements.put(id, numSteps);
            } else if (steps >= 0) {
                achievements.put(id, steps + numSteps);
            }
        }
    }
}
