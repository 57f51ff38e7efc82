/*
 * Sorts member lists into letter sections for display.
 */
package com.quavator.foshan.util;

import com.quavator.foshan.Bean.GroupUsers;

import java.util.Comparator;

/**
 * Orders group members by their sort letter, "#" last.
 */
public class PinyinComparator1 implements Comparator<GroupUsers.DataBean.UsersBean> {
    @Override
    public int compare(GroupUsers.DataBean.UsersBean o1, GroupUsers.DataBean.UsersBean o2) {
        boolean h1 = "#".equals(o1.getSortLetters()), h2 = "#".equals(o2.getSortLetters());
        if (h1 || h2) {
            return h1 == h2 ? 0 : (h1 ? 1 : -1);
        }
        // Plain String order, so upper-case letters come before lower-case ones; a null sort
        // letter here throws NullPointerException.
        return o1.getSortLetters().compareTo(o2.getSortLetters());
    }
}
