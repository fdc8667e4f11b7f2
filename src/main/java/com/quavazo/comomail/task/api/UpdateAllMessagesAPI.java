/*
 * Refreshes messages for every stored account. For each account it works out a start time, then
 * for each of the account's folders it asks getNewMessages for successive pages and merges each
 * non-empty page under MainActivity.lock. Paging stops when a page is null or shorter than the
 * configured page size. After all folders, the account's lastUpdate is set to currentOfficialTime
 * and saved. A failure in one account is logged and the loop moves on to the next, and
 * onPostExecute then starts the check for notification messages.
 */
package com.quavazo.comomail.task.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.analytics.AnalyticsTools;
import com.quavazo.comomail.database.task.NotificationCheckerTask;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.domain.FolderDomain;
import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.service.AccountService;
import com.quavazo.comomail.task.api.base.BaseGetMessagesTask;
import com.quavazo.comomail.utils.FolderUtils;
import com.quavazo.comomail.utils.MessageUtils;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.List;

public class UpdateAllMessagesAPI extends BaseGetMessagesTask {

  private static final String TAG = UpdateAllMessagesAPI.class.getSimpleName();
  private Tracker mTracker;

  public UpdateAllMessagesAPI(Context context, Tracker tracker) throws ExceptionInInitializerError {
    super(context);
    mTracker = tracker;
  }

  @Override
  protected Void doInBackground(Void... params) {
    if (!backgroundInit()) {
      Log.e(TAG, "Background initialization failed!");
      return null;
    }
    List<AccountDomain> list = getAllAccount_sync();
    if (!list.isEmpty()) {
      // A fresh map is created for each run, but only when at least one account exists.
      hashMapCntNewMessInAcc = new HashMap<>();
      for (AccountDomain account : list) {
        try {
          // The configured page size is read again for each account and is the threshold that
          // decides whether another page is requested.
          int mesPerPage = com.quavazo.comomail.preference.SettingsPreferenceUtils.getMessageCount(context);
          String checkingTtime = getCheckingTime(account);
          Log.i(TAG, "CheckingTtime is " + checkingTtime);
          List<FolderDomain> folderDomains = FolderUtils.getAllFoldersForCurrentUser(context, account.getId());
          for (FolderDomain folder : folderDomains) {
            List<MessageDomain> list2;
            int page = 1;
            do {
              String folderID = folder.getFolderID();
              list2 = getNewMessages(account, checkingTtime, folderID, page);
              Log.i(TAG, "user " + account.getUserName() + ", folder " + folder.getFolderName() + ", page " + page + ", messages " + (list2 == null?"null":list2.size()));
              //Analytics
              AnalyticsTools.AnalyticsChecker.haveMessageInCheckingPeriod(mTracker, context, list2==null?0:list2.size());
              if (list2 != null && !list2.isEmpty()) {
                synchronized (MainActivity.lock) {
                  checkAndUpdateMessages(account, list2);
                }
              }
              page++;
            } while (list2 != null && list2.size() >= mesPerPage); //Если список новых сообщений пуст или меньше колличества сообщений на странице то это последняя страница
          }
          //Ставим указатель для данной учетной записи последнего времени обновления
          account.setLastUpdate(currentOfficialTime);
          synchronized (MainActivity.lock) {
            AccountService.getIstance(context).open(); //Открываем соединение
            try {
              AccountService.getIstance(context).updateAccount(account);
            } finally {
              AccountService.getIstance(context).close();
            }
          }
        }
        catch (Exception e) {
          // Because the exception skips the lastUpdate step, a failing account keeps its old start
          // time and is fetched again from there on the next run.
          Log.e(TAG, "Other error (All 2). e=" + (e==null?"null":e), e);
        }
      }
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void results) {
    try {
      //Запускаем поиск новых сообщений не отмеченных пользователем
      NotificationCheckerTask.updateNotificationMessages(context);
    } catch (Exception ex) {
      Log.e(TAG, "Error starting check Notification not replied messages thread!");
    }
  }


  /**
   * Picks the earlier of the account's last update and the time of its last unread or unreplied
   * message, comparing them as strings, which only works if both use the same sortable timestamp
   * format. If the unread time sorts after the last update, the last update is used; otherwise the
   * unread time is used.
   */
  private String getCheckingTime(AccountDomain account) {
    String result = "";
    String lastAccountUpdate = account.getLastUpdate();
    Log.i(TAG, "lastAccountUpdate="+lastAccountUpdate);
    String lastUnreadOrUnrepiedTime = MessageUtils.getLastTimeUnreadOrUnrepiedMessage(context, account.getId());
    Log.i(TAG, "lastUnreadOrUnrepiedTime="+lastUnreadOrUnrepiedTime);
    // Both values must be present; if only one is, it is ignored and the fallback time below is
    // used instead.
    if (!TextUtils.isEmpty(lastAccountUpdate) && !TextUtils.isEmpty(lastUnreadOrUnrepiedTime)) {
      //Сравниваем кто раньше -> время последнего обновления аккаунта или время неответа/непрочетности
      //Если время обновления аккаунта меньше то оно и будет
      if (lastUnreadOrUnrepiedTime.compareToIgnoreCase(lastAccountUpdate) > 0) {
        result = lastAccountUpdate; //последнее обновление
      } else {
        result = lastUnreadOrUnrepiedTime; //последние время не отвеченного/не прочтенного письма
      }
      Log.i(TAG, "result=" + result);
    }
    if (TextUtils.isEmpty(result)) {
      //Нужно использовать текущее время - месяц
      String farthestCheckoutTime = getFarthestCheckoutTime(currentOfficialTime);
      result = farthestCheckoutTime;
      Log.i(TAG, "Need use current time minus 1 month like result. it's=" + result);
    }
    return result;
  }
}
