/*
 * Carries the server's field messages for a rejected profile update as Strings, read through
 * getters only. Field names must match the response keys exactly, mixing camelCase with city_id,
 * or their messages are lost.
 */
package ir.fennolin.psp.mana.model;

/**
 * Field messages of a rejected profile update, one per profile key. A field the server did not
 * complain about stays null.
 */
public class UserProfileErrorInfo {

    private String firstName;

    private String lastName;

    private String email;

    private String address;

    private String genderStr;

    private String city_id;

    /**
     * The birth date has three separate messages, one each for year, month and day, so each part
     * can be flagged on its own.
     */
    private String birthYear;

    private String birthMonth;

    private String birthDay;

    private String nationalCode;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getGenderStr() {
        return genderStr;
    }

    public String getCity_id() {
        return city_id;
    }

    public String getBirthYear() {
        return birthYear;
    }

    public String getBirthMonth() {
        return birthMonth;
    }

    public String getBirthDay() {
        return birthDay;
    }

    public String getNationalCode() {
        return nationalCode;
    }
}
