/*
 * Drives a conversation screen for one message. onAttach looks up the message whose id is in the
 * arguments, and its account's user name, then sets the activity title. The adapter and cursor
 * loader then show the conversation rows for that message id. Up to five images, picked from the
 * gallery or taken with the camera, are checked for size, pixel size and file extension. Accepted
 * images are kept in hashMapFileAndTitle and mirrored in checkboxes cbAttachFile0 to
 * cbAttachFile4. callSendMessage uploads those images before sending. The required order is
 * onAttach, then initAdapter (it needs mUserName), then initLoader; mLvMessages must be assigned
 * before any load finishes.
 */
package com.quavazo.comomail.fragments.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.quavazo.comomail.MainActivity;
import com.quavazo.comomail.adapters.ConversationAdapter;
import com.quavazo.comomail.analytics.AnalyticsFragment;
import com.quavazo.comomail.analytics.AnalyticsTools;
import com.quavazo.comomail.database.DatabaseHelper;
import com.quavazo.comomail.database.cursors.ConversationCursorLoader;
import com.quavazo.comomail.domain.AccountDomain;
import com.quavazo.comomail.domain.MessageDomain;
import com.quavazo.comomail.free.R;
import com.quavazo.comomail.service.AccountService;
import com.quavazo.comomail.service.MessageService;
import com.quavazo.comomail.task.api.SendMessageAPI;
import com.quavazo.comomail.task.api.UploadImageTask;
import com.quavazo.comomail.task.api.base.BaseSuccessListenerAccTask;
import com.quavazo.comomail.utils.PhotoAttachUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseConversationCursorFragment extends AnalyticsFragment
		implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = BaseConversationCursorFragment.class.getSimpleName();
	protected ListView mLvMessages = null;
	private View mEmpty = null;
	/**
	 * Argument key for the message id; onAttach reads it with -1 as the default.
	 */
	protected static final String ARG_MESSAGE_ID_INT = "arg_message_id";

	private static final int LOADER_CONVERSATION = 15;
	public static final int CONVERSATION_MESSAGE_COUNT_PRELOAD = 1;
	private int mMessageId = -1;
	private MessageDomain message = null;
	private String mUserName = "";

	private ConversationAdapter mAdapter = null;

	/**
	 * Caps both the number of attachments and the number of checkbox ids that updateCheckBoxs
	 * walks (cbAttachFile0 through cbAttachFile4).
	 */
	protected static final int CONST_CNT_CHECKBOXS = 5;

	/**
	 * Maps an absolute image path to its file name. Keying by path stops the same file being
	 * attached twice. The map stays null until the first image is accepted.
	 */
	protected HashMap<String, String> hashMapFileAndTitle = null;
	/**
	 * Output file for the pending camera capture; loadPhoto_FromCamera sets it and
	 * onActivityResult reads it and clears it.
	 */
	private File mFileFromCamera = null;

	private static final int REQUEST_CAMERA = 100;
	private static final int REQUEST_LOAD_IMAGE = 200;
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes. The size check is strict, so a file of exactly this size
	 * is rejected.
	 */
	private static final long MAX_IMAGE_SIZE = 5 * 1024 * 1024;// byte
	/**
	 * Width and height must both reach this value, so a 400x300 image fails.
	 */
	private static final int MIN_SIDE_PX = 400;

	protected AnalyticsTools.PhotoPastingParam mPhotoPastin = AnalyticsTools.PhotoPastingParam.NONE;

	public MessageDomain getBaseMessage() {
		return this.message;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// getArguments() must be non-null here; a missing key yields -1.
		mMessageId = getArguments().getInt(ARG_MESSAGE_ID_INT, -1);

		// Each service is opened, queried and closed inside the shared MainActivity.lock, and
		// finally closes it even when the lookup throws.
		synchronized (MainActivity.lock) {
			MessageService.getIstance(getActivity()).open();
			try {

				this.message = MessageService.getIstance(getActivity()).getMessageById(mMessageId);
				// If no message is found, this line throws, the exception is logged, and message
				// stays null; the account lookup and title update are then skipped.
				Log.i(TAG, "Open conversation by messageID=" + message.getMessageID());

			} catch (Exception ex) {
				Log.e(TAG, "Error getting message. Message ID= " + mMessageId, ex);
			} finally {
				MessageService.getIstance(getActivity()).close();
			}
		}

		if (this.message != null) {
			int accID = this.message.getAccountId();
			// Only positive account ids are looked up; otherwise mUserName stays "" and is passed
			// to the adapter as is.
			if (accID > 0) {
				synchronized (MainActivity.lock) {
					AccountService.getIstance(getActivity()).open();
					try {

						AccountDomain account = AccountService.getIstance(getActivity()).getAccountById(accID);
						mUserName = account.getUserName();

					} catch (Exception ex) {
						Log.e(TAG, "Error getting account. Account ID= " + accID, ex);
					} finally {
						AccountService.getIstance(getActivity()).close();
					}
				}
			}
		}

		refreshTitle();
	}

	public void refreshTitle() {
		refreshTitle(getActivity());
	}

	/**
	 * The host must be a MainActivity; for any other host the cast fails and the error is only
	 * logged.
	 */
	public void refreshTitle(Activity a) {
		if (a == null)
			a = getActivity();

		if (a != null && message != null) {
			try {

				((MainActivity) a).onChangeTitle(message.getItemTitle());

			} catch (Exception ex) {
				Log.e(TAG, "Error setting title", ex);
			}
		}
	}

	protected boolean initAdapter() {
		boolean result = false;
		try {
			// Pairs with the 15 view ids below by index. Sender feeds three views; the HTML flag
			// and body both go to wvMessage; body also goes to tvMessage; the row id goes to both
			// ivTrash and pbProgress.
			String[] from = new String[] { DatabaseHelper.COLUMN_MESSAGES_SENDER, DatabaseHelper.COLUMN_MESSAGES_SENDER, DatabaseHelper.COLUMN_MESSAGES_SENDER, DatabaseHelper.COLUMN_MESSAGES_IS_HTML, DatabaseHelper.COLUMN_BODY, DatabaseHelper.COLUMN_BODY, DatabaseHelper.COLUMN_MESSAGES_SUBJECT,
					DatabaseHelper.COLUMN_MESSAGES_RECEIVE_DATE, DatabaseHelper.COLUMN_MESSAGES_REPLIED, DatabaseHelper.COLUMN_MESSAGES_READ, DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_MESSAGES_SENDER, DatabaseHelper.COLUMN_MESSAGES_RECEPIENT_USER_ID, DatabaseHelper.COLUMN_MESSAGES_ITEM_ID };

			int[] to = new int[] { R.id.tvConversationLeft, R.id.tvConversationRight, R.id.ivBackground, R.id.wvMessage, R.id.wvMessage, R.id.tvMessage, R.id.tvSubject, R.id.tvData, R.id.ivReplayed, R.id.ivRead, R.id.ivTrash, R.id.pbProgress, R.id.tvFrom, R.id.tvTo, R.id.tvLot };

			// mUserName comes from onAttach, so this must run after attach.
			mAdapter = new ConversationAdapter(getActivity(), R.layout.item_conversation, null, from, to, 0, mUserName,
					getTracker());
			result = true;
		} catch (Exception ex) {
			Log.e(TAG, "Error adapter initialization", ex);
			result = false;
		}
		return result;
	}

	protected ConversationAdapter getAdapter() {
		return mAdapter;
	}

	protected boolean initLoader() {
		boolean result = false;
		try {
			getLoaderManager().restartLoader(LOADER_CONVERSATION, null, this);
			result = true;
		} catch (Exception ex) {
			Log.e(TAG, "Error Loader initialization", ex);
			result = false;
		}
		return result;
	}

	/**
	 * Holds at most one entry, the current message's id. When the message or its id is missing it
	 * returns an immutable empty list, so callers must not add to the result.
	 */
	protected List<String> getMessageIdList() {
		List<String> resultList = null;
		synchronized (MainActivity.lock) {
			MessageService.getIstance(getActivity()).open();
			try {

				if (this.message != null && !TextUtils.isEmpty(this.message.getMessageID())) {
					resultList = new ArrayList<String>();
					resultList.add(this.message.getMessageID());
				}

			} catch (Exception ex) {
				Log.e(TAG, "Error getting Message IDs. account id=" + this.message.getItemID() + "itemId="
						+ this.message.getItemID(), ex);
			} finally {
				MessageService.getIstance(getActivity()).close();
			}
		}

		if (resultList == null) {
			resultList = Collections.emptyList();
		}

		return resultList;
	}

	protected void callSendMessage(final int replayMessageId, final String body,
			final BaseSuccessListenerAccTask.SuccessListener listener) {

		// With attachments, images are uploaded first and the message is sent only when the upload
		// succeeds; without attachments it is sent directly with no URL map.
		if (hashMapFileAndTitle != null && !hashMapFileAndTitle.isEmpty()) {

			UploadImageTask uploadImageTask = new UploadImageTask(getActivity(), hashMapFileAndTitle, listener) {
				@Override
				protected void onPostExecute(Void result) {
					super.onPostExecute(result);

					HashMap<String, String> hashMapUrlAndTitle = getHashMapUrlAndTitle();
					// Success is read from UploadImageTask's static mError field: empty means go
					// ahead and send with the uploaded URLs; otherwise the error text is shown and
					// nothing is sent.
					if (TextUtils.isEmpty(UploadImageTask.mError)) {

						new SendMessageAPI(context, replayMessageId, body,
								hashMapUrlAndTitle, listener)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
					} else {

						Toast.makeText(context, UploadImageTask.mError, Toast.LENGTH_LONG).show();
					}
				}
			};
			uploadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

		} else {

			new SendMessageAPI(getActivity(), replayMessageId, body, null, listener).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		}
	}

	/**
	 * Each attachment checkbox's tag holds its image path. A click on one asks whether to drop
	 * that image; Yes removes it from the map and redraws the boxes.
	 */
	protected View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof String) {

				final String imageFile = (String) tag;
				// Hidden boxes carry an empty tag, so clicks on them never open the dialog.
				if (!TextUtils.isEmpty(imageFile) && hashMapFileAndTitle.containsKey(imageFile)) {

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.dialog_unselect_photo_title);
					builder.setMessage(R.string.dialog_unselect_photo_message);
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							hashMapFileAndTitle.remove(imageFile);
							updateCheckBoxs();
							dialog.cancel();
						}
					});
					builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}

			// Undoes the toggle the click just made, so an attached image's box stays checked
			// until the user confirms removal.
			updateCheckBoxs();
		}
	};

	protected void loadPhoto_FromFile() {
		// Once five images are attached, the picker is not opened and a warning is shown.
		if (hashMapFileAndTitle != null && hashMapFileAndTitle.size() >= CONST_CNT_CHECKBOXS) {
			Toast.makeText(getActivity(), R.string.too_many_attach, Toast.LENGTH_SHORT).show();
		} else {
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(photoPickerIntent, REQUEST_LOAD_IMAGE);
		}
	}

	protected void loadPhoto_FromCamera() {

		if (hashMapFileAndTitle != null && hashMapFileAndTitle.size() >= CONST_CNT_CHECKBOXS) {
			Toast.makeText(getActivity(), R.string.too_many_attach, Toast.LENGTH_SHORT).show();
		} else {

			// Builds a temporary file path; passing it as EXTRA_OUTPUT makes the camera write the
			// full-size photo there.
			String sPathToFile = PhotoAttachUtils.getPathToProfile("");
			String sFileName = PhotoAttachUtils.getTmpFileName(sPathToFile);
			mFileFromCamera = new File(sPathToFile, sFileName);

			if (mFileFromCamera != null) {
				Log.i(TAG, "file name for camera is " + mFileFromCamera.getAbsolutePath());
				try {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFileFromCamera));

					startActivityForResult(intent, REQUEST_CAMERA);
				} catch (Exception ex) {
					Log.e(TAG, "Exception for starting take a photo", ex);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK && (requestCode == REQUEST_CAMERA || requestCode == REQUEST_LOAD_IMAGE)) {
			String imagePath = "";
			String imageTitle = "";
			if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {

				if (mFileFromCamera != null) {
					try {
						// RESULT_OK does not guarantee the file was written, so existence is
						// checked before validation.
						if (mFileFromCamera.exists() && isImageSatisfy(mFileFromCamera)) {

							imagePath = mFileFromCamera.getAbsolutePath(); 
							imageTitle = mFileFromCamera.getName();
							// Announces the new photo to the media scanner so it appears in the
							// gallery.
							galleryAddPic(imagePath);
						}
					} catch (Exception ex) {
						Log.e(TAG, "Some error adding image from camera", ex);
					}
				}

				// Cleared whether or not the photo was accepted, so a later result cannot reuse a
				// stale file.
				mFileFromCamera = null;

			} else if (requestCode == REQUEST_LOAD_IMAGE && resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri selectedImage = data.getData();
					if (selectedImage != null) {
						// Turns the picked content Uri into a file path using the DATA column. An
						// empty cursor or a missing path throws; the exception is logged and
						// nothing is attached.
						String[] filePathColumn = { MediaStore.Images.Media.DATA };

						// Get the cursor
						Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null,
								null, null);
						try {
							// Move to first row
							cursor.moveToFirst();

							int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
							String picturePath = cursor.getString(columnIndex);
							File fImage = new File(picturePath);

							if (fImage.exists() && isImageSatisfy(fImage)) {
								imagePath = fImage.getAbsolutePath();
								imageTitle = fImage.getName();
							}
						} catch (Exception ex) {
							Log.e(TAG, "Some error adding image from gallery", ex);
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}
			}

			// Both values stay empty when the image was rejected or could not be read, so nothing
			// is added.
			if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(imageTitle)) {

				if(hashMapFileAndTitle == null) hashMapFileAndTitle = new HashMap<String, String>();
				
				// Adding a path that is already attached only shows a file_present toast.
				if (!hashMapFileAndTitle.containsKey(imagePath)) {
					hashMapFileAndTitle.put(imagePath, imageTitle);
					updateCheckBoxs();
					if(requestCode == REQUEST_LOAD_IMAGE)
						mPhotoPastin = AnalyticsTools.PhotoPastingParam.GALLERY; 
					else if(requestCode == REQUEST_CAMERA)
						mPhotoPastin = AnalyticsTools.PhotoPastingParam.FILE; 

				} else {
					Toast.makeText(getActivity(), R.string.file_present, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * Runs the checks in a fixed order: size, then pixels, then extension. The first failure shows
	 * its own toast and returns false. An unreadable file or a directory returns false without a
	 * message.
	 */
	private boolean isImageSatisfy(File fImage) {
		boolean result = false;

		if (fImage != null && fImage.exists() && fImage.canRead() && !fImage.isDirectory()) {

			if (!isImageSatisfyBySize(fImage)) {
				Toast.makeText(getActivity(), R.string.image_err_size, Toast.LENGTH_SHORT).show();
			} else if (!isImageSatisfyByPixels(fImage)) {
				Toast.makeText(getActivity(), R.string.image_err_pixel, Toast.LENGTH_SHORT).show();
			} else if (!isImageSatisfyByFormat(fImage)) {
				Toast.makeText(getActivity(), R.string.image_err_format, Toast.LENGTH_SHORT).show();
			} else {
				result = true;
			}
		}

		return result;
	}

	private boolean isImageSatisfyBySize(File fImage) {
		return (fImage.length() < MAX_IMAGE_SIZE);
	}

	private boolean isImageSatisfyByPixels(File fImage) {
		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		// inJustDecodeBounds reads only the image header and allocates no bitmap. If the file
		// cannot be decoded, the reported width and height are -1, so the pixel check fails.
		BitmapFactory.decodeFile(fImage.getAbsolutePath(), bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		return (photoW >= MIN_SIDE_PX && photoH >= MIN_SIDE_PX);
	}

	private boolean isImageSatisfyByFormat(File fImage) {
		boolean result = false;

		String fName = fImage.getName();
		// Five characters is the shortest name that can pass, e.g. "a.jpg". The comparison ignores
		// case. Only .JPG, .BMP, .GIF, .PNG and .TIF endings pass, so "x.jpeg" is rejected.
		if (fName.length() >= 5) {
			fName = fName.toUpperCase();

			if (fName.endsWith(".JPG")) {
				result = true;
			} else if (fName.endsWith(".BMP")) {
				result = true;
			} else if (fName.endsWith(".GIF")) {
				result = true;
			} else if (fName.endsWith(".PNG")) {
				result = true;
			} else if (fName.endsWith(".TIF")) {
				result = true;
			}
		}

		return result;
	}

	private void galleryAddPic(String path) {
		if (!TextUtils.isEmpty(path)) {
			try {
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				File f = new File(path);
				Uri contentUri = Uri.fromFile(f);
				mediaScanIntent.setData(contentUri);
				getActivity().sendBroadcast(mediaScanIntent);
			} catch (Exception ex) {
				Log.e(TAG, "Error updating gallery", ex);
			}
		}
	}

	// Shows one checkbox per attached image and hides the remaining ones
	protected void updateCheckBoxs() {
		// index counts the boxes filled so far. HashMap iteration order is not the order in which
		// images were added, so boxes can shift position after an add or remove.
		int index = 0;
		if (hashMapFileAndTitle != null && !hashMapFileAndTitle.isEmpty()) {

			for (Map.Entry<String, String> entry : hashMapFileAndTitle.entrySet()) {
				if (entry != null) {
					String imageFile = entry.getKey();
					String imageTitle = entry.getValue();
					updateCheckBox("cbAttachFile" + index, View.VISIBLE, imageFile, imageTitle);
					index++;
				}
			}
		}

		// Hides, unchecks and clears every remaining box; e.g. with two images, boxes 2 to 4 are
		// hidden.
		for (; index < CONST_CNT_CHECKBOXS; index++) {
			updateCheckBox("cbAttachFile" + index, View.GONE, "", "");
		}
	}

	private void updateCheckBox(String idName, int visibility, String imageFile, String imageTitle) {
		// Resolves the id by name at run time and returns 0 when no such id exists, hence the
		// check. The view is looked up in the activity's layout, not the fragment's.
		int id = getResources().getIdentifier(idName, "id", getActivity().getPackageName());
		if (id > 0) {
			View view = getActivity().findViewById(id);
			if (view != null && view instanceof CheckBox) {
				CheckBox cb = (CheckBox) view;
				cb.setChecked(visibility == View.VISIBLE);
				cb.setTag(imageFile);
				cb.setVisibility(visibility);
				cb.setText(imageTitle);
			}
		}
	}

	/**
	 * Reloads the existing loader without recreating it. Returns true even when the activity,
	 * manager or loader is missing (only logged); false only on an exception.
	 */
	public boolean updateLoader() {
		boolean result = false;
		try {
			Activity activity = getActivity();
			if (activity != null) {
				LoaderManager loaderManager = getLoaderManager();
				if (loaderManager != null) {
					Loader<?> loader = loaderManager.getLoader(LOADER_CONVERSATION);
					if (loader != null) {
						loader.forceLoad();
					} else {
						Log.w(TAG, "Loader is null");
					}
				} else {
					Log.w(TAG, "LoaderManager is null");
				}
			} else {
				Log.w(TAG, "Activity is null");
			}
			result = true;
		} catch (Exception ex) {
			Log.e(TAG, "Error Loader updating", ex);
			result = false;
		}
		return result;
	}

	public void goToEndOfList() {
		if (mLvMessages != null) {
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i(TAG, "Create loader");
		// The loader queries rows for the message id read in onAttach.
		return new ConversationCursorLoader(getActivity(), mMessageId);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		getAdapter().swapCursor(data);
		closeSevice();
		// Runs after the swap, so the empty check sees the new cursor.
		updateEmptyState();
		goToEndOfList();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		getAdapter().swapCursor(null);
		closeSevice();
		updateEmptyState();
		goToEndOfList();
	}

	private void closeSevice() {
	}

	protected void setEmptyView(View emptyView) {
		setEmptyView(emptyView, true);
	}

	/**
	 * Stores the view and applies the given state at once; the one-argument overload starts in the
	 * empty state.
	 */
	protected void setEmptyView(View emptyView, boolean isEmpty) {
		mEmpty = emptyView;
		setEmptyState(isEmpty);
	}

	private void updateEmptyState() {
		setEmptyState(getAdapter().isEmpty());
	}

	private void setEmptyState(boolean showEmpty) {
		if (mEmpty != null) {
			mEmpty.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
		}
		// mLvMessages is used without a null check, so a subclass must assign it before
		// setEmptyView or any load callback runs.
		mLvMessages.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
	}

}
