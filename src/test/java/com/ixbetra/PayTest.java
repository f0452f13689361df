/*
 * Tests the Pay screen's two pages, PayDebugging and PayBalance. PayDebugging shows earnings with
 * one row per student. PayBalance shows figures, a settlement history and a settlement button.
 * Pages fill asynchronously, so loaded waits until either the list gets an adapter or the empty
 * notice appears. Other checks cover the tab fonts and that gototab "tab4" selects the balance
 * page. The settlement flow goes through a confirm dialog and a request, then Pay restarts on the
 * balance tab. Refused, failed, offline and empty answers are covered too.
 */
package com.ixbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PayTest extends AppTest {

    private static final String LIMIT = "برای تسویه حساب مبلغ درآمد شما بایستی بیشتر از 20000 باشد تومان";

    /** Opens Pay from MainActivity's button, as the user does. */
    private Pay openPay() {
        return start(Pay.class, fromMain(R.id.btn_pay));
    }

    private View view(Fragment page, int id) {
        return page.getView().findViewById(id);
    }

    /** Waits for the page's answer: its list filled or its empty notice shown. */
    private ListView loaded(Fragment page) throws Exception {
        ListView list = (ListView) view(page, R.id.list);
        // An empty answer leaves the adapter null and shows ln_count, so either condition ends the
        // wait.
        waitFor(() -> list.getAdapter() != null || shown(view(page, R.id.ln_count)));
        return list;
    }

    /** The texts of row i's views, joined by "|". */
    private String row(ListView list, int i, int... ids) {
        View row = row(list, i);
        StringBuilder s = new StringBuilder();
        // The separator is added only after the first text. For example, three views reading a
        // name, 30 and 15000 give the name then "|30|15000".
        for (int id : ids) s.append(s.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
        return s.toString();
    }

    private String balanceRow(ListView list, int i) {
        return row(list, i, R.id.tv_date_request, R.id.tv_date_check, R.id.tv_price, R.id.tv_status);
    }

    /** Taps the settlement button and answers the confirm dialog. */
    private void requestSettlement(PayBalance balance, boolean yes) {
        view(balance, R.id.btn_request_balance).performClick();
        // The confirm dialog is a framework AlertDialog rather than an AppCompat one, so
        // ShadowAlertDialog finds it.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals("آیا مطمئن به تسویه حساب می باشید؟", shadowOf(confirm).getMessage().toString());
        confirm.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the button click posted, such as closing the dialog
        // and starting the request, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void payShowsBothTabsInTheAppFontAndTab4OpensTheBalance() throws Exception {
        login();
        Pay pay = openPay();
        TabLayout tabs = pay.findViewById(R.id.tabs);
        ViewPager pager = pay.findViewById(R.id.container);
        assertEquals(2, tabs.getTabCount());
        String[] labels = {"درآمد رفع اشکال", "تسویه حساب"};
        // The title's font, loaded from the app's fonts/IRANSansWeb.ttf.
        Typeface font = ((TextView) pay.getSupportActionBar().getCustomView()).getTypeface();
        // A loaded custom font must be neither null nor the default typeface. Each tab's label
        // must use that same typeface.
        assertTrue(font != null && font != Typeface.DEFAULT);
        for (int i = 0; i < 2; i++) {
            TextView tab = (TextView) tabs.getTabAt(i).getCustomView();
            assertEquals(labels[i], tab.getText().toString());
            assertEquals(font, tab.getTypeface());
        }
        assertEquals(0, pager.getCurrentItem());

        // Although Pay has only 2 tabs, gototab "tab4" maps to page index 1, the balance page.
        Pay balanceTab = start(Pay.class, new Intent().putExtra("gototab", "tab4"));
        assertEquals(1, currentPage(balanceTab));
        assertEquals(1, ((TabLayout) balanceTab.findViewById(R.id.tabs)).getSelectedTabPosition());
        loaded(page(balanceTab, PayBalance.class));
    }

    @Test
    public void balanceShowsTheFiguresAndTheSettlementHistory() throws Exception {
        login();
        PayBalance balance = page(openPay(), PayBalance.class);
        ListView list = loaded(balance);
        assertEquals("31000", text(balance.getView(), R.id.tv_price_debugging));
        assertEquals("24000", text(balance.getView(), R.id.tv_price_discount));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("1403/08/10|1403/08/12|4000|پرداخت شده", balanceRow(list, 0));
        assertEquals("1403/07/01|1403/07/03|6000|پرداخت شده", balanceRow(list, 1));
        assertFalse(shown(view(balance, R.id.ln_count)));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settlementAsksSendsTheBalanceAndReopensPayOnTheBalanceTab() throws Exception {
        login();
        Pay pay = openPay();
        PayBalance balance = page(pay, PayBalance.class);
        loaded(balance);

        // Answering no closes the confirm dialog and does nothing else: no progress dialog opens
        // and no toast appears.
        requestSettlement(balance, false);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(ShadowToast.getTextOfLatestToast());

        requestSettlement(balance, true);
        waitForToast("درخواست تسویه حساب به مبلغ 45000 تومان ثبت شد");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent next = shadowOf(pay).getNextStartedActivity();
        assertEquals(Pay.class.getName(), next.getComponent().getClassName());
        assertEquals("tab4", next.getStringExtra("gototab"));

        Pay again = start(Pay.class, next);
        assertEquals(1, currentPage(again));
        PayBalance after = page(again, PayBalance.class);
        ListView list = loaded(after);
        assertEquals(3, list.getAdapter().getCount());
        // The new request is listed first with a date in the form of four digits, two digits and
        // two digits. It has "-" for the check date, the amount 45000 and the pending status.
        assertTrue(balanceRow(list, 0).matches("\\d{4}/\\d\\d/\\d\\d\\|-\\|45000\\|در انتظار بررسی"));

        // The balance is now 0, under the server's limit of 20000: the toast, and nothing is sent.
        requestSettlement(after, true);
        assertEquals(LIMIT, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void aFailedSettlementClosesItsDialogAndSaysSo() throws Exception {
        login();
        PayBalance balance = page(openPay(), PayBalance.class);
        // The settlement request must fail on its own, so the server is stopped only after the
        // loads have finished.
        waitForLoaded();
        server.stop();
        requestSettlement(balance, true);
        waitForFailure();
    }

    @Test
    public void debuggingShowsTheSummaryAndARowPerStudent() throws Exception {
        login();
        PayDebugging debugging = page(openPay(), PayDebugging.class);
        ListView list = loaded(debugging);
        assertEquals("62 سوال ", text(debugging.getView(), R.id.tv_count_answer));
        assertEquals("31000", text(debugging.getView(), R.id.tv_price));
        assertEquals(3, list.getAdapter().getCount());
        int[] ids = {R.id.tv_student, R.id.tv_date_register, R.id.tv_price};
        assertEquals("علی رضایی|30|15000", row(list, 0, ids));
        assertEquals("مریم احمدی|20|10000", row(list, 1, ids));
        assertEquals("زهرا محمدی|12|6000", row(list, 2, ids));
        assertFalse(shown(view(debugging, R.id.ln_count)));
    }

    @Test
    public void offlineShowsTheRetryDialogAndRetryRestartsPay() throws Exception {
        login();
        Pay pay = start(Pay.class, new Intent().putExtra("gototab", "tab4"));
        PayBalance balance = page(pay, PayBalance.class);
        loaded(balance);
        goOffline();
        // The network is checked again when a settlement is confirmed.
        requestSettlement(balance, true);
        // The retry dialog must restart Pay both after the failed settlement and when Pay is
        // opened fresh while offline.
        assertRetryRestarts(pay);
        assertRetryRestarts(openPay());
    }

    @Test
    public void emptyAnswersShowTheEmptyNoticeAndKeepTheSummary() throws Exception {
        // A wrong login gets the stand-in's empty answers.
        login("teacher", "0000");
        Pay pay = openPay();
        PayBalance balance = page(pay, PayBalance.class);
        PayDebugging debugging = page(pay, PayDebugging.class);
        for (Fragment page : new Fragment[]{balance, debugging}) {
            ListView list = loaded(page);
            assertTrue(shown(view(page, R.id.ln_count)));
            assertNull(list.getAdapter());
        }
        // Even with empty lists, the summary fields show "0" rather than staying blank.
        assertEquals("0", text(debugging.getView(), R.id.tv_count_answer));
        assertEquals("0", text(balance.getView(), R.id.tv_price_debugging));
    }

    @Test
    public void aRefusedSettlementShowsTheServersMessageAndStays() throws Exception {
        login();
        PayBalance first = page(openPay(), PayBalance.class);
        // Both Pay instances load before either one settles, so the second still holds the balance
        // from before the first settlement.
        Pay stale = openPay();
        PayBalance second = page(stale, PayBalance.class);
        loaded(first);
        loaded(second);
        requestSettlement(first, true);
        waitForToast("درخواست تسویه حساب به مبلغ 45000 تومان ثبت شد");
        // Consumes any started activity already recorded for stale, so the final assertNull
        // reflects only the refused request.
        shadowOf(stale).getNextStartedActivity();

        // The second screen still holds the old balance: the server refuses it.
        requestSettlement(second, true);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The stale request is still sent, so a progress dialog opens; it closes when the server's
        // refusal arrives as a toast.
        assertTrue(loading instanceof ProgressDialog);
        waitForToast("مبلغ درخواستی (45000) از موجودی (0) بیشتر است");
        assertFalse(loading.isShowing());
        assertNull(shadowOf(stale).getNextStartedActivity());
    }
}
