package com.ixbetra;

import androidx.fragment.app.Fragment;

/**
 * Tabs of the debugging earnings and the balance with its settlements.
 */
public class Pay extends TabsActivity {

    @Override
    protected String title() {
        return "امور مالی";
    }

    @Override
    protected String[] labels() {
        return new String[]{"درآمد رفع اشکال", "تسویه حساب"};
    }

    @Override
    protected String[] gototabs() {
        return new String[]{"tab3", "tab4"};
    }

    @Override
    protected Fragment page(int position) {
        switch (position) {
            case 0:
                return new PayDebugging();
            case 1:
                return new PayBalance();
            default:
                return null;
        }
    }
}
