package com.ixbetra;

/**
 * Tabs of the debugging earnings and the balance with its settlements.
 */
public class Pay extends TabsActivity {

    public Pay() {
        // Labels, gototab values and pages correspond by position, so "tab4" opens PayBalance.
        super("امور مالی", new String[]{"درآمد رفع اشکال", "تسویه حساب"}, new String[]{"tab3", "tab4"},
                PayDebugging.class, PayBalance.class);
    }
}
