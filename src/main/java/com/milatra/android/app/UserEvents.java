/*
 * Defines the message types posted on the default EventBus, where subscribers choose events by
 * class in their onEventMainThread methods. Push events extend NotificationEvent and carry the raw
 * push Bundle. The rest either carry a conversation id or carry nothing, so their type alone is
 * the message.
 */
package com.milatra.android.app;

import android.os.Bundle;

/**
 * The events posted on EventBus.getDefault(). Push events carry the push extras.
 */
public class UserEvents {

    // A push message; extras are the push's data ("push_type", "user_id", ...)
    public static class NotificationEvent {
        /**
         * The Bundle is shared with every subscriber as is, and values are read from it by key,
         * such as conversation_id in createRecordsRequest.
         */
        public Bundle extras;

        public NotificationEvent(Bundle extras) {
            this.extras = extras;
        }
    }

    // push type 1: extras "conversation_id"
    public static class onRecordReceived extends NotificationEvent {
        public onRecordReceived(Bundle extras) {
            super(extras);
        }
    }

    // push type 7: extras "android_message"
    public static class onGlobalNotificationReceived extends NotificationEvent {
        public onGlobalNotificationReceived(Bundle extras) {
            super(extras);
        }
    }

    // push type 2: extras "user_id"
    public static class onUserBecameOnline extends NotificationEvent {
        public onUserBecameOnline(Bundle extras) {
            super(extras);
        }
    }

    // push type 3: extras "user_id", "last_seen_date"
    public static class onUserBecameOffline extends NotificationEvent {
        public onUserBecameOffline(Bundle extras) {
            super(extras);
        }
    }

    // push type 4: extras "user_id"
    public static class onUserStartedRecording extends NotificationEvent {
        public onUserStartedRecording(Bundle extras) {
            super(extras);
        }
    }

    // push type 5: extras "user_id"
    public static class onUserStoppedRecording extends NotificationEvent {
        public onUserStoppedRecording(Bundle extras) {
            super(extras);
        }
    }

    // The local records of this conversation changed
    public static class onRecordUpdated {
        /**
         * Names the conversation whose records were stored, and ConversationsFragment reloads its
         * whole list on any of these.
         */
        public String conversationId;

        public onRecordUpdated(String conversationId) {
            this.conversationId = conversationId;
        }
    }

    /**
     * This class has no fields, so its type alone tells subscribers what happened.
     */
    public static class onSuccessfullNicknameChanged {
    }

    public static class onMyUserStartedChangeProfilePicture {
    }

    public static class onMyUserChangedProfilePicture {
    }

    public static class onStartedNewConversation {
    }

    // The local conversations changed
    public static class onUpdatedConversation {
    }

    public static class onUserUploadedRecord {
    }

    public static class onUserBlocked {
        /**
         * Names the conversation that was blocked.
         */
        public String conversationId;

        public onUserBlocked(String conversationId) {
            this.conversationId = conversationId;
        }
    }

    public static class onUserUnblocked {
    }
}
