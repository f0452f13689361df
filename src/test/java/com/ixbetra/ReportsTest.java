/*
 * Tests the Reports screen and its ResultExam report card under Robolectric by clicking views as a
 * user would, then checking the text, dialogs, toasts and started Intents that follow. The page
 * helper logs in, opens Reports through MainActivity's button, moves the ViewPager to one fragment
 * and waits for it to load. The search, picker and row helpers then act on that fragment's view.
 * page stores the activity in the reports field and tapOpens reads it, so tapOpens works only
 * after page in the same test. Dialogs are fetched with ShadowDialog.getLatestDialog, so each step
 * reads the dialog its own click just opened.
 */
package com.ixbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.PieChart;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReportsTest extends AppTest {

    /**
     * Fragment classes in tab order, indexed by ViewPager position; the first test checks that the
     * adapter builds exactly these types at positions 0 to 2.
     */
    private static final Class<?>[] PAGES = {ReportAllExam.class, ReportChart.class, ReportTestQuestion.class};
    /**
     * Set by each page call and read by tapOpens to fetch the next started activity; it stays null
     * in tests that never call page.
     */
    private Reports reports;

    /** Opens Reports from MainActivity's button, as a user does, moves to a page and returns its view. */
    private View page(int position, String password) throws Exception {
        // The password is a parameter so noTestsShowsItsToastAndAnEmptyPicker can log in with a
        // wrong one and get the empty answer.
        login("teacher", password);
        reports = start(Reports.class, fromMain(R.id.btn_reports));
        ((ViewPager) reports.findViewById(R.id.container)).setCurrentItem(position);
        // asSubclass turns the Class<?> from PAGES into a Fragment class for the typed lookup; it
        // would throw ClassCastException for an entry that is not a Fragment.
        Fragment page = page(reports, PAGES[position].asSubclass(Fragment.class));
        // Waits after the move so the fragment has finished loading before the caller reads its
        // view.
        waitForLoaded();
        return page.getView();
    }

    /** Opens an exam's report card with the Intent that ReportChart and ReportAllExam make. */
    private ResultExam card(String examId) throws Exception {
        // Skips Reports and sets only the exam_id extra, the same extra that tapOpens checks the
        // lists send.
        ResultExam card = start(ResultExam.class, new Intent().putExtra("exam_id", examId));
        waitForLoaded();
        return card;
    }

    private static String html(View web) {
        // Reads the HTML from the WebView shadow's latest loadDataWithBaseURL call, so only
        // content loaded that way is seen.
        return shadowOf((WebView) web).getLastLoadDataWithBaseURL().data;
    }

    private void select(Dialog dialog, int spinner, int position, int shows) throws Exception {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        // The next section appears only after the selection is handled, so this waits for the view
        // with id shows to become visible before the caller counts its spinner.
        waitFor(() -> shown(dialog.findViewById(shows)));
    }

    private static int count(Dialog dialog, int spinner) {
        return ((Spinner) dialog.findViewById(spinner)).getCount();
    }

    /** Taps a row and checks that it opened the given exam's report card. */
    private void tapOpens(ListView list, int i, String examId) {
        // The row view, position and id are all i; performItemClick runs the list's item click
        // listener with those values.
        list.performItemClick(row(list, i), i, i);
        // getNextStartedActivity removes the intent from the shadow's queue, so each call checks a
        // newly started activity and not an earlier one.
        Intent next = shadowOf(reports).getNextStartedActivity();
        assertEquals(ResultExam.class.getName(), next.getComponent().getClassName());
        assertEquals(examId, next.getStringExtra("exam_id"));
    }

    /** Picks a page's test from its picker, as a user does, and waits for its answer. */
    private void pickTest(View view, int test) throws Exception {
        view.findViewById(R.id.tv_select_test).performClick();
        // The list comes from the latest dialog, which is the picker the click above opened.
        ListView tests = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Position test indexes the picker's unfiltered list; tapping it sets the page's test and
        // starts the load that waitForLoaded waits for.
        tests.performItemClick(row(tests, test), test, test);
        waitForLoaded();
    }

    /** Checks that the report card went back to Reports on tab1. */
    private static void assertBackOnTab1(ResultExam card) {
        // The card must leave by starting Reports; the tab1 extra is the value that
        // threeTabsInTheAppFontAndGototabPicksThePage shows selects position 0.
        Intent back = shadowOf(card).getNextStartedActivity();
        assertEquals(Reports.class.getName(), back.getComponent().getClassName());
        assertEquals("tab1", back.getStringExtra("gototab"));
    }

    private Dialog openSearch(View view) throws Exception {
        view.findViewById(R.id.btn_search).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        // Waits until the test type spinner holds its four entries, so callers can pick positions
        // 1 to 3 without racing the load.
        waitFor(() -> count(search, R.id.sp_test_type) == 4);
        return search;
    }

    @Test
    public void threeTabsInTheAppFontAndGototabPicksThePage() throws Exception {
        page(0, "1234");
        ViewPager pager = reports.findViewById(R.id.container);
        TabLayout tabs = reports.findViewById(R.id.tabs);
        // The action bar title is a custom TextView, and its typeface is the reference that every
        // tab label must share by identity, not just by equality.
        TextView title = (TextView) reports.getSupportActionBar().getCustomView();
        assertNotNull(title.getTypeface());
        String[] labels = {"گزارش آزمون ها", "نتایج هر آزمون", "تحلیل سوال ها"};
        assertEquals(3, tabs.getTabCount());
        for (int i = 0; i < 3; i++) {
            TextView tab = (TextView) tabs.getTabAt(i).getCustomView();
            assertEquals(labels[i], tab.getText().toString());
            assertSame(title.getTypeface(), tab.getTypeface());
            // instantiateItem asks the pager's adapter for the fragment at position i, whose class
            // must match PAGES in the same order.
            assertSame(PAGES[i], pager.getAdapter().instantiateItem(pager, i).getClass());
        }
        assertEquals(0, pager.getCurrentItem());
        // Each extra value tabN starts a fresh Reports that must open on position N-1; for
        // example, tab3 opens position 2, the question page.
        for (int i = 1; i <= 3; i++) {
            Reports opened = start(Reports.class, new Intent().putExtra("gototab", "tab" + i));
            assertEquals(i - 1, currentPage(opened));
        }
    }

    @Test
    public void examSearchListsMatchingStudentsWithTheirQuestionBoxAndTests() throws Exception {
        View view = page(0, "1234");
        Dialog search = openSearch(view);
        // Searching before a type is chosen must raise the prompt toast and leave the dialog open.
        search.findViewById(R.id.btn_search_advance).performClick();
        assertEquals("لطفا نوع آزمون را انتخاب کنید", ShadowToast.getTextOfLatestToast());
        assertTrue(search.isShowing());

        // Type 1 goes through lesson, then group, then student, and each row appears only after
        // the previous pick; the next test checks that type 3 skips the lesson row.
        select(search, R.id.sp_test_type, 1, R.id.ln_lesson);
        assertEquals(3, count(search, R.id.sp_lesson));
        select(search, R.id.sp_lesson, 1, R.id.ln_group);
        assertEquals(3, count(search, R.id.sp_group));
        // Before a group is picked, the student spinner holds 4 entries; picking group 1 drops it
        // to 3, so the student list follows the group filter.
        waitFor(() -> count(search, R.id.sp_student) == 4);
        select(search, R.id.sp_group, 1, R.id.ln_student);
        waitFor(() -> count(search, R.id.sp_student) == 3);
        search.findViewById(R.id.btn_search_advance).performClick();
        waitForLoaded();
        ListView list = view.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("علی رضایی", text(first, R.id.tv_fullname));
        assertEquals("گروه: کلاس کنکور تجربی", text(first, R.id.tv_group));
        assertEquals(" تعداد آزمون: 1", text(first, R.id.tv_count_test));
        assertEquals(" رشته تحصیلی: علوم تجربی", text(first, R.id.tv_field));
        assertEquals("مریم احمدی", text(row(list, 1), R.id.tv_fullname));

        first.findViewById(R.id.btn_q_box).performClick();
        Dialog box = ShadowDialog.getLatestDialog();
        // The question box dialog is ready once its loading layout hides; only then is its WebView
        // HTML read.
        waitFor(() -> !shown(box.findViewById(R.id.lnl_box_load)));
        assertTrue(html(box.findViewById(R.id.wb_analize)).contains("جعبه مرور سوالات علی رضایی"));

        first.findViewById(R.id.btn_show_test).performClick();
        ListView exams = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The exam list dialog gets its adapter only after a request, so it waits for a non-null
        // adapter before counting.
        waitFor(() -> exams.getAdapter() != null);
        assertEquals(1, exams.getAdapter().getCount());
        assertEquals("آزمون کد 101 - درس زیست شناسی", text(row(exams, 0), R.id.tv_test_id));
        // The exam row must start ResultExam with exam id 501, the same id later tests open
        // directly with card.
        tapOpens(exams, 0, "501");
    }

    @Test
    public void anotherTypeLoadsGroupsDirectlyAndAnEmptySearchShowsItsMessage() throws Exception {
        View view = page(0, "1234");
        Dialog search = openSearch(view);
        // Type 3 has no lesson step: the group row shows at once with 5 entries and the lesson row
        // stays hidden.
        select(search, R.id.sp_test_type, 3, R.id.ln_group);
        assertFalse(shown(search.findViewById(R.id.ln_lesson)));
        assertEquals(5, count(search, R.id.sp_group));
        waitFor(() -> count(search, R.id.sp_student) == 3);
        search.findViewById(R.id.btn_search_advance).performClick();
        waitForLoaded();
        ListView list = view.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("مریم احمدی", text(row(list, 1), R.id.tv_fullname));

        Dialog again = openSearch(view);
        select(again, R.id.sp_test_type, 2, R.id.ln_lesson);
        select(again, R.id.sp_lesson, 1, R.id.ln_group);
        // Type 2 with lesson 1 has no students, so a toast arrives before search is pressed, and
        // pressing search then reports that nothing matched.
        waitForToast("دانش پژوهی با این مشخصات آزمون نداده است");
        again.findViewById(R.id.btn_search_advance).performClick();
        waitForToast("نتیجه‌ای با این مشخصات یافت نشد");
    }

    @Test
    public void reportByTestFiltersThePickerAndListsEachStudentsResult() throws Exception {
        View view = page(1, "1234");
        view.findViewById(R.id.tv_select_test).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView tests = picker.findViewById(R.id.list);
        assertEquals(4, tests.getAdapter().getCount());
        ((EditText) picker.findViewById(R.id.txt_search)).setText("شیمی");
        waitFor(() -> tests.getAdapter().getCount() == 1);
        tests.performItemClick(row(tests, 0), 0, 0);
        // The chosen title is shown on the page straight after the tap, before the results load.
        assertEquals("آزمون شیمی مول - 102", text(view, R.id.tv_select_test));
        waitForLoaded();
        ListView list = view.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("علی رضایی", text(row(list, 0), R.id.tv_fullname));
        assertEquals("فاطمه موسوی", text(row(list, 1), R.id.tv_fullname));
        // Row 1 must open exam 505, the card that
        // reportCardShowsTheExamAndBackReturnsToReportsTab1 reads.
        tapOpens(list, 1, "505");
    }

    @Test
    public void noTestsShowsItsToastAndAnEmptyPicker() throws Exception {
        // A wrong password gets the empty answer, so the page raises the no-tests toast and its
        // picker opens empty.
        View view = page(1, "wrong");
        assertEquals("آزمونی تا کنون برگزار نشده است", ShadowToast.getTextOfLatestToast());
        view.findViewById(R.id.tv_select_test).performClick();
        assertEquals(0, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void questionAnalysisPagesThroughTheQuestions() throws Exception {
        View view = page(2, "1234");
        pickTest(view, 0);
        View back = view.findViewById(R.id.arr_back), next = view.findViewById(R.id.arr_next);
        ViewGroup boxes = view.findViewById(R.id.ln_answer);
        assertEquals(3, boxes.getChildCount());
        // Step 0 taps nothing and checks question 1; next, the third answer box, then back move to
        // questions 2, 3 and 2, so a box jumps straight to its own question.
        View[] taps = {null, next, boxes.getChildAt(2), back};
        int[] pages = {1, 2, 3, 2};
        String[] questions = {"ساخت پروتئین", "واحد ساختاری", "DNA"};
        for (int s = 0; s < taps.length; s++) {
            if (taps[s] != null) taps[s].performClick();
            int n = pages[s];
            assertEquals(String.valueOf(n), text(view, R.id.tv_status_counter));
            // The back arrow shows only after question 1 and the next arrow only before question
            // 3; on question 3, for example, next is hidden.
            assertEquals(n > 1, shown(back));
            assertEquals(n < 3, shown(next));
            assertTrue(html(view.findViewById(R.id.wb_question)).contains(questions[n - 1]));
            // The analysis title loads after the question, so it waits until the title starts with
            // this question's number.
            waitFor(() -> text(view, R.id.txt_title_load).startsWith("تحلیل سوال " + n + ":"));
        }
        // Tapping the analysis title opens a dialog whose HTML must include a participant count of
        // 3.
        view.findViewById(R.id.txt_title_load).performClick();
        assertTrue(html(ShadowDialog.getLatestDialog().findViewById(R.id.wb_analize)).contains("تعداد شرکت کنندگان: 3"));
    }

    @Test
    public void aTestWithoutQuestionsKeepsTheShownTestAndItsArrowsInBounds() throws Exception {
        // Rewrites the seeded JSON so the questions array after that time_show_answer value
        // becomes empty, and its former contents move under an old key.
        reseed("\"time_show_answer\": \"1403/09/25\", \"questions\": [", "\"time_show_answer\": \"1403/09/25\", \"questions\": [], \"old\": [");
        View view = page(2, "1234");
        pickTest(view, 0);
        // Test 0 loads three questions first; the empty test 1 must then raise its toast and leave
        // them shown, so two taps on next reach 3 and hide the arrow instead of going past the
        // end.
        pickTest(view, 1);
        assertEquals("این آزمون سوالی ندارد", ShadowToast.getTextOfLatestToast());
        View next = view.findViewById(R.id.arr_next);
        next.performClick();
        next.performClick();
        assertEquals("3", text(view, R.id.tv_status_counter));
        assertFalse(shown(next));
    }

    @Test
    public void aFailedRequestClosesItsLoadingDialogAndSaysSo() throws Exception {
        View view = page(1, "1234");
        view.findViewById(R.id.tv_select_test).performClick();
        ListView tests = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // After the server stops, every later request fails; the checks cover the report-by-test
        // load, the report card and the question page in turn.
        server.stop();
        tests.performItemClick(row(tests, 0), 0, 0);
        waitForFailure();

        // The toast is reset between steps so each FAILED check sees only the toast from its own
        // step.
        ShadowToast.reset();
        card("501");
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        page(2, "1234");
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportCardShowsTheExamAndBackReturnsToReportsTab1() throws Exception {
        login();
        ResultExam card = card("505");
        int[] ids = {R.id.re_date_exam, R.id.re_total_time, R.id.re_answer_correct, R.id.re_answer_wrong,
                R.id.re_answer_empty, R.id.re_res_p, R.id.re_res_n, R.id.re_guess_result_p, R.id.re_guess_result_n};
        String[] values = {"1403/09/15", "07:45", "1", "1", "0", "50", "10", "0", "0"};
        // The card's fields are read through the decor view, with values and ids as parallel
        // arrays checked index by index.
        for (int i = 0; i < ids.length; i++) assertEquals(values[i], text(card.getWindow().getDecorView(), ids[i]));
        assertTrue(shown(card.findViewById(R.id.ln_guess)));
        PieChart pie = card.findViewById(R.id.idPieChart);
        // The three pie entries must equal 1, 1 and 0 exactly (delta 0), the same figures as the
        // correct, wrong and empty fields above.
        for (int i = 0; i < 3; i++) assertEquals(new float[]{1, 1, 0}[i], pie.getData().getDataSet().getEntries().get(i).getVal(), 0);
        assertEquals("نمودار نتیجه", pie.getCenterText());
        assertTrue(html(card.findViewById(R.id.wp_html_answer)).contains("فاطمه موسوی - آزمون شیمی مول"));
        assertEquals("پاسخنامه از تاریخ 1403/09/25 به دانش پژوه نمایش داده می‌شود", ShadowToast.getTextOfLatestToast());

        // Back leaves by starting Reports instead of just finishing, which assertBackOnTab1
        // checks.
        card.onBackPressed();
        assertBackOnTab1(card);
    }

    @Test
    public void reportCardGuessBlockAndToastFollowTheAnswerAndAFailureShowsItsError() throws Exception {
        login();
        // Exam 502 hides the guess block and raises no toast; exam 506 raises a different toast
        // instead.
        assertFalse(shown(card("502").findViewById(R.id.ln_guess)));
        assertNull(ShadowToast.getTextOfLatestToast());
        card("506");
        assertEquals("نمایش پاسخنامه این آزمون برای دانش پژوه غیرفعال است", ShadowToast.getTextOfLatestToast());
        // An unknown id makes the card show an AlertDialog with the server's message; its neutral
        // button closes it and, like back, returns to Reports on tab1.
        ResultExam missing = card("999");
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("کارنامه‌ای با این شناسه یافت نشد", text(error, android.R.id.message));
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> !error.isShowing());
        assertBackOnTab1(missing);
    }

    @Test
    public void offlineTheRetryDialogRestartsTheScreen() throws Exception {
        login();
        goOffline();
        // Each screen is started while offline and must offer a retry that restarts it; tab3 puts
        // Reports on the question page.
        assertRetryRestarts(start(Reports.class, new Intent().putExtra("gototab", "tab3")));
        assertRetryRestarts(start(ResultExam.class, new Intent().putExtra("exam_id", "501")));
    }
}
