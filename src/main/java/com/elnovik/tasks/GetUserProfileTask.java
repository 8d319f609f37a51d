package com.elnovik.tasks;

import com.elnovik.model.InFeed;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserProfile;

import java.util.ArrayList;

/**
 * Holds the answer of the profile and engagements requests (see GetNotificationDataTask).
 */
public class GetUserProfileTask {

    public static class Response {
        public UserProfile userProfile;
        public ArrayList<UserEngagement> engagements;
        public ArrayList<InFeed> inFeeds;

        public Response() {
        }
    }
}
