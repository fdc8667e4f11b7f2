/*
 * Reports app usage to Google Analytics through a Play services Tracker. It covers accounts,
 * settings, templates, replies, message checks and screen views. The nested static classes group
 * the helpers by event category. Each helper builds a category/action/label event through
 * sendRawEvent and catches any exception, sending a non-fatal exception hit that names the method
 * instead of letting it propagate. Context overloads read the current value from preferences or
 * templates and hand it to the int or enum overload. everyStartAnalytics sends a snapshot batch
 * and uses a date string saved in preferences to skip it when one was already sent today.
 */
package com.quavazo.comomail.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.preference.SettingsPreferenceUtils;
import com.quavazo.comomail.task.api.base.BaseAccTask;
import com.quavazo.comomail.utils.FolderUtils;
import com.quavazo.comomail.utils.TemplateUtils;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AnalyticsTools {
    /**
     * Prefix for every exception hit's description, so a failed call can be found by its
     * class-qualified method text.
     */
    private static final String TAG = AnalyticsTools.class.getSimpleName();

    /**
     * Returns today's date in the default time zone as year-month-day with zero-padded month and
     * day. A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
     */
    private static String generateCurrentDateParam(){
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
        return formater.format(new Date());
    }

    /**
     * Sends the daily snapshot: the account count, one folder count per account, the four current
     * settings and the template count. Repeated calls on the same date send nothing after the
     * first.
     */
    public static void everyStartAnalytics(Tracker tracker, Context context){
        try{
            String lastAnalyticsDateSend = SettingsPreferenceUtils.getLastAnalyticsDateSend(context);
            String currentDate = generateCurrentDateParam();
            // A never-saved date, or one from an earlier day, differs from today's string, so the
            // batch runs. Equal strings mean it was already sent today.
            if (!currentDate.equals(lastAnalyticsDateSend)){
                // The date is saved before any hit is sent, so a failure later in the batch still
                // marks today as done and the batch does not retry until the date changes.
                SettingsPreferenceUtils.saveLastAnalyticsDateSend(context, currentDate);
                List<AccountDomain> accountDomains = BaseAccTask.getAllAccount_sync(context);
                // A null list is reported as zero accounts rather than skipping the count hit.
                int count = accountDomains == null ? 0 : accountDomains.size();
                Account.accountCounts(tracker, count);
                if (accountDomains != null && !accountDomains.isEmpty()){
                    for (AccountDomain accountDomain : accountDomains){
                        // Null entries are skipped and get no folder hit, though they were already
                        // included in the count sent above.
                        if (accountDomain == null)
                            continue;
                        // Sends one folders hit per account, so three accounts give three separate
                        // hits. None of them carries the account id.
                        int folderCount = FolderUtils.getCountFolders(context, accountDomain.getId());
                        Account.folderCounts(tracker, folderCount);
                    }
                }
                // Each of these calls catches its own exceptions, so a failed preference read in
                // one does not stop the later hits. With a null tracker, every call sends nothing,
                // yet the date above is still saved.
                Settings.sendRefreshTime(tracker, context);
                Settings.sendCheckPeriod(tracker, context);
                Settings.sendEBayFormat(tracker, context);
                Settings.sendUserFormat(tracker, context);
                Templates.setTemplatesCount(tracker, context);
            }
        }catch (Exception e){
            // Reached by failures outside the nested helpers, such as reading or saving the stored
            // date or loading accounts. The null check is needed because the tracker itself is
            // what would report the error.
            if (tracker != null)
                tracker.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(TAG + ".everyStartAnalytics")
                        .setFatal(false).build());
        }
    }

    /**
     * Has no try/catch and no null check: a null tracker throws NullPointerException to the
     * caller, which is why every helper wraps its call. The value always goes into the event
     * label, not the numeric event value.
     */
    public static void sendRawEvent(Tracker tracker, String category, String action, String value){
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(value).build());
    }

    /**
     * Turns the int into its decimal text for the label, so 15 becomes "15".
     */
    public static void sendRawEvent(Tracker tracker, String category, String action, int longValue){
        sendRawEvent(tracker, category, action, Integer.toString(longValue));
    }

    /**
     * toString yields the constant name, so labels built from it read like "init from MENU" or
     * "from FRAGMENT".
     */
    public enum MenuFramentParam{
        MENU,
        FRAGMENT
    }

    /**
     * Every event here uses the "Accounts" category. Most actions are fixed, and the label says
     * what happened.
     */
    public static class Account{
        private static final String CATEGORY = "Accounts";

        /**
         * A null parameter throws inside the try while building the label, so an exception hit is
         * sent instead of the event.
         */
        public static void addAccount_Init(Tracker tracker, MenuFramentParam menuFramentParam){
            try{
                sendRawEvent(tracker, CATEGORY, "add", "init from " + menuFramentParam.toString());
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Accounts.addAccount_Init(Tracker tracker, MenuFramentParam param)")
                            .setFatal(false).build());
            }
        }

        public static void addAccount_Success(Tracker tracker){
            try{
                sendRawEvent(tracker, CATEGORY, "add", "success");
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Accounts.addAccount_Success(Tracker tracker)")
                            .setFatal(false).build());
            }
        }

        public static void addAccount_Error(Tracker tracker){
            try{
                sendRawEvent(tracker, CATEGORY, "add", "error");
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Accounts.addAccount_Error(Tracker tracker)")
                            .setFatal(false).build());
            }
        }

        /**
         * The label is the bare decimal count, so 3 accounts give action "counts" with label "3".
         */
        public static void accountCounts(Tracker tracker, int count){
            try{
                sendRawEvent(tracker, CATEGORY, "counts", Integer.toString(count));
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Accounts.accountCounts(Tracker tracker, int count)")
                            .setFatal(false).build());
            }
        }

        /**
         * Called once per account by everyStartAnalytics, so the hits give a spread of folder
         * counts, not a total.
         */
        public static void folderCounts(Tracker tracker, int count){
            try{
                sendRawEvent(tracker, CATEGORY, "folders", Integer.toString(count));
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Accounts.folderCounts(Tracker tracker, int count)")
                            .setFatal(false).build());
            }
        }

        /**
         * Fixed label "click". refreshToken and getInfoAboutAccount below differ only in their
         * action.
         */
        public static void dellAccount(Tracker tracker){
            try{
                sendRawEvent(tracker, CATEGORY, "delete", "click");
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Accounts.dellAccount(Tracker tracker)")
                            .setFatal(false).build());
            }
        }

        public static void refreshToken(Tracker tracker){
            try{
                sendRawEvent(tracker, CATEGORY, "refresh", "click");
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Accounts.refreshToken(Tracker tracker)")
                            .setFatal(false).build());
            }
        }

        public static void getInfoAboutAccount(Tracker tracker){
            try{
                sendRawEvent(tracker, CATEGORY, "get info", "click");
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Accounts.getInfoAboutAccount(Tracker tracker)")
                            .setFatal(false).build());
            }
        }

        /**
         * Label is "from " plus the constant name, such as "from MENU". A null parameter goes to
         * the catch.
         */
        public static void activateAccount(Tracker tracker, MenuFramentParam menuFramentParam){
            try{
                sendRawEvent(tracker, CATEGORY, "activate", "from " + menuFramentParam.toString());
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Accounts.activateAccount(Tracker tracker, MenuFramentParam param)")
                            .setFatal(false).build());
            }
        }
    }

    /**
     * Its constant names appear verbatim in format labels, such as "current HTML".
     */
    public enum TxtHtmlParam{
        TXT,
        HTML
    }

    /**
     * Every event here uses the "Settings" category. Current-value snapshots and user changes are
     * kept apart by action or label text.
     */
    public static class Settings{
        private static final String CATEGORY = "Settings";

        /**
         * Sends the refresh time as a plain decimal label under action "refresh time".
         */
        public static void sendRefreshTime(Tracker tracker, int time){
            try{
                sendRawEvent(tracker, CATEGORY, "refresh time", time);
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Settings.sendRefreshTime(Tracker tracker, int minutes)")
                            .setFatal(false).build());
            }
        }

        /**
         * Reads the stored refresh time and delegates. Only a failure in the read itself lands in
         * this catch, since the int overload catches its own.
         */
        public static void sendRefreshTime(Tracker tracker, Context context){
            try{
                sendRefreshTime(tracker, SettingsPreferenceUtils.getTime(context));
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Settings.sendRefreshTime(Tracker tracker, Context context)")
                            .setFatal(false).build());
            }
        }

        /**
         * The ".change" suffix on the action keeps user changes apart from the daily snapshot sent
         * under "refresh time".
         */
        public static void changeRefreshTime(Tracker tracker, int time){
            try{
                sendRawEvent(tracker, CATEGORY, "refresh time.change", time);
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Settings.changeRefreshTime(Tracker tracker, int minutes)")
                            .setFatal(false).build());
            }
        }

        /**
         * Sends the check period as a plain decimal label. Unlike AnalyticsChecker, this does not
         * clamp non-positive values.
         */
        public static void sendCheckPeriod(Tracker tracker, int period){
            try{
                sendRawEvent(tracker, CATEGORY, "refresh days", period);
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Settings.sendCheckPeriod(Tracker tracker, int days)")
                            .setFatal(false).build());
            }
        }

        /**
         * Reads the stored period and delegates to the int overload.
         */
        public static void sendCheckPeriod(Tracker tracker, Context context){
            try{
                sendCheckPeriod(tracker, SettingsPreferenceUtils.getPeriod(context));
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Settings.sendCheckPeriod(Tracker tracker, Context context)")
                            .setFatal(false).build());
            }
        }

        /**
         * Uses action "refresh days.change" to separate changes from the "refresh days" snapshot.
         */
        public static void changeCheckPeriod(Tracker tracker, int period){
            try{
                sendRawEvent(tracker, CATEGORY, "refresh days.change", period);
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Settings.changeCheckPeriod(Tracker tracker, int days)")
                            .setFatal(false).build());
            }
        }

        /**
         * The snapshot and the change event share action "eBay format" and differ by the label
         * prefix "current " versus "change to ".
         */
        public static void sendEBayFormat(Tracker tracker, TxtHtmlParam txtHtmlParam){
            try{
                sendRawEvent(tracker, CATEGORY, "eBay format", "current " + txtHtmlParam.toString());
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Settings.sendEBayFormat(Tracker tracker, TxtHtmlParam param)")
                            .setFatal(false).build());
            }
        }

        public static void sendEBayFormat(Tracker tracker, Context context){
            try{
                // A true preference maps to HTML and false to TXT.
                sendEBayFormat(tracker, SettingsPreferenceUtils.isHtmlForEbay(context) ? TxtHtmlParam.HTML : TxtHtmlParam.TXT);
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Settings.sendEBayFormat(Tracker tracker, Context context)")
                            .setFatal(false).build());
            }
        }

        /**
         * Label is "change to " plus the constant name, such as "change to TXT".
         */
        public static void changeEBayFormat(Tracker tracker, TxtHtmlParam txtHtmlParam){
            try{
                sendRawEvent(tracker, CATEGORY, "eBay format", "change to " + txtHtmlParam.toString());
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Settings.changeEBayFormat(Tracker tracker, TxtHtmlParam param)")
                            .setFatal(false).build());
            }
        }

        /**
         * Same scheme as the eBay format, under action "user format".
         */
        public static void sendUserFormat(Tracker tracker, TxtHtmlParam txtHtmlParam){
            try{
                sendRawEvent(tracker, CATEGORY, "user format", "current " + txtHtmlParam.toString());
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Settings.sendUserFormat(Tracker tracker, TxtHtmlParam param)")
                            .setFatal(false).build());
            }
        }

        public static void sendUserFormat(Tracker tracker, Context context){
            try{
                // A true preference maps to HTML and false to TXT.
                sendUserFormat(tracker, SettingsPreferenceUtils.isHtmlForUser(context) ? TxtHtmlParam.HTML : TxtHtmlParam.TXT);
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Settings.sendUserFormat(Tracker tracker, Context context)")
                            .setFatal(false).build());
            }
        }

        /**
         * Label is "change to " plus the constant name under action "user format".
         */
        public static void changeUserFormat(Tracker tracker, TxtHtmlParam txtHtmlParam){
            try{
                sendRawEvent(tracker, CATEGORY, "user format", "change to " + txtHtmlParam.toString());
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Settings.changeUserFormat(Tracker tracker, TxtHtmlParam param)")
                            .setFatal(false).build());
            }
        }
    }

    /**
     * Every event here uses the "Templates" category. Numbers are prefixed with a word, unlike the
     * bare numbers in Accounts.
     */
    public static class Templates{
        private static final String CATEGORY = "Templates";

        /**
         * Label carries the count with a prefix, so 5 templates give "count 5".
         */
        public static void setTemplatesCount(Tracker tracker, int count){
            try{
                sendRawEvent(tracker, CATEGORY, "total", "count " + count);
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Templates.setTemplatesCount(Tracker tracker, int count)")
                            .setFatal(false).build());
            }
        }

        /**
         * Counts stored templates through TemplateUtils and delegates. A failure while counting is
         * caught here.
         */
        public static void setTemplatesCount(Tracker tracker, Context context){
            try{
                setTemplatesCount(tracker, TemplateUtils.getCountTemplates(context));
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Templates.setTemplatesCount(Tracker tracker, Context context)")
                            .setFatal(false).build());
            }
        }

        /**
         * Sends the length of the new template text, so 120 characters give label "length 120".
         */
        public static void createNewTemplates(Tracker tracker, int textLength){
            try{
                sendRawEvent(tracker, CATEGORY, "create", "length " + textLength);
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Templates.createNewTemplates(Tracker tracker, int length)")
                            .setFatal(false).build());
            }
        }

        /**
         * Same form as creation but under action "update", with the length after the edit.
         */
        public static void editTemplates(Tracker tracker, int newTextLength){
            try{
                sendRawEvent(tracker, CATEGORY, "update", "length " + newTextLength);
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Templates.editTemplates(Tracker tracker, int newLength)")
                            .setFatal(false).build());
            }
        }
    }

    /**
     * Every event here uses the "Messages" category. Replies are reported as two hits, one for the
     * text and one for the photos.
     */
    public static class Messages{
        private static final String CATEGORY = "Messages";

        /**
         * Sends the response-type hit first, then the photo hit. A null photo parameter therefore
         * fails only after the first hit is out, and the catch sends an exception hit. A null
         * response type fails before either hit.
         */
        protected static void response(Tracker tracker, ResponseTypeParam responseTypeParam,
                                    int textLength, PhotoPastingParam photoPastingParam,
                                    int photoCount){
            try{
                sendRawEvent(tracker, CATEGORY, "sent response from " + responseTypeParam.toString(),
                        "length " + textLength);
                // NONE sends action "without photo" with an empty label and ignores photoCount.
                // Any other value sends an action such as "photo from GALLERY" with a label such
                // as "count 2".
                if (PhotoPastingParam.NONE == photoPastingParam)
                    sendRawEvent(tracker, CATEGORY, "without photo", "");
                else
                    sendRawEvent(tracker, CATEGORY, "photo from " + photoPastingParam.toString(),
                            "count " + photoCount);
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Messages.response(Tracker tracker, ResponseTypeParam respType," +
                                    " int length, PhotoPastingParam photoPastin," +
                                    " int photoCounts)")
                            .setFatal(false).build());
            }
        }

        /**
         * Turns the raw reply into numbers and delegates. Null or empty text counts as length 0,
         * and a null map counts as 0 photos. Example: text "Thanks" with a two-entry map from
         * GALLERY as MANUAL gives "sent response from MANUAL"/"length 6", then "photo from
         * GALLERY"/"count 2".
         */
        public static void response(Tracker tracker, ResponseTypeParam responseTypeParam,
                                    String text, PhotoPastingParam photoPastingParam,
                                    HashMap<String, String> hashMapFileAndTitle){
            try{
                response(tracker, responseTypeParam, TextUtils.isEmpty(text) ? 0 : text.length(),
                        photoPastingParam, hashMapFileAndTitle == null ? 0 : hashMapFileAndTitle.size());
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Messages.response(Tracker tracker, ResponseTypeParam respType," +
                                    " String body, PhotoPastingParam photoPastin," +
                                    " HashMap<String, String> hashMapFileAndTitle)")
                            .setFatal(false).build());
            }
        }

        /**
         * Fixed label "menu" under action "move". deleteMessage below uses the same label under
         * "delete".
         */
        public static void moveMessage(Tracker tracker){
            try{
                sendRawEvent(tracker, CATEGORY, "move", "menu");
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Messages.moveMessage(Tracker tracker)")
                            .setFatal(false).build());
            }
        }

        public static void deleteMessage(Tracker tracker){
            try{
                sendRawEvent(tracker, CATEGORY, "delete", "menu");
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Messages.deleteMessage(Tracker tracker)")
                            .setFatal(false).build());
            }
        }

        /**
         * Recorded under action "viewer" with label "go to url".
         */
        public static void goToUrl(Tracker tracker){
            try{
                sendRawEvent(tracker, CATEGORY, "viewer", "go to url");
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".Messages.goToUrl(Tracker tracker)")
                            .setFatal(false).build());
            }
        }
    }

    /**
     * NONE is the one value that makes response skip the photo count.
     */
    public enum PhotoPastingParam{
        NONE,
        GALLERY,
        FILE
    }

    /**
     * Constant names are appended to the "sent response from " action.
     */
    public enum ResponseTypeParam{
        MANUAL,
        TEMPLATE,
        EDITED_TEMPLATE
    }

    /**
     * Uses category "MessageChecker". The period is put into the action text, so each period value
     * gets its own action.
     */
    public static class AnalyticsChecker {
        private static final String CATEGORY = "MessageChecker";

        /**
         * A period of 3 with 7 new messages gives action "checking period 3" and label "7
         * messages".
         */
        public static void haveMessageInCheckingPeriod(Tracker tracker, int checkingPeriod,
                                                       int count){
            try{
                sendRawEvent(tracker, CATEGORY, "checking period " + checkingPeriod,
                        Integer.toString(count) + " messages");
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".MessageChecker" +
                                    ".haveMessageInCheckingPeriod(Tracker tracker, int checkingPeriodDays," +
                                    " int cntNewMessages)")
                            .setFatal(false).build());
            }
        }

        /**
         * Reads the stored period, as Settings.sendCheckPeriod does, but with a clamp before
         * delegating.
         */
        public static void haveMessageInCheckingPeriod(Tracker tracker, Context context,
                                                       int count){
            try{
                int checkingPeriod = SettingsPreferenceUtils.getPeriod(context);
                // Zero or negative periods are reported as 1, so the action never reads "checking
                // period 0". A stored 0 becomes "checking period 1".
                if (checkingPeriod <= 0)
                    checkingPeriod = 1;
                haveMessageInCheckingPeriod(tracker, checkingPeriod, count);
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".MessageChecker" +
                                    ".haveMessageInCheckingPeriod(Tracker tracker, Context context," +
                                    " int cntNewMessages)")
                            .setFatal(false).build());
            }
        }

        /**
         * Label puts the refresh time inside fixed text, so 15 gives "refreshing time 15 minutes".
         */
        public static void manualRefreshing(Tracker tracker, int time){
            try{
                sendRawEvent(tracker, CATEGORY, "manual refreshing", "refreshing time " + time + " minutes");
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".MessageChecker" +
                                    ".manualRefreshing(Tracker tracker, int refreshTimeInMinutes)")
                            .setFatal(false).build());
            }
        }

        /**
         * Reads the same stored refresh time that Settings.sendRefreshTime reports, then
         * delegates.
         */
        public static void manualRefreshing(Tracker tracker, Context context){
            try{
                manualRefreshing(tracker, SettingsPreferenceUtils.getTime(context));
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".MessageChecker" +
                                    ".manualRefreshing(Tracker tracker, Context context)")
                            .setFatal(false).build());
            }
        }
    }

    /**
     * Sends screen views rather than events. No category is used in these hits.
     */
    public static class AnalyticsScreen{
        private static final String CATEGORY = "AnalyticsScreen";

        /**
         * The screen name is set on the tracker before the screen view is built, so the hit
         * carries it. The name stays on the tracker and also goes with later hits sent through it.
         */
        public static void enter(Tracker tracker, String screenName){
            try{
                tracker.setScreenName(screenName);
                tracker.send(new HitBuilders.ScreenViewBuilder().build());
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".AnalyticsScreen.enter")
                            .setFatal(false).build());
            }
        }

        /**
         * Passes null as the screen name to enter, which then sends another screen view hit after
         * the name is set.
         */
        public static void exit(Tracker tracker){
            try{
                enter(tracker, null);
            }catch (Exception e){
                if (tracker != null)
                    tracker.send(new HitBuilders.ExceptionBuilder()
                            .setDescription(TAG + ".AnalyticsScreen.exit")
                            .setFatal(false).build());
            }
        }
    }

}
