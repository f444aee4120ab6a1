/*
 * Mutable settings object built with chained setters, each returning this so calls can be strung
 * together. The constructor enables adding friends, clears the listener, and selects locale-based
 * units and the FRIENDS leaderboard. The push sender id, service class and initial-location flag
 * keep Java defaults (null, null, false). Only setPushSenderId checks its input.
 */
package com.talvario.drivewell.model.types;

public class ModelConfiguration {
    private boolean enableAddFriends;
    private String pushSenderId;
    private Class serviceClass;

    private boolean sendUsersInitialLocation;

    private TelematicsServiceListener listener;

    /** Default distance unit preference. */
    private MilesKmPreference mMilesKmDefault;

    /** Which leaderboard view to display. */
    private LeaderboardType mLeaderboardType;

    public ModelConfiguration() {
        enableAddFriends = true;
        listener = null;
        mMilesKmDefault = MilesKmPreference.LOCALE;
        mLeaderboardType = LeaderboardType.FRIENDS;
    }

    /**
     * Null throws TelematicsServiceException and keeps the previous value, so a setter chain stops
     * at this call.
     */
    public ModelConfiguration setPushSenderId(String pushSenderId) throws TelematicsServiceException{
        if (pushSenderId == null)
            throw new TelematicsServiceException("Push Sender Id cannot be null");
        this.pushSenderId = pushSenderId;
        return this;
    }

    public String getPushSenderId() {
        return pushSenderId;
    }

    public Class getServiceClass() {
        return serviceClass;
    }

    /**
     * No check is made, so null is stored as given.
     */
    public ModelConfiguration setServiceClass(Class serviceClass) {
        this.serviceClass = serviceClass;
        return this;
    }

    public ModelConfiguration setSendUsersInitialLocation(boolean sendUsersInitialLocation) {
        this.sendUsersInitialLocation = sendUsersInitialLocation;
        return this;
    }

    public boolean isSendUsersInitialLocation() {
        return sendUsersInitialLocation;
    }

    public ModelConfiguration setEnableAddFriends(boolean enableAddFriends) {
        this.enableAddFriends = enableAddFriends;
        return this;
    }

    public boolean isAddFriendsEnabled() {
        return enableAddFriends;
    }

    /**
     * Passing null clears the listener, which matches the constructor default.
     */
    public ModelConfiguration setListener(TelematicsServiceListener listener) {
        this.listener = listener;
        return this;
    }

    public TelematicsServiceListener getListener() {
        return listener;
    }

    /**
     * Null is stored as given; the LOCALE default is not restored.
     */
    public ModelConfiguration setMilesKmDefault(MilesKmPreference milesKmPreference) {
        this.mMilesKmDefault = milesKmPreference;
        return this;
    }

    public MilesKmPreference getMilesKmDefault() {
        return mMilesKmDefault;
    }

    /**
     * Null is stored as given; the FRIENDS default is not restored.
     */
    public ModelConfiguration setLeaderboardType(LeaderboardType leaderboardType) {
        this.mLeaderboardType = leaderboardType;
        return this;
    }

    public LeaderboardType getLeaderboardType() {
        return mLeaderboardType;
    }
}
