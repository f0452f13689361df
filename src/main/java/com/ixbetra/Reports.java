package com.ixbetra;

import androidx.fragment.app.Fragment;

/**
 * Tabs of the exam search, the results by test and the question analysis.
 */
public class Reports extends TabsActivity {

    @Override
    protected String title() {
        return "گزارش ها";
    }

    @Override
    protected String[] labels() {
        return new String[]{"گزارش آزمون ها", "نتایج هر آزمون", "تحلیل سوال ها"};
    }

    @Override
    protected String[] gototabs() {
        return new String[]{"tab1", "tab2", "tab3"};
    }

    @Override
    protected Fragment page(int position) {
        switch (position) {
            case 0:
                return new ReportAllExam();
            case 1:
                return new ReportChart();
            case 2:
                return new ReportTestQuestion();
            default:
                return null;
        }
    }
}
