/*
 * Describes the shape of the group-members response. The outer object wraps a DataBean, whose
 * users list holds one UsersBean per member. GroupUsers and DataBean have only getters, so data
 * and users stay null unless they are filled from outside these classes.
 */
package com.quavator.foshan.Bean;

import java.util.List;

/**
 * getGroupUserByGroupId 的返回：{status, data:{users:[...]}}
 */
public class GroupUsers {
    private DataBean data;

    public DataBean getData() { return data; }

    public static class DataBean {
        /**
         * Null until populated, because no constructor or setter here assigns it; callers should
         * check for null before iterating.
         */
        private List<UsersBean> users;

        public List<UsersBean> getUsers() { return users; }

        public static class UsersBean {
            private String nickName;
            private String userIcon;
            /**
             * userId is an int while userName is a String, so the two identify a member in
             * different forms.
             */
            private int userId;
            private String userName;
            private String sortLetters;//拼音首字母

            public String getNickName() { return nickName; }
            public void setNickName(String nickName) { this.nickName = nickName; }
            public String getUserIcon() { return userIcon; }
            public void setUserIcon(String userIcon) { this.userIcon = userIcon; }
            public int getUserId() { return userId; }
            public void setUserId(int userId) { this.userId = userId; }
            public String getUserName() { return userName; }
            public void setUserName(String userName) { this.userName = userName; }
            public String getSortLetters() { return sortLetters; }
            public void setSortLetters(String sortLetters) { this.sortLetters = sortLetters; }
        }
    }
}
