package com.quavazo.comomail.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.analytics.AnalyticsDialogFragment;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.task.api.FetchingTokenTask;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;
import com.quavazo.comomail.utils.EbayConstants;

/**
 * Диалоговое окно с авторизацией, где подгружается web-страница Ebay для прохождения авторизации.
 */
public class AuthorizationDialogFragment extends AnalyticsDialogFragment {
	private static final String TAG = AuthorizationDialogFragment.class.getSimpleName();
	private static final String SESSION_ID_STR = "session_id";
	private static final String USER_NAME_STR = "user_name";
	private static final String ID_INT = "acc_id";
	// ----------------------------------------------------------
	private String mSessionId = "";

	/**
	 * Stays -1 unless the arguments carry an account id; it is passed to FetchingTokenTask as is.
	 */
	private int mID = -1;
	private String mUserName = "";

	/**
	 * Set only when a loaded page URL reports success. onDestroyView reads it to choose between
	 * fetching a token and reporting an error.
	 */
	protected boolean isAuthSuccessful = false;

	private BaseSuccessListenerAccTask.SuccessListener successListener = null;
	public void setSuccessListener(BaseSuccessListenerAccTask.SuccessListener listener) {
		successListener = listener;
	}

	/**
	 * Создать экземпляр диалогового окна
	 * @param sessionID ID сессии
	 * @param accountId ID аккаунта в локальной базе
	 * @param userName имя пользователя (или логин пользователя)
	 *
	 * @param listener слушатель событий диалогового окна
	 * @return  новый экземпляр AuthorizationDialogFragment
	 */
	public static AuthorizationDialogFragment newInstance(String sessionID, int accountId, String userName,
			BaseSuccessListenerAccTask.SuccessListener listener) {
		// The listener is kept in a field, not in the arguments Bundle. An instance the framework
		// rebuilds from arguments therefore has a null listener.
		AuthorizationDialogFragment dialogFragment = new AuthorizationDialogFragment();
		Bundle args = new Bundle();
		args.putString(SESSION_ID_STR, sessionID);
		args.putInt(ID_INT, accountId);
		args.putString(USER_NAME_STR, userName);
		dialogFragment.setArguments(args);
		dialogFragment.setSuccessListener(listener);
		return dialogFragment;
	}

	/**
	 * The framework needs an empty public constructor to recreate the fragment; all state comes
	 * from the arguments.
	 */
	public AuthorizationDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null, so instances should come from newInstance. A missing
		// key leaves that field at its default.
		if (getArguments().containsKey(SESSION_ID_STR)) {
			mSessionId = getArguments().getString(SESSION_ID_STR);
		}
		if (getArguments().containsKey(ID_INT)) {
			mID = getArguments().getInt(ID_INT);
		}
		if (getArguments().containsKey(USER_NAME_STR)) {
			mUserName = getArguments().getString(USER_NAME_STR);
		}
		// стиль без заголовка
		int style = 1;
		int theme = android.R.style.Theme_Holo_Light;
		setStyle(style, theme);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		refreshTitle(activity);
	}

	/**
	 * getTitleForAnalytics метод для получения названия фрагмента для аналитики
	 *
	 * @return String - название фрагмента.
	 */
	@Override
	protected String getTitleForAnalytics() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Изменить название диалогового окна окна
	 */
	public void refreshTitle() {
		refreshTitle(getActivity());
	}

	/**
	 * Изменить название диалогового окна окна
	 */
	public void refreshTitle(Activity activity) {
		if (activity == null) {
			activity = getActivity();
		}
		if (activity != null) {
			try {
				MainActivity mainActivity = (MainActivity) activity;
				mainActivity.onChangeTitle(getString(R.string.accAddTitle));
			} catch (Exception e) {
				Log.e(TAG, "Error setting title", e);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View vRoot = inflater.inflate(R.layout.authoriztion_screen, container, false);
		// *************************************************************
		final String signinUrl = EbayConstants.getSigninURL("YOUR_EBAY_RUNAME", mSessionId);
		// *************************************************************
		WebView authWV = (WebView) vRoot.findViewById(R.id.regWV);
		// JavaScript is needed for the sign-in page and for the javascript: URLs loaded in
		// onPageFinished.
		authWV.getSettings().setJavaScriptEnabled(true);
		WebSettings mWebSettings = authWV.getSettings();
		mWebSettings.setSavePassword(false);
		mWebSettings.setSaveFormData(false);
		authWV.loadUrl(signinUrl);
		authWV.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				((ProgressBar) vRoot.findViewById(R.id.updateAuthPB)).setVisibility(View.GONE);

				if ((url.contains(signinUrl)) && (!TextUtils.isEmpty(mUserName))) {
					// экранирование имени для вставки в JavaScript-строку
					String safeUserName = mUserName.replace("\\", "\\\\").replace("'", "\\'");
					view.loadUrl("javascript: {document.getElementById('userid').value ='" + safeUserName + "'};");
					// The user id field is made read-only so sign-in proceeds with the preset
					// name.
					view.loadUrl("javascript: {document.getElementById('userid').readOnly ='true'};");
				}

				// Success is detected only from this marker in the URL. Cookies are cleared so the
				// next sign-in starts without this session.
				if (url.contains("isAuthSuccessful=true")) {
					isAuthSuccessful = true;
					// если была удачная авторизация, то удалить куки
					CookieManager.getInstance().removeAllCookie();
					// Закрыть диалоговое окно
					AuthorizationDialogFragment.this.dismiss();
				}
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				((ProgressBar) vRoot.findViewById(R.id.updateAuthPB)).setVisibility(View.VISIBLE);
			}
		});
		refreshTitle();
		return vRoot;
	}

	/**
	 * Обрабатываем закрытие Views этого диалогового окна.
	 */
	@Override
	public void onDestroyView() {
		// This runs on every close, whether after success, back or cancel, and when the activity
		// is recreated for a configuration change. A successful close starts the token fetch. Any
		// other close, apart from that recreation, calls onError, but only if a listener is set.
		super.onDestroyView();
		if (isAuthSuccessful) {
			// ------------------------------------------------------------------------
			// Стартуем задачу FetchingTokenTask (Получение токена ключа юзера)
			new FetchingTokenTask(getActivity(), mSessionId, mID, successListener)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
			// ------------------------------------------------------------------------
		} else if (successListener != null && !getActivity().isChangingConfigurations()) {
			successListener.onError();
		}
	}
}
