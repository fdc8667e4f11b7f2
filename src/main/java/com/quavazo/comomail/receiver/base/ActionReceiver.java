/*
 * Builds and sends the app's update broadcasts and reads back their type. Each helper in
 * Broadcasts creates an Intent with one fixed action and adds its own extras. makeBroadcast then
 * adds the BroadcastType under "broadcast_type" and calls sendBroadcast. getBroadcastType reads
 * that key back. An instance only holds the context and intent it was given.
 */
package com.quavazo.comomail.receiver.base;

import android.content.Context;
import android.content.Intent;

public class ActionReceiver {


    private static final String RECEIVER_BASE_ACTION = "com.quavazo.comomail.action.UPDATE";


    /**
     * Every intent built here carries this one action, so receivers can only tell updates apart by
     * the type extra.
     */
    private static final String getActionString() {
        String action =  RECEIVER_BASE_ACTION;
        return action;
    }

    private final Context context;
    private final Intent intent;

    public static BroadcastType getBroadcastType(Intent intent) {

        // The enum travels as a Serializable extra. An intent without it yields null, which is
        // mapped to NONE, so callers never get null; a null intent throws NullPointerException.
        BroadcastType broadcastType = (BroadcastType)intent.getSerializableExtra(Broadcasts.BROADCAST_TYPE);
        if (broadcastType == null) {
            broadcastType = BroadcastType.NONE;
        }
        return broadcastType;
    }



    public static class Broadcasts {

        protected static final String BROADCAST_TYPE                    = "broadcast_type";
        protected static final String BROADCAST_TYPE_UPDATE_ACCOUNTS    = "accounts";
        protected static final String BROADCAST_TYPE_UPDATE_FOLDER_ID   = "folder";
        protected static final String BROADCAST_TYPE_UPDATE_CONVERSATION= "conversation";

        protected static final String FOLDER_ID                         = "folder_id";

        protected static final String CONVERSATION_SENDER        = "sender";
        protected static final String CONVERSATION_RECEIVER      = "receiver";
        protected static final String CONVERSATION_ITEM_ID       = "item_id";

        private static Intent getNewIntent() {
            Intent intent = new Intent(getActionString());
            return  intent;
        }

        /**
         * The type is put last, so it replaces any extra with the same key that the caller added
         * before sending.
         */
        private static void makeBroadcast(Context context, Intent intent, BroadcastType broadcastType) {

            intent.putExtra(BROADCAST_TYPE, broadcastType);
            context.sendBroadcast(intent);
        }


        public static void forAccounts(Context context) {

            Intent intent = getNewIntent();
            makeBroadcast(context, intent, BroadcastType.ACCOUNTS);
        }

        public static void forFolders(Context context, int idOfFolder) {

            Intent intent = getNewIntent();
            // Folder broadcasts carry the folder id as an int under "folder_id".
            intent.putExtra(FOLDER_ID, idOfFolder);

            makeBroadcast(context, intent, BroadcastType.FOLDER);
        }

        public static void forConversation(
                Context context,
                String sender,
                String receiver,
                String itemId) {

            Intent intent = getNewIntent();

            // The three conversation values go in as Strings and may be null; only their keys are
            // fixed.
            intent.putExtra(CONVERSATION_SENDER, sender);
            intent.putExtra(CONVERSATION_RECEIVER, receiver);
            intent.putExtra(CONVERSATION_ITEM_ID, itemId);

            makeBroadcast(context, intent, BroadcastType.CONVERSATION);
        }

    }

    public ActionReceiver(Context context, Intent intent) {

        this.context = context;
        this.intent = intent;
    }

    public void doAction(Intent intent) {
    }



    private enum BroadcastType {
        NONE,
        ACCOUNTS,
        FOLDER,
        CONVERSATION
    }


}
