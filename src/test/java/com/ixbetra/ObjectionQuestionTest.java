/*
 * Tests the objection screen. It covers the list with status colours, and the per-row dialog that
 * loads the question into a WebView behind a loading box. Answers can be sent as text or as an
 * image from the gallery or the camera. Other tests cover denied permissions through Dexter and
 * failed or offline loads. A successful send finishes the screen and starts a new copy, which
 * sendAndReload follows through reopen to check that the row now shows the answered status. reseed
 * alters the server's data before login.
 */
package com.ixbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ObjectionQuestionTest extends AppTest {

    /**
     * The status text that both the seeded oldest row and any freshly answered row must show.
     */
    private static final String ANSWERED = "پاسخ داده شد";

    /** Opens the screen from MainActivity's button and waits for the list's answer. */
    private ObjectionQuestion open() throws Exception {
        return reopen(fromMain(R.id.btn_objection));
    }

    private ObjectionQuestion reopen(Intent intent) throws Exception {
        ObjectionQuestion screen = start(ObjectionQuestion.class, intent);
        // The answer may already be in, and the "no item" dialog up over the loading one.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private View row(ObjectionQuestion screen, int i) {
        return row((ListView) screen.findViewById(R.id.list), i);
    }

    /** Taps a row; returns the objection dialog (its question's answer not awaited). */
    private Dialog tap(ObjectionQuestion screen, int i) {
        ((ListView) screen.findViewById(R.id.list)).performItemClick(null, i, i);
        // The dialog opens at once on tap, so it is the latest dialog. Its question is loaded
        // later, behind lnl_box_load.
        return ShadowDialog.getLatestDialog();
    }

    private void send(Dialog objection, String answer) {
        ((EditText) objection.findViewById(R.id.txt_comment)).setText(answer);
        objection.findViewById(R.id.btn_send_text_image).performClick();
    }

    /** Sends, waits for the success toast and returns the restarted screen. */
    private ObjectionQuestion sendAndReload(ObjectionQuestion screen, Dialog objection, String answer) throws Exception {
        send(objection, answer);
        waitForToast("درخواست شما با موفقیت ثبت شد.");
        // A successful send finishes this instance. reopen then starts the new copy from the
        // recorded intent and waits for its list.
        assertTrue(screen.isFinishing());
        return reopen(shadowOf(screen).getNextStartedActivity());
    }

    /** Picks an image through the dialog's button, the chooser and ImagePickerActivity. */
    private void pick(ObjectionQuestion screen, Dialog objection, int option, Intent answer) {
        objection.findViewById(R.id.btn_select_image).performClick();
        // The chooser is taken as the latest dialog right after the click. This only holds when
        // camera and storage permissions are already granted, as the image test does first.
        pickImage(screen, (AlertDialog) ShadowDialog.getLatestDialog(), option, answer);
    }

    @Test
    public void listsEachObjectionWithItsStatusColourAndAnEmptyListReturnsToMain() throws Exception {
        login();
        ObjectionQuestion screen = open();
        // The server holds 3 objections, newest first. Row 0 is pending and coloured colorAccent,
        // and row 2 is answered and coloured greenlight.
        assertEquals(3, ((ListView) screen.findViewById(R.id.list)).getAdapter().getCount());
        View newest = row(screen, 0), oldest = row(screen, 2);
        assertEquals("1403/09/20", text(newest, R.id.date));
        assertEquals("درس : ریاضیات", text(newest, R.id.lesson));
        assertEquals("علی رضایی", text(newest, R.id.q_id));
        assertEquals("کد آزمون : 104", text(newest, R.id.test_id));
        assertEquals("آزمون : آزمون جامع آذر", text(newest, R.id.test_name));
        assertEquals("در انتظار پاسخ", text(newest, R.id.status));
        assertEquals(context.getColor(R.color.colorAccent), ((ColorDrawable) newest.findViewById(R.id.status).getBackground()).getColor());
        assertEquals(ANSWERED, text(oldest, R.id.status));
        assertEquals(context.getColor(R.color.greenlight), ((ColorDrawable) oldest.findViewById(R.id.status).getBackground()).getColor());

        // A wrong password gets an empty list. The screen shows a dialog whose neutral button
        // sends the user back to MainActivity.
        login("teacher", "wrong");
        ObjectionQuestion empty = open();
        AlertDialog none = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(none.isShowing());
        assertEquals("هیچ موردی پیدا نشد ", text(none, android.R.id.message));
        none.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> !none.isShowing());
        assertEquals(MainActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTappedRowShowsItsQuestion() throws Exception {
        login();
        Dialog objection = tap(open(), 0);
        assertTrue(objection.isShowing());
        assertTrue(shown(objection.findViewById(R.id.lnl_box_load)));
        waitFor(() -> !shown(objection.findViewById(R.id.lnl_box_load)));
        // The question arrives as HTML passed to loadDataWithBaseURL. Both the question and the
        // objection's own text must appear in it.
        String html = shadowOf((WebView) objection.findViewById(R.id.wb_answer)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("مقدار sin 30° کدام است؟"));
        assertTrue(html.contains("پاسخ کلید با کتاب درسی فرق دارد."));
        objection.findViewById(R.id.img_di_close).performClick();
        assertFalse(objection.isShowing());
    }

    @Test
    public void aQuestionThatFailsToLoadShowsTheAnswersMessage() throws Exception {
        // Replacing the question id with one the server lacks makes the question request fail, so
        // the loading box stays shown.
        reseed("\"question_id\": 1011", "\"question_id\": 9999");
        login();
        Dialog objection = tap(open(), 0);
        waitForToast("سوال این اعتراض یافت نشد");
        assertTrue(shown(objection.findViewById(R.id.lnl_box_load)));
    }

    @Test
    public void aFailedSendOrListClosesItsDialogAndSaysSo() throws Exception {
        login();
        Dialog objection = tap(open(), 0);
        waitFor(() -> !shown(objection.findViewById(R.id.lnl_box_load)));
        // Stopping the server after the question has loaded makes only the send fail. The
        // objection dialog stays open.
        server.stop();
        send(objection, "کلید درست است.");
        waitForFailure();
        assertTrue(objection.isShowing());

        // Clearing toasts stops waitForFailure for the list load from matching the toast left by
        // the failed send.
        ShadowToast.reset();
        start(ObjectionQuestion.class, fromMain(R.id.btn_objection));
        waitForFailure();
    }

    @Test
    public void aTextAnswerIsSentAndTheObjectionShowsAnswered() throws Exception {
        login();
        ObjectionQuestion screen = open();
        Dialog objection = tap(screen, 0);
        // A whitespace-only answer counts as empty and gets the same toast as no answer; the
        // dialog stays open.
        send(objection, "  ");
        assertEquals("لطفا تصویر یا متن مورد نظر را وارد نمایید", ShadowToast.getTextOfLatestToast());
        assertTrue(objection.isShowing());
        assertEquals(ANSWERED, text(row(sendAndReload(screen, objection, "کلید درست است."), 0), R.id.status));
    }

    @Test
    public void anImageFromTheGalleryOrTheCameraIsSentAlone() throws Exception {
        login();
        // Granting both permissions up front makes the image button open the chooser directly
        // instead of Dexter.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ObjectionQuestion screen = open();
        Dialog objection = tap(screen, 1);
        View delete = objection.findViewById(R.id.btn_file_delete);

        // From the gallery, then dropped again: nothing is left to send.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Option 1 is the gallery. Its result is a content Uri whose bytes are a 40 by 30 PNG
        // registered with the content resolver.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(context.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        pick(screen, objection, 1, new Intent().setData(photo));
        assertTrue(shown(delete));
        delete.performClick();
        assertFalse(shown(delete));
        // With the picked image deleted and an empty text, nothing is left to send, so the
        // empty-answer toast appears.
        send(objection, "");
        assertEquals("لطفا تصویر یا متن مورد نظر را وارد نمایید", ShadowToast.getTextOfLatestToast());

        // From the camera: the image alone answers the objection.
        pick(screen, objection, 0, new Intent().putExtra("data", Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));
        assertTrue(shown(delete));
        // The image alone is enough: after the reload, row 1, the row that was tapped, shows the
        // answered status.
        assertEquals(ANSWERED, text(row(sendAndReload(screen, objection, ""), 1), R.id.status));
    }

    @Test
    public void withoutPermissionNoImageIsPicked() throws Exception {
        login();
        ObjectionQuestion screen = open();
        Dialog objection = tap(screen, 0);
        objection.findViewById(R.id.btn_select_image).performClick();
        Intent ask = shadowOf(screen).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
        // Both asked permissions are denied, one result per entry.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        waitForToast("دسترسی داده نشد!");
        assertTrue(dexter.isFinishing());
        // After the denial no chooser opened, so the objection dialog is still the latest dialog.
        assertSame(objection, ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineTheRetryDialogRestartsTheScreen() throws Exception {
        login();
        goOffline();
        assertRetryRestarts(start(ObjectionQuestion.class, fromMain(R.id.btn_objection)));
    }
}
