/*
 * Volley request that sends a JSON string body and parses the reply with Gson into the Type given
 * at construction, or returns the raw text when that Type is String. Parsing runs in
 * parseNetworkResponse, and its result reaches the stored listener through deliverResponse.
 */
package ir.fennolin.psp.mana.networking.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

public class GeneralGsonRequest<T> extends JsonRequest<T> {

    private Type type;
    private Response.Listener<T> listener;

    public GeneralGsonRequest(int method, String url, String requestBody, Type type, Response.Listener<T> listener,
                              Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        this.type = type;
        this.listener = listener;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset from the Content-Type header, which Volley's parser takes
            // as ISO-8859-1 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Only the exact text {} counts as empty and becomes null, so a String request gets
            // null, and Gson.fromJson of null also returns null; a body of { } with a space still
            // parses to an object.
            if ("{}".equals(json)) {
                json = null;
            }
            Object result = json;
            if (type != String.class) {
                result = new Gson().fromJson(json, type);
            }
            // Cache headers are taken from the response so Volley can cache it.
            return Response.success((T)result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

}
