/*
 * Wraps one user profile info object under a profile field.
 */
package ir.fennolin.psp.mana.model;

public class UserProfileInfoModel {
    private UserProfileInfo profile;

    public UserProfileInfo getProfile() {
        return profile;
    }

    public void setProfile(UserProfileInfo profile) {
        this.profile = profile;
    }
}
