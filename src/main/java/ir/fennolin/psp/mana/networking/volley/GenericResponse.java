/*
 * Pairs a user state object with a main response of type T. When Gson parses it, T resolves only
 * if the Type used carries its type argument.
 */
package ir.fennolin.psp.mana.networking.volley;

import ir.fennolin.psp.mana.data.dto.UserStateDto;

public class GenericResponse<T> {
    private UserStateDto userState;
    private T mainResponse;

    public UserStateDto getUserState() {
        return userState;
    }

    public void setUserState(UserStateDto userState) {
        this.userState = userState;
    }

    public T getMainResponse() {
        return mainResponse;
    }

    public void setMainResponse(T mainResponse) {
        this.mainResponse = mainResponse;
    }
}
