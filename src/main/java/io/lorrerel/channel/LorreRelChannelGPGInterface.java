package io.lorrerel.channel;

import android.app.Activity;

import org.json.JSONObject;

/**
 * A login channel that also holds the games services: achievements and leaderboards.
 */
public interface LorreRelChannelGPGInterface extends LorreRelChannelInterface {

    /**
     * Answers a JSON object mapping each unlocked achievement id to true.
     */
    void doLoadAchievements(Activity activity, LorreRelChannelListener<JSONObject> listener);

    void doAchievement(Activity activity);

    void doAchievementUnlock(Activity activity, String achievementID);

    void doAchievementIncrement(Activity activity, String achievementID, int numSteps);

    void doLeaderboard(Activity activity);

    void doLeaderboardSubmitScore(Activity activity, String leaderboardID, int score);
}
