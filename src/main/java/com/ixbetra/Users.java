package com.ixbetra;

import androidx.fragment.app.Fragment;

/**
 * Tabs of the students, their groups and the students online.
 */
public class Users extends TabsActivity {

    @Override
    protected String title() {
        return "دانش پژوهان";
    }

    @Override
    protected String[] labels() {
        return new String[]{"دانش پژوهان", "گروه ها", "کاربران آنلاین"};
    }

    @Override
    protected String[] gototabs() {
        return new String[]{"tab1", "tab2", "tab3"};
    }

    @Override
    protected Fragment page(int position) {
        switch (position) {
            case 0:
                return new UserList();
            case 1:
                return new UserGroup();
            case 2:
                return new UserListOnline();
            default:
                return null;
        }
    }
}
