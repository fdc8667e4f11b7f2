package com.quavazo.comomail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;

import com.quavazo.comomail.fragments.ConversationFragment;
import com.quavazo.comomail.free.R;

import ebaystandin.EbayStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A reply with photos from the gallery and the camera, through the eBay stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoReplyTest extends StandInTestBase {

    /** The gallery's part: answers the picker's Uri with the picture's file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Paths the query reads from, indexed by the Uri's last path segment. The list is static
         * so the test can fill it without a reference to the instance that setupContentProvider
         * creates, and it is cleared at the start of the test.
         */
        static final List<String> files = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // One row under the DATA column, holding the file path that a picker's Uri resolves
            // to; a Uri ending in 2 gives files.get(2). A segment that is not a number, or one
            // past the end of the list, throws instead of returning an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{files.get(Integer.parseInt(uri.getLastPathSegment()))});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as ready; it has nothing to set up.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes a square bitmap with side pixels on each edge, filled with one colour, to file in the
     * given format at quality 90. The side is what the pixel check sees and the format is what the
     * type check sees.
     */
    private static void picture(File file, int side, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
    }

    /**
     * Taps the conversation's ivClip icon, then calls the latest popup's click listener with the
     * item that has the given id, as a tap on that menu item would.
     */
    private void clip(ConversationFragment conversation, int action) {
        conversation.getView().findViewById(R.id.ivClip).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
    }

    /** Picks the file in the gallery and hands the result back to the screen. */
    private void pick(MainActivity activity, ConversationFragment conversation, File file) {
        // Adding the path first makes size() - 1 the new file's index, which is the segment of the
        // Uri that is handed back below.
        Gallery.files.add(file.getAbsolutePath());
        clip(conversation, R.id.action_send_file_of_image);
        // Takes the picker request off the activity's started-for-result queue, so receiveResult
        // can answer that same request with RESULT_OK and the gallery Uri.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/" + (Gallery.files.size() - 1))));
    }

    /**
     * Counts how many of the five slot checkboxes are visible. The test treats a visible slot as
     * an attached image, so the count is between 0 and 5.
     */
    private int attached(MainActivity activity) {
        int count = 0;
        for (int id : new int[]{R.id.cbAttachFile0, R.id.cbAttachFile1, R.id.cbAttachFile2, R.id.cbAttachFile3, R.id.cbAttachFile4}) {
            count += activity.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return count;
    }

    @Test
    public void replyWithPhotosFromGalleryAndCamera() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "media");
        Gallery.files.clear();
        File dir = app.getCacheDir();
        // Stores the synced seller and opens conversation "1"; every pick below goes into that
        // conversation's reply.
        final MainActivity activity = startSynced();
        ConversationFragment conversation = open(activity, "1");

        File small = new File(dir, "small.jpg");
        // Each bad file fails a different check. Each toast is read straight after its pick,
        // because getTextOfLatestToast reports only the newest toast.
        picture(small, 300, Bitmap.CompressFormat.JPEG);
        pick(activity, conversation, small);
        assertEquals(app.getString(R.string.image_err_pixel), ShadowToast.getTextOfLatestToast());
        File webp = new File(dir, "photo.webp");
        picture(webp, 500, Bitmap.CompressFormat.WEBP);
        pick(activity, conversation, webp);
        assertEquals(app.getString(R.string.image_err_format), ShadowToast.getTextOfLatestToast());
        File big = new File(dir, "big.jpg");
        // 6 * 1024 * 1024 = 6,291,456 zero bytes, which is not even an image; the test expects the
        // size message for it.
        Files.write(big.toPath(), new byte[6 * 1024 * 1024]);
        pick(activity, conversation, big);
        assertEquals(app.getString(R.string.image_err_size), ShadowToast.getTextOfLatestToast());
        // None of the three refused files took a slot.
        assertEquals(0, attached(activity));

        File first = new File(dir, "first.jpg");
        picture(first, 500, Bitmap.CompressFormat.JPEG);
        // Maps each accepted file's name to the file, so the value of a sent media entry can
        // locate the bytes to compare against.
        Map<String, File> files = new java.util.HashMap<>();
        files.put(first.getName(), first);
        pick(activity, conversation, first);
        clip(conversation, R.id.action_send_photo);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera intent carries its output Uri under EXTRA_OUTPUT. The test writes a 640-pixel
        // JPEG at that path itself, as a camera app would, and only then reports the result.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        picture(photo, 640, Bitmap.CompressFormat.JPEG);
        files.put(photo.getName(), photo);
        // The result data is null because the picture already sits at the EXTRA_OUTPUT path.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // Three PNGs of 400 pixels bring the total to five: first, the camera photo, and more0 to
        // more2.
        for (int i = 0; i < 3; i++) {
            File more = new File(dir, "more" + i + ".png");
            picture(more, 400, Bitmap.CompressFormat.PNG);
            files.put(more.getName(), more);
            pick(activity, conversation, more);
        }
        assertEquals(5, attached(activity));
        // With all five slots used, choosing the gallery item again is refused with a toast
        // instead of starting a picker.
        clip(conversation, R.id.action_send_file_of_image);
        assertEquals(app.getString(R.string.too_many_attach), ShadowToast.getTextOfLatestToast());

        CheckBox box = (CheckBox) activity.findViewById(R.id.cbAttachFile0);
        // Tapping a filled slot brings up a confirmation, and its positive button removes that
        // attachment. The wait allows the count to drop after the click returns rather than during
        // it.
        box.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> attached(activity) == 4);
        // The box at slot 0 is looked up again and must be checked, so slot 0 is still in use
        // after the removal.
        assertTrue(((CheckBox) activity.findViewById(R.id.cbAttachFile0)).isChecked());

        reply(conversation, "Here are the photos.");
        waitUntil(() -> app.getString(R.string.message_sent_successful).equals(ShadowToast.getTextOfLatestToast()));
        EbayStandIn.Message sent = standIn.mailbox("buyer1", "0").get(0);
        // Four media: the five attached, less the one removed.
        assertEquals(4, sent.media.size());
        for (Map.Entry<String, String> media : sent.media.entrySet()) {
            try (InputStream in = new URL(media.getKey()).openStream()) {
                assertArrayEquals(Files.readAllBytes(files.get(media.getValue()).toPath()), in.readAllBytes());
            }
        }
    }
}
