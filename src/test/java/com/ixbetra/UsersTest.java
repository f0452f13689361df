/*
 * Tests the Users screen's UserList, UserGroup and UserListOnline fragments under Robolectric by
 * clicking the views a user would, then checking rows, dialogs and toasts. Each test logs in and
 * opens Users through MainActivity's button. loaded then waits for a page's first answer before
 * any row is read. shownRow prefers the child the ListView has laid out, so changes made in place
 * are seen, and falls back to the adapter's view for other positions. After a change, tests wait
 * on the list's count or on a toast, because the reload and the server's reply arrive later than
 * the click.
 */
package com.ixbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class UsersTest extends AppTest {

    /** Opens the users' screen from MainActivity's button, as a user does. */
    private Users openUsers() {
        return start(Users.class, fromMain(R.id.btn_users));
    }

    /** The page's list once its first answer is shown. */
    private ListView loaded(Fragment page) throws Exception {
        ListView list = page.getView().findViewById(R.id.list);
        // A page counts as loaded once the list has laid-out children or its empty notice shows,
        // so both a full answer and an empty one end the wait.
        waitFor(() -> list.getChildCount() > 0 || shown(page.getView().findViewById(R.id.ln_count)));
        return list;
    }

    /** The shown row at a position, else the row the list's adapter makes for it. */
    private View shownRow(ListView list, int i) {
        // getChildAt counts only visible rows, so it matches position i only while the list is
        // scrolled to the top. Beyond the laid-out children, the adapter builds a fresh view,
        // which would not show changes made only to a row on screen.
        return i < list.getChildCount() ? list.getChildAt(i) : row(list, i);
    }

    @Test
    public void listsEveryStudentInNumberedRows() throws Exception {
        login();
        ListView list = loaded(page(openUsers(), UserList.class));
        // Six students; each row is numbered with its position plus one, so position 5 shows the
        // prefix 6-.
        assertEquals(6, list.getAdapter().getCount());
        View first = shownRow(list, 0);
        assertEquals("1- علی رضایی", text(first, R.id.tv_fullname));
        assertEquals("کد کاربر: 11", text(first, R.id.tv_userid));
        assertEquals("ali.rezaei", text(first, R.id.tv_username));
        assertEquals("دوازدهم", text(first, R.id.tv_grade));
        assertEquals("علوم تجربی", text(first, R.id.tv_field));
        assertEquals("کلاس کنکور تجربی", text(first, R.id.tv_group));
        assertEquals("1403/06/15", text(first, R.id.tv_date_register));
        assertEquals("6- فاطمه موسوی", text(shownRow(list, 5), R.id.tv_fullname));
        assertEquals("گروه تقویتی", text(shownRow(list, 5), R.id.tv_group));
    }

    @Test
    public void detailsShowTheStudentsFigures() throws Exception {
        login();
        ListView list = loaded(page(openUsers(), UserList.class));
        shownRow(list, 0).findViewById(R.id.btn_user_details).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        // The details dialog is filled by a request and is ready once its loading layout hides.
        waitFor(() -> !shown(details.findViewById(R.id.lnl_box_load)));
        assertEquals("علی رضایی", text(details, R.id.tv_title_dialog));
        String[] figures = {"2", "0", "1", "2", "24", "6", "4", "1", "30", "1", "3", "1403/09/21 18:42", "Android - Samsung Galaxy A52"};
        int[] ids = {R.id.tv_test, R.id.tv_test_custom, R.id.tv_test_full, R.id.tv_test_desc, R.id.tv_qbox_answer,
                R.id.tv_qbox_wrong_answer, R.id.tv_qbox_not_answer, R.id.tv_qbox_delete_question, R.id.tv_debugging,
                R.id.tv_objection, R.id.tv_comment, R.id.tv_last_visit, R.id.tv_device_online};
        // figures and ids are parallel arrays; each figure is compared with the view at the same
        // index.
        for (int i = 0; i < ids.length; i++) assertEquals(figures[i], text(details, ids[i]));
        details.findViewById(R.id.tv_close_dialog).performClick();
        assertFalse(details.isShowing());
    }

    @Test
    public void changeGroupSendsThePickAndTheReloadedListShowsIt() throws Exception {
        login();
        ListView list = loaded(page(openUsers(), UserList.class));
        shownRow(list, 2).findViewById(R.id.btn_user_group_change).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        Spinner groups = change.findViewById(R.id.sp_group);
        // The spinner's adapter arrives with its own request, so it is awaited before counting or
        // checking the preselected group.
        waitFor(() -> groups.getAdapter() != null);
        assertEquals(4, groups.getCount());
        assertEquals(1, groups.getSelectedItemPosition()); // حسین کریمی is in group 2
        assertEquals("گروه تقویتی", text(groups.getAdapter().getView(3, null, groups), R.id.tv_title_item));
        groups.setSelection(3);
        // Update closes the dialog at once; the toast and the reloaded row come later, hence the
        // waits.
        change.findViewById(R.id.btn_update_group).performClick();
        assertFalse(change.isShowing());
        waitForToast("گروه «حسین کریمی» به «گروه تقویتی» تغییر کرد");
        waitFor(() -> text(shownRow(list, 2), R.id.tv_group).equals("گروه تقویتی"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deleteAsksFirstAndTheReloadedListLosesTheStudent() throws Exception {
        login();
        ListView list = loaded(page(openUsers(), UserList.class));
        shownRow(list, 0).findViewById(R.id.btn_user_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("آیا این دانش پژوه را حذف می کنید؟", shadowOf(confirm).getMessage().toString());
        // The negative button must only close the confirm: no new dialog opens and all 6 rows
        // stay.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !confirm.isShowing());
        assertSame(confirm, ShadowDialog.getLatestDialog());
        assertEquals(6, list.getAdapter().getCount());

        String[] names = {"علی رضایی", "مریم احمدی", "حسین کریمی", "زهرا محمدی", "رضا حسینی", "فاطمه موسوی"};
        // The top row is always deleted; left is the count remaining afterwards, so names[5 -
        // left] is removed and names[6 - left] becomes the first row; for example, left 5 removes
        // index 0 and shows index 1.
        for (int left = 5; left >= 0; left--) {
            shownRow(list, 0).findViewById(R.id.btn_user_delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForToast("دانش پژوه «" + names[5 - left] + "» حذف شد");
            // A copy of left, which is effectively final so the lambda can use it.
            int count = left;
            waitFor(() -> list.getCount() == count);
            if (left > 0) assertEquals("1- " + names[6 - left], text(shownRow(list, 0), R.id.tv_fullname));
        }
        // With the last one gone the list is empty and says so.
        assertTrue(shown(((View) list.getParent()).findViewById(R.id.ln_count)));
    }

    @Test
    public void aStudentDeletedOnAnotherScreenGetsTheServersMessage() throws Exception {
        login();
        ListView list = loaded(page(openUsers(), UserList.class));
        // A second Users screen with its own list deletes the first student, leaving the first
        // screen's rows stale.
        ListView other = loaded(page(openUsers(), UserList.class));
        shownRow(other, 0).findViewById(R.id.btn_user_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> other.getCount() == 5);
        View stale = shownRow(list, 0); // still shown on the first screen

        // The toast is reset before each action so each wait sees that action's own not-found
        // message, for details, group change and delete in turn.
        ShadowToast.reset();
        stale.findViewById(R.id.btn_user_details).performClick();
        waitForToast("دانش پژوه یافت نشد");

        ShadowToast.reset();
        stale.findViewById(R.id.btn_user_group_change).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        waitFor(() -> ((Spinner) change.findViewById(R.id.sp_group)).getAdapter() != null);
        change.findViewById(R.id.btn_update_group).performClick();
        waitForToast("دانش پژوه یافت نشد");

        ShadowToast.reset();
        stale.findViewById(R.id.btn_user_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("دانش پژوه یافت نشد");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The failed delete must leave the first screen's list unchanged at 6.
        assertEquals(6, list.getCount());
    }

    @Test
    public void groupsAreListedAndRenamedInPlace() throws Exception {
        login();
        ListView list = loaded(page(openUsers(), UserGroup.class));
        // Four groups; an unnamed group shows a placeholder name and opens its edit dialog with an
        // empty field.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("گروه 1", text(shownRow(list, 0), R.id.tv_group_id));
        assertEquals("ثبت نشده", text(shownRow(list, 2), R.id.tv_group_name));

        shownRow(list, 2).findViewById(R.id.btn_edit_group).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        // From this page the edit dialog shows the name field and hides the lesson row.
        assertTrue(shown(edit.findViewById(R.id.ln_text_name_group)));
        assertFalse(shown(edit.findViewById(R.id.ln_lesson)));
        assertEquals("", text(edit, R.id.txt_group_name));
        edit.findViewById(R.id.img_di_close).performClick();

        View first = shownRow(list, 0);
        first.findViewById(R.id.btn_edit_group).performClick();
        edit = ShadowDialog.getLatestDialog();
        EditText name = edit.findViewById(R.id.txt_group_name);
        assertEquals("کلاس کنکور تجربی", name.getText().toString());
        // An empty name is refused with a toast, the dialog stays open and the row keeps its old
        // name.
        name.setText("");
        edit.findViewById(R.id.btn_update_group).performClick();
        waitForToast("لطفا نام گروه را وارد کنید");
        assertTrue(edit.isShowing());
        assertEquals("کلاس کنکور تجربی", text(first, R.id.tv_group_name));

        name.setText("کلاس جدید");
        edit.findViewById(R.id.btn_update_group).performClick();
        // edit was reassigned above, so the lambda needs this final copy.
        Dialog editing = edit;
        waitFor(() -> !editing.isShowing());
        assertEquals("کلاس جدید", text(first, R.id.tv_group_name));
        // A row drawn again, as when the list scrolls, shows the new name too.
        assertEquals("کلاس جدید", text(row(list, 0), R.id.tv_group_name));
    }

    @Test
    public void aFailedRequestClosesItsDialogAndSaysSoAndUpdateWaitsForTheGroups() throws Exception {
        login();
        Users users = openUsers();
        ListView students = loaded(page(users, UserList.class));
        ListView groups = loaded(page(users, UserGroup.class));
        // The server stops only after both pages have loaded, so just the edit and group-change
        // requests below fail.
        waitForLoaded();
        server.stop();

        View first = shownRow(groups, 0);
        first.findViewById(R.id.btn_edit_group).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.txt_group_name)).setText("کلاس جدید");
        edit.findViewById(R.id.btn_update_group).performClick();
        waitForFailure();
        // The failed rename leaves the shown name as it was.
        assertEquals("کلاس کنکور تجربی", text(first, R.id.tv_group_name));

        // The group list can't come: update sends nothing.
        shownRow(students, 0).findViewById(R.id.btn_user_group_change).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        change.findViewById(R.id.btn_update_group).performClick();
        // With no groups loaded, update raises the pick-a-group toast, keeps the dialog open and
        // opens no other dialog.
        assertEquals("گروه مورد نظر را انتخاب کنید", ShadowToast.getTextOfLatestToast());
        assertTrue(change.isShowing());
        assertSame(change, ShadowDialog.getLatestDialog());

        ShadowToast.reset();
        // Opening Users again with the server stopped must also report the failure.
        openUsers();
        waitForFailure();
    }

    @Test
    public void onlineStudentsShowWithTheirAvatars() throws Exception {
        login();
        Users users = openUsers();
        ((TabLayout) users.findViewById(R.id.tabs)).getTabAt(2).select();
        ListView list = loaded(page(users, UserListOnline.class));
        assertEquals(3, list.getAdapter().getCount());
        View first = shownRow(list, 0);
        assertEquals("1- مریم احمدی", text(first, R.id.tv_student));
        assertEquals("آخرین بازدید: 1403/09/21 20:05", text(first, R.id.tv_date));
        assertEquals("Android - Xiaomi Redmi Note 10", text(first, R.id.tv_device));
        assertEquals("3- زهرا محمدی", text(shownRow(list, 2), R.id.tv_student));
        ImageView avatar = first.findViewById(R.id.avatar);
        // The avatar arrives after the row, so it waits for a drawable before checking the
        // bitmap's width of 48.
        waitFor(() -> avatar.getDrawable() != null);
        assertEquals(48, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth()); // stubs/avatar.png
    }

    @Test
    public void anEmptyAnswerShowsTheNoticeOnEveryTab() throws Exception {
        login("teacher", "wrong"); // the stand-in then answers every list with its "false" element
        Users users = openUsers();
        ((TabLayout) users.findViewById(R.id.tabs)).getTabAt(2).select();
        // The same checks run on each of the three pages: its empty notice shows and its list has
        // no rows.
        for (Class<? extends Fragment> type : new Class[]{UserList.class, UserGroup.class, UserListOnline.class}) {
            Fragment page = page(users, type);
            ListView list = loaded(page);
            assertTrue(shown(page.getView().findViewById(R.id.ln_count)));
            assertEquals(0, list.getCount());
        }
    }

    @Test
    public void offlineShowsRetryWhichRestartsTheScreen() throws Exception {
        login();
        goOffline();
        // Users started while offline must offer a retry that restarts the screen.
        assertRetryRestarts(openUsers());
    }
}
