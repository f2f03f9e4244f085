package ir.fennolin.psp.mana.networking.volley;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * The type GenericResponse<X> for a payload class X known only at runtime, for Gson.
 */
public class GenericResponseType implements ParameterizedType {

    private final Class<?> payloadClass;

    public GenericResponseType(Class<?> payloadClass) {
        this.payloadClass = payloadClass;
    }

    @Override
    public Type[] getActualTypeArguments() {
        return new Type[]{payloadClass};
    }

    @Override
    public Type getRawType() {
        return GenericResponse.class;
    }

    @Override
    public Type getOwnerType() {
        return null;
    }
}
