/*
 * Stand-in for Play Games' LeaderboardsClient (com.google.android.gms.games), which is not served
 * here. There is no games service here, so each account's best score per leaderboard is kept in
 * memory; getAllLeaderboardsIntent gives the intent of the games screen (action
 * ACTION_VIEW_LEADERBOARDS).
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {
    public static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";

    /** Per account id: leaderboard id to the best score. */
    private static final Map<String, Map<String, Long>> BY_ACCOUNT = new HashMap<>();

    private final Map<String, Long> scores;

    LeaderboardsClient(String accountId) {
        synchronized (BY_ACCOUNT) {
            Map<String, Long> map = BY_ACCOUNT.get(accountId);
            if (map == null) {
                map = new HashMap<>();
                BY_ACCOUNT.put(accountId, map);
            }
            scores = map;
        }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return new Task<>(new Intent(ACTION_VIEW_LEADERBOARDS));
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (BY_ACCOUNT) {
            Long best = scores.get(leaderboardId);
            if (best == null || score > best) {
                scores.put(leaderboardId, score);
            }
        }
    }
}
