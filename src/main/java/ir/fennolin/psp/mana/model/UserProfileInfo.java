package ir.fennolin.psp.mana.model;

import android.text.TextUtils;

import java.util.List;

/**
 * The user's profile as fetched, stored as JSON under "USRINFORMATION", and sent back on update.
 * Birth month and day are spinner positions, and 0 in any int field means unset.
 */
public class UserProfileInfo {

    private int id;

    private String firstName;

    private String lastName;

    private String email;

    private String address;

    private int birthYear;

    private int birthMonth;

    private int birthDay;

    /**
     * "m", "f", or "" when none is chosen.
     */
    private String genderStr;

    private int city_id;

    /**
     * The Latin title of the chosen operator, sent on update. The fetched profile gives the
     * operator as an object instead.
     */
    private String operator_title;

    private Operator operator;

    private String affiliate_id;

    /**
     * Campaign banner image URLs.
     */
    private List<String> campaigns;

    private CounterBadge counter_badge;

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getBirthYear() {
        return birthYear;
    }

    public void setBirthYear(int birthYear) {
        this.birthYear = birthYear;
    }

    public int getBirthMonth() {
        return birthMonth;
    }

    public void setBirthMonth(int birthMonth) {
        this.birthMonth = birthMonth;
    }

    public int getBirthDay() {
        return birthDay;
    }

    public void setBirthDay(int birthDay) {
        this.birthDay = birthDay;
    }

    public String getGenderStr() {
        return genderStr;
    }

    public void setGenderStr(String genderStr) {
        this.genderStr = genderStr;
    }

    public int getCity_id() {
        return city_id;
    }

    public void setCity_id(int city_id) {
        this.city_id = city_id;
    }

    public String getOperator_title() {
        return operator_title;
    }

    public void setOperator_title(String operator_title) {
        this.operator_title = operator_title;
    }

    public Operator getOperator() {
        return operator;
    }

    public String getAffiliate_id() {
        return affiliate_id;
    }

    public List<String> getCampaigns() {
        return campaigns;
    }

    public CounterBadge getCounter_badge() {
        return counter_badge;
    }

    /**
     * Equal when every field the profile form edits matches; id, operator, affiliate id, campaigns
     * and badges play no part.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserProfileInfo that = (UserProfileInfo) o;

        return birthYear == that.birthYear && birthMonth == that.birthMonth && birthDay == that.birthDay
                && city_id == that.city_id && TextUtils.equals(firstName, that.firstName)
                && TextUtils.equals(lastName, that.lastName) && TextUtils.equals(email, that.email)
                && TextUtils.equals(address, that.address) && TextUtils.equals(genderStr, that.genderStr)
                && TextUtils.equals(operator_title, that.operator_title);
    }

    /**
     * Unread counts shown as badges on the profile, support and inbox items.
     */
    public static class CounterBadge {

        private int profile;

        private int messages;

        private int announcements;

        public int getProfile() {
            return profile;
        }

        public int getMessages() {
            return messages;
        }

        public int getAnnouncements() {
            return announcements;
        }
    }
}
