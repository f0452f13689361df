/*
 * Drives MainActivity under Robolectric through login and its menu. The first test starts with no
 * stored user. A login with only the username filled is refused with a toast and writes nothing. A
 * complete login stores one user row and swaps the login layout for the menu. Each menu button
 * must then start its own screen, which is run until its first loading dialog closes. The second
 * test logs in through AppTest beforehand and expects the menu at once.
 */
package com.ixbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    /**
     * Counts the rows that DbHelper.query_user returns and closes the helper afterwards. The test
     * uses it to prove that a refused login writes 0 rows and an accepted one writes exactly 1.
     */
    private int storedUsers() {
        DbHelper mydb = new DbHelper(context);
        Cursor cursor = mydb.query_user();
        int count = cursor.getCount();
        mydb.close();
        return count;
    }

    @Test
    public void refusesAnEmptyFieldThenStoresTheLoginAndOpensEveryScreen() throws Exception {
        MainActivity main = start(MainActivity.class);
        assertTrue(shown(main.findViewById(R.id.ln_login)));
        assertFalse(shown(main.findViewById(R.id.ln_menu)));

        ((EditText) main.findViewById(R.id.txt_username)).setText("teacher");
        main.findViewById(R.id.btn_login).performClick();
        assertEquals("لطفا نام کاربری و رمز عبور را وارد نمایید", ShadowToast.getTextOfLatestToast());
        assertEquals(0, storedUsers());

        ((EditText) main.findViewById(R.id.txt_password)).setText("1234");
        main.findViewById(R.id.btn_login).performClick();
        assertEquals(1, storedUsers());
        assertTrue(shown(main.findViewById(R.id.ln_menu)));
        assertFalse(shown(main.findViewById(R.id.ln_login)));

        // buttons and screens are parallel arrays: the button at index i must start the activity
        // at screens[i], so both arrays must keep the same order and length.
        int[] buttons = {R.id.btn_messages, R.id.btn_objection, R.id.btn_pay, R.id.btn_reports, R.id.btn_users};
        Class<?>[] screens = {Messages.class, ObjectionQuestion.class, Pay.class, Reports.class, Users.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Starts the intent that MainActivity produced rather than a new one, so the screen
            // receives whatever extras the button put on it.
            start(screens[i].asSubclass(android.app.Activity.class), next);
            // The screen's first answer from the stand-in arrives and is shown without a crash.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void aStoredLoginGoesStraightToTheMenu() {
        login();
        MainActivity main = start(MainActivity.class);
        assertTrue(shown(main.findViewById(R.id.ln_menu)));
        assertFalse(shown(main.findViewById(R.id.ln_login)));
    }
}
