package com.ixbetra;

/**
 * Tabs of the exam search, the results by test and the question analysis.
 */
public class Reports extends TabsActivity {

    public Reports() {
        // The three arrays correspond by position, so "gototab" "tab2" opens ReportChart at page
        // 1.
        super("گزارش ها", new String[]{"گزارش آزمون ها", "نتایج هر آزمون", "تحلیل سوال ها"}, new String[]{"tab1", "tab2", "tab3"},
                ReportAllExam.class, ReportChart.class, ReportTestQuestion.class);
    }
}
