package com.ixbetra;

/**
 * Tabs of the students, their groups and the students online.
 */
public class Users extends TabsActivity {

    public Users() {
        super("دانش پژوهان", new String[]{"دانش پژوهان", "گروه ها", "کاربران آنلاین"}, new String[]{"tab1", "tab2", "tab3"},
                UserList.class, UserGroup.class, UserListOnline.class);
    }
}
