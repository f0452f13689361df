/*
 * Exercises the Messages screen against the local server. The screen is opened from MainActivity's
 * button with a gototab extra. Recipients are picked through a group spinner and a multi-choice
 * student dialog, and a camera photo can be attached after Dexter's permission prompts. After a
 * send, the test checks the sent list that the send reopens. The helpers rely on order: show waits
 * until no dialog is showing, pick and select record the latest dialog before clicking so they
 * only wait on a newer one, and sendAndList waits for the success toast before following the
 * started activity. Further tests cover refused or failed loads, offline retry and push
 * notifications routed through Rabet.
 */
package com.ixbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MessagesTest extends AppTest {

    /** Opens Messages from MainActivity's button, and waits for both tabs' first answers. */
    private Messages open(String gototab) throws Exception {
        return show(fromMain(R.id.btn_messages).putExtra("gototab", gototab));
    }

    private Messages show(Intent intent) throws Exception {
        // Resolving the intent through the package manager fails here, early, if the component
        // name is wrong or the activity is not declared in the manifest.
        assertEquals(Messages.class.getName(), context.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        Messages messages = start(Messages.class, intent);
        // Each of the two tabs opens its own loading dialog. Waiting until none is showing, rather
        // than only the latest, covers whichever tab answers last.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        return messages;
    }

    /** Opens the student picker, ticks the given rows, submits, and returns the rows' count. */
    private int pick(Activity screen, int... rows) throws Exception {
        // Recording the latest dialog before the click lets waitForDialog return only the picker
        // that this click opened, not an older dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.btn_select_student).performClick();
        AlertDialog dialog = (AlertDialog) waitForDialog(before);
        // Each performItemClick toggles one row, with the row index used as both position and id.
        // The returned count is the picker's total row count: for example 6 students with no group
        // chosen, and 2 after group 1 is selected.
        for (int row : rows) dialog.getListView().performItemClick(null, row, row);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog.getListView().getCount();
    }

    /** Picks a group and waits for its students to load. */
    private void select(Activity screen, int group) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        ((Spinner) screen.findViewById(R.id.sp_group_user)).setSelection(group);
        // Choosing a group starts a new load with its own dialog. The wait needs a dialog newer
        // than before that is no longer showing, so the student list is refreshed before the next
        // pick.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
    }

    private void write(Activity screen, String title, String text) {
        ((EditText) screen.findViewById(R.id.txt_title)).setText(title);
        ((EditText) screen.findViewById(R.id.txt_comment_message)).setText(text);
    }

    /** Sends, and returns the newest of the given count of rows listed by the Messages screen that the send opens. */
    private View sendAndList(Activity screen, int rows) throws Exception {
        screen.findViewById(R.id.btn_send_message).performClick();
        waitForToast("پیام شما با موفقیت ثبت شد.");
        Messages messages = show(shadowOf(screen).getNextStartedActivity());
        // A successful send restarts Messages on the sent page, index 1. Its list then has the new
        // message as row 0, so the 2 seeded rows become 3.
        assertEquals(1, currentPage(messages));
        ListView list = messages.findViewById(R.id.list);
        assertEquals(rows, list.getCount());
        return row(list, 0);
    }

    /** Grants the screen's last permission request, as the user does in the system's prompt. */
    private void grant(Activity screen) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        String[] asked = request.requestedPermissions;
        // Robolectric records the system permission prompt as a started activity and also as a
        // for-result start. Both are consumed so that the caller's next getNextStartedActivity
        // returns what the screen starts after the grant, such as Dexter's activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf(screen).getNextStartedActivityForResult();
        shadowOf((Application) context).grantPermissions(asked);
        // A zero-filled results array means PERMISSION_GRANTED for every asked permission,
        // matching the grant made on the application just above.
        screen.onRequestPermissionsResult(request.requestCode, asked, new int[asked.length]);
    }

    @Test
    public void tabsHaveTheAppFontGototabPicksThePageAndUpGoesBack() throws Exception {
        login();
        String[] labels = {"پیام جدید", "پیام های ارسالی"};
        for (int page = 0; page < 2; page++) {
            Messages messages = open("tab" + (page + 1));
            assertEquals(page, currentPage(messages));
            TabLayout tabs = messages.findViewById(R.id.tabs);
            assertEquals(page, tabs.getSelectedTabPosition());
            for (int i = 0; i < 2; i++) {
                TextView tab = (TextView) tabs.getTabAt(i).getCustomView();
                assertEquals(labels[i], tab.getText().toString());
                assertEquals("fonts/IRANSansWeb.ttf", shadowOf(tab.getTypeface()).getFontDescription().getFamilyName());
            }
            // The up arrow must be enabled in the action bar, and tapping android.R.id.home must
            // finish the screen. Both are checked on each of the two pages.
            assertTrue((messages.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            shadowOf(messages).clickMenuItem(android.R.id.home);
            assertTrue(messages.isFinishing());
        }
    }

    @Test
    public void sendsToStudentsPickedFromAGroupAndListsTheMessage() throws Exception {
        login();
        Messages messages = open(null);
        Spinner groups = messages.findViewById(R.id.sp_group_user);
        // The spinner holds 5 entries, and the group at index 2 is the one later used for the
        // image send. With no group chosen, the picker lists all 6 students.
        assertEquals(5, groups.getCount());
        assertEquals("کلاس کنکور ریاضی", groups.getAdapter().getItem(2));
        assertEquals(6, pick(messages));

        select(messages, 1);
        assertEquals(2, pick(messages, 0, 1));
        TextView button = messages.findViewById(R.id.btn_select_student);
        assertEquals("انتخاب دانش پژوه (2 نفر انتخاب شد)", button.getText().toString().trim());
        View clear = messages.findViewById(R.id.img_delete_selection);
        assertTrue(shown(clear));
        clear.performClick();
        assertEquals("انتخاب دانش پژوه", button.getText().toString());
        assertFalse(shown(clear));

        // After the clear, only row 1 is picked, so the sent row's recipient line reports a count
        // of 1.
        pick(messages, 1);
        write(messages, "جلسه اولیا", "سلام\nفردا");
        View row = sendAndList(messages, 3);
        assertEquals("موضوع: جلسه اولیا", text(row, R.id.tv_subject).trim());
        assertEquals("دانش پژوهان انتخابی (1 نفر)", text(row, R.id.tv_group_msg).trim());
        assertEquals("سلام\nفردا", text(row, R.id.tv_message).trim());
    }

    /** Takes a photo from the options dialog that the image button opened, and hands it back. */
    private void takePhoto(Messages messages, Dialog before) throws Exception {
        // Option 0 of the chooser is the camera. Its result carries the bitmap in the "data"
        // extra, as a camera thumbnail intent returns it.
        pickImage(messages, (AlertDialog) waitForDialog(before), 0,
                new Intent().putExtra("data", Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aPickedImageIsDroppedByItsDeleteButtonOrGoesWithTheMessage() throws Exception {
        login();
        Messages messages = open(null);
        messages.findViewById(R.id.btn_file).performClick();
        // The first grant answers the screen's own permission request. The camera permission is
        // then asked from Dexter's separate activity, which is granted next.
        grant(messages);
        // Dexter asks for the camera from its own activity, which the manifest must declare.
        Intent dexter = shadowOf(messages).getNextStartedActivity();
        assertNotNull(context.getPackageManager().resolveActivity(dexter, 0));
        Dialog before = ShadowDialog.getLatestDialog();
        grant(Robolectric.buildActivity(DexterActivity.class, dexter).setup().get());
        takePhoto(messages, before);
        View delete = messages.findViewById(R.id.btn_file_delete);
        assertTrue(shown(delete));
        delete.performClick();
        assertFalse(shown(delete));

        // The photo was deleted, so this send to group 2 carries no image and the listed text
        // lacks the image marker. The later send with a new photo lists a fourth row whose text
        // includes it.
        select(messages, 2);
        write(messages, "تصویر", "پیوست");
        assertFalse(text(sendAndList(messages, 3), R.id.tv_message).contains("تصویر پیوست"));

        before = ShadowDialog.getLatestDialog();
        messages.findViewById(R.id.btn_file).performClick();
        takePhoto(messages, before);
        assertTrue(shown(delete));
        View row = sendAndList(messages, 4);
        assertEquals("کلاس کنکور ریاضی", text(row, R.id.tv_group_msg).trim());
        assertTrue(text(row, R.id.tv_message).contains("تصویر پیوست"));
    }

    @Test
    public void aSendWithoutRecipientTextOrNetworkShowsItsToastAndSendsNothing() throws Exception {
        login();
        Messages messages = open(null);
        View send = messages.findViewById(R.id.btn_send_message);
        write(messages, "عنوان", "متن");
        send.performClick();
        assertEquals("لطفا گروه یا دانش پژوه را انتخاب کنید", ShadowToast.getTextOfLatestToast());

        pick(messages, 0);
        // Holding the latest dialog here lets the offline case prove, with assertSame, that no
        // progress dialog was opened by the later clicks.
        Dialog before = ShadowDialog.getLatestDialog();
        write(messages, "عنوان", " ");
        send.performClick();
        assertEquals("لطفا عنوان و متن را وارد نمایید.", ShadowToast.getTextOfLatestToast());

        write(messages, "عنوان", "متن");
        goOffline();
        send.performClick();
        assertEquals("اتصال به سرور با مشکل مواجه شد.", ShadowToast.getTextOfLatestToast());
        // No request went: no "please wait" dialog opened.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void sentMessagesShowOneRowEachWithItsDetails() throws Exception {
        login();
        ListView list = open("tab2").findViewById(R.id.list);
        assertEquals(2, list.getCount());
        View row = row(list, 0);
        assertEquals("موضوع: یادآوری آزمون جامع", text(row, R.id.tv_subject).trim());
        assertEquals("دانش پژوهان انتخابی (2 نفر)", text(row, R.id.tv_group_msg).trim());
        assertEquals("1403/09/18", text(row, R.id.tv_date_msg).trim());
        assertEquals("1", text(row, R.id.tv_visit).trim());
        assertEquals("آزمون جامع آذر روز جمعه برگزار می‌شود.\nلطفا به موقع شرکت کنید.", text(row, R.id.tv_message).trim());
    }

    @Test
    public void aFailedLoadClosesBothTabsDialogsAndASendThenAsksForARecipient() throws Exception {
        login();
        // The server is stopped before the screen starts, so both tabs' loads fail. No students or
        // groups are loaded, and a send then falls through to the missing-recipient toast.
        server.stop();
        Messages messages = start(Messages.class, fromMain(R.id.btn_messages));
        waitForFailure();
        write(messages, "عنوان", "متن");
        messages.findViewById(R.id.btn_send_message).performClick();
        assertEquals("لطفا گروه یا دانش پژوه را انتخاب کنید", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedLoginShowsTheServersMessageAndTheEmptyListNotice() throws Exception {
        // A wrong password makes the server refuse. The screen shows the server's message, leaves
        // the spinner with 0 entries, shows ln_count and never sets the list's adapter.
        login("teacher", "0000");
        Messages messages = open(null);
        assertEquals("نام کاربری یا رمز عبور اشتباه است", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((Spinner) messages.findViewById(R.id.sp_group_user)).getCount());
        assertTrue(shown(messages.findViewById(R.id.ln_count)));
        assertNull(((ListView) messages.findViewById(R.id.list)).getAdapter());
    }

    /** Delivers a push message and returns the intent that a tap on its notification sends. */
    private Intent push(String... extras) {
        Intent message = new Intent(context, MyFirebaseMessagingService.class);
        for (int i = 0; i < extras.length; i += 2) message.putExtra(extras[i], extras[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Default", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("Default"));
        assertEquals(message.getStringExtra("title"), shadowOf(notification).getContentTitle());
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Runs Rabet with the tapped intent and returns what it started. */
    private Intent rabet(Intent tap) {
        assertEquals(Rabet.class.getName(), tap.getComponent().getClassName());
        // Rabet must finish right after starting its target, so the target is read from its next
        // started activity.
        Rabet rabet = Robolectric.buildActivity(Rabet.class, tap).setup().get();
        assertTrue(rabet.isFinishing());
        return shadowOf(rabet).getNextStartedActivity();
    }

    @Test
    public void aPushOpensRabetsScreenWithTheExtraOrItsLinkOrTheClickActionsScreen() throws Exception {
        login();
        // Rabet opens the named action_intent with the gototab extra set to tab2, so Messages
        // lands on page 1.
        Intent screen = rabet(push("title", "پیام جدید", "click_action", "Rabet", "action_intent", "Messages",
                "put_extra_name", "gototab", "put_extra_value", "tab2"));
        assertEquals(1, currentPage(show(screen)));

        // A second message while the first is untapped: its tap carries its own extras.
        Intent link = rabet(push("click_action", "Rabet", "open_link", "https://example.com/news"));
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://example.com/news"), link.getData());
        // With click_action set to Messages, the notification tap opens Messages directly without
        // passing through Rabet.
        show(push("click_action", "Messages"));

        // A data-only message opens Rabet with its data.
        assertEquals(Uri.parse("https://example.com/data"), rabet(push("open_link", "https://example.com/data")).getData());
    }

    @Test
    public void offlineEachTabShowsTheRetryDialogAndRetryRestarts() {
        login();
        goOffline();
        // Offline, each of the two tabs shows its own retry dialog, hence a count of 2.
        Messages messages = start(Messages.class, new Intent().putExtra("gototab", "tab2"));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertRetryRestarts(messages);
    }
}
