/*
 * Entry screen that switches between a login form and a menu of the app's screens. onCreate wires
 * the menu buttons and the login button, then checks DbHelper for a stored login; finding one, or
 * storing a new one, hides the form and shows the menu through show_menu.
 */
package com.ixbetra;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The app's start. With no stored login it asks for a username and password and stores them;
 * then it offers the app's screens.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Paired by index with SCREENS: button i opens screen i, so both arrays must keep the same
     * length and order.
     */
    private static final int[] BUTTONS = {R.id.btn_messages, R.id.btn_objection, R.id.btn_pay, R.id.btn_reports, R.id.btn_users};
    private static final Class<?>[] SCREENS = {Messages.class, ObjectionQuestion.class, Pay.class, Reports.class, Users.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        for (int i = 0; i < BUTTONS.length; i++) {
            // Copied to a final local so each anonymous listener captures its own screen class.
            final Class<?> screen = SCREENS[i];
            findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, screen));
                }
            });
        }

        final EditText txt_username = findViewById(R.id.txt_username);
        final EditText txt_password = findViewById(R.id.txt_password);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = txt_username.getText().toString().trim();
                String password = txt_password.getText().toString().trim();
                // Input is trimmed first, so fields holding only whitespace count as empty.
                if (username.length() == 0 || password.length() == 0) {
                    Toast.makeText(MainActivity.this, "لطفا نام کاربری و رمز عبور را وارد نمایید", Toast.LENGTH_LONG).show();
                } else {
                    // The login is stored as typed, with no request to the server, and the menu is
                    // shown at once.
                    DbHelper mydb = new DbHelper(MainActivity.this);
                    mydb.insert_user(username, password);
                    mydb.close();
                    show_menu();
                }
            }
        });

        // Runs after the listeners are set, so a stored login goes straight to the menu; an empty
        // table leaves the form up.
        DbHelper mydb = new DbHelper(this);
        Cursor cursor = mydb.query_user();
        if (cursor.getCount() > 0) {
            show_menu();
        }
        cursor.close();
        mydb.close();
    }

    private void show_menu() {
        findViewById(R.id.ln_login).setVisibility(View.GONE);
        findViewById(R.id.ln_menu).setVisibility(View.VISIBLE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the context lets Calligraphy apply the default font configured in App to this
        // screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
