/*
 * Exercises the contact book, the contact photo and the record copy of DbHelper through the real
 * screens, then checks the ContactListDB SQLite database the app writes. Context menus open as
 * AlertDialogs that pick clicks by item index, and pick and search end with await(() -> true) so
 * the main looper has run what the click or text change posted before the test asserts. Results
 * between activities started apart are passed back by hand with receiveResult.
 */
package ru.e2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.e2.db.DbHelper;
import ru.e2.db.TemporaryData;
import ru.e2.newnarodtelefon.R;
import ru.e2.view.activities.ContactActivity;
import ru.e2.view.activities.ContactListActivity;
import ru.e2.view.activities.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactBookTest extends AppTestCase {

    @Test
    public void contactBookCallPutsPhoneInNumberField() {
        MainScreen main = register();
        // The long press opens a menu whose item 0 starts the contact list for a result with
        // request code 0.
        main.findViewById(R.id.contacts).performLongClick();
        pick(0);
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(0, request.requestCode);
        ContactListActivity list = start(ContactListActivity.class, request.intent);
        ListView view = list.findViewById(R.id.contactview);
        // The database the app creates holds five contacts before any test adds one.
        assertEquals(5, view.getCount());
        view.getChildAt(0).performLongClick();
        pick(0);
        Intent result = shadowOf(list).getResultIntent();
        // The expected phone comes from the table by the row's id, so no number is written into
        // the test.
        assertEquals(query("SELECT Phone FROM ContactListTable WHERE _id=" + view.getItemIdAtPosition(0)), result.getDataString());
        shadowOf(main).receiveResult(request.intent, shadowOf(list).getResultCode(), result);
        assertEquals(result.getDataString(), ((TextView) main.findViewById(R.id.number)).getText().toString());
    }

    @Test
    public void addSearchEditDeleteContacts() {
        ActivityController<ContactListActivity> controller = Robolectric.buildActivity(ContactListActivity.class).setup();
        ContactListActivity list = controller.get();
        ListView view = list.findViewById(R.id.contactview);
        list.findViewById(R.id.btnaddcontact).performClick();
        ContactActivity contact = start(ContactActivity.class, nextStarted());
        // Pressing add already inserts a row, as the count of 6 shows before anything is saved.
        assertEquals("6", query("SELECT count(*) FROM ContactListTable"));
        // Back needs both key events; leaving unsaved removes the empty row, bringing the count
        // back to 5.
        contact.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        contact.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(contact.isFinishing());
        assertEquals("5", query("SELECT count(*) FROM ContactListTable"));

        list.findViewById(R.id.btnaddcontact).performClick();
        contact = start(ContactActivity.class, nextStarted());
        // An empty phone is refused with this toast and the screen stays open.
        save(contact, "Зоя", "");
        assertEquals("Заполните имя и телефон", ShadowToast.getTextOfLatestToast());
        // An empty name is refused as well.
        save(contact, "", "79001112233");
        assertFalse(contact.isFinishing());
        save(contact, "Зоя", "79001112233");
        assertTrue(contact.isFinishing());
        // Pausing and resuming the list makes it read the table again, now six rows.
        controller.pause().resume();
        assertEquals(6, view.getCount());
        // The search text filters by name, here leaving only the new contact.
        search(list, "Зо");
        assertEquals(1, view.getCount());
        assertEquals("Зоя", ((TextView) view.getChildAt(0)).getText().toString());

        view.getChildAt(0).performLongClick();
        // Item 1 opens the editor with the stored phone filled in.
        pick(1);
        contact = start(ContactActivity.class, nextStarted());
        assertEquals("79001112233", ((TextView) contact.findViewById(R.id.labelphone)).getText().toString());
        save(contact, "Зоя", "79004445566");
        controller.pause().resume();
        search(list, "Зо");
        // A plain click sets the list's result data to the row's phone, here the edited one.
        view.performItemClick(view.getChildAt(0), 0, view.getItemIdAtPosition(0));
        assertEquals("79004445566", shadowOf(list).getResultIntent().getDataString());

        view.getChildAt(0).performLongClick();
        // Item 2 asks for confirmation; after the positive button the row is removed and the list,
        // refreshed once the main looper runs, drops back to five.
        pick(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> view.getCount() == 5);
        assertEquals("0", query("SELECT count(*) FROM ContactListTable WHERE FirstName='Зоя'"));
    }

    /** The media provider's file scan, with which Android hands the camera an older app's file address. */
    public static class Media extends DialingTest.Contacts {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }

    @Test
    public void photoMenuShowsPickedImage() throws Exception {
        // Resolver calls to the MediaStore authority reach Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        ContactActivity contact = start(ContactActivity.class, new Intent(app, ContactActivity.class));
        ImageView photo = contact.findViewById(R.id.imagephoto);
        photo.performLongClick();
        // Photo menu item 1 starts the camera for a result.
        pick(1);
        IntentForResult request = shadowOf(contact).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // the camera saves the photo where it was asked to and answers with no data
        try (OutputStream out = new FileOutputStream(((Uri) request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            out.write(png(20, 30));
        }
        // No data comes back, so the width of 20 shows the screen read the image from the file it
        // asked for.
        shadowOf(contact).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(20, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        photo.performLongClick();
        // Item 0 picks an image from a gallery.
        pick(0);
        request = shadowOf(contact).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/media/7");
        // a provider's stream that tells no bytes available before its end
        shadowOf(app.getContentResolver()).registerInputStream(image, new FilterInputStream(new ByteArrayInputStream(png(40, 30))) {
            @Override
            public int available() {
                return 0;
            }
        });
        shadowOf(contact).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void longRecordCopiesTheChosenImageRecordUnderItsPath() {
        // Setting up the list is what makes the table exist for the insert below.
        Robolectric.buildActivity(ContactListActivity.class).setup();
        try (SQLiteDatabase db = app.openOrCreateDatabase("ContactListDB", 0, null)) {
            db.execSQL("INSERT INTO ContactListTable (FirstName, PatientID, StudyID, SeriesID, ImageID) VALUES ('Анна', 'P1', 'S1', 'E1', 'I1')");
        }
        // These fields select the record that addLongRecordToDB copies.
        TemporaryData.m_patientID = "P1";
        TemporaryData.m_studyID = "S1";
        TemporaryData.m_serieID = "E1";
        TemporaryData.m_imageID = "I1";
        DbHelper.addLongRecordToDB(app, 2, "/images/2.png");
        // The copy keeps the name, gets ImageID "I1" with the 2 appended, "I12", and the given
        // path.
        assertEquals("Анна", query("SELECT FirstName FROM ContactListTable WHERE ImageID='I12' AND Path='/images/2.png'"));
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so quality 100 has no effect.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private String query(String sql) {
        try (SQLiteDatabase db = app.openOrCreateDatabase("ContactListDB", 0, null); Cursor cursor = db.rawQuery(sql, null)) {
            // Gives the first column of the first row; a query with no rows makes getString throw
            // and the test fail.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private static void pick(int item) {
        // Only the newest dialog is used, so each pick must follow the menu it means.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        await(() -> true);
    }

    private static void search(ContactListActivity list, String text) {
        ((EditText) list.findViewById(R.id.contactsearch)).setText(text);
        await(() -> true);
    }

    private static void save(ContactActivity contact, String name, String phone) {
        ((EditText) contact.findViewById(R.id.labelname)).setText(name);
        ((EditText) contact.findViewById(R.id.labelphone)).setText(phone);
        // Whether the screen then finishes or shows a toast is checked by the caller.
        contact.findViewById(R.id.btnsavecontact).performClick();
    }
}
