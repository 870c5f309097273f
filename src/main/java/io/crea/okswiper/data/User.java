/*
 * Holds a user account's fields. The constructor sets five of them, and oneSignalId and country
 * stay null until assigned directly.
 */
package io.crea.okswiper.data;

public class User {
    public int user_id;
    public String username;
    public String email;
    public String gender;
    public String birthday;
    public String oneSignalId;
    public String country;

    public User(int user_id, String username, String email, String gender, String birthday) {
        this.user_id = user_id;
        this.username = username;
        this.gender = gender;
        this.email = email;
        this.birthday = birthday;
    }

}
