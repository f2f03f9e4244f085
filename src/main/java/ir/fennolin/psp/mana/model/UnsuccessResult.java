/*
 * Serializable result with a success flag, a message and a data string. The message is read
 * through getErrorMessage but written through setMessage, and the flag goes through isSuccess and
 * setSuccess, so the accessor names differ from the field names.
 */
package ir.fennolin.psp.mana.model;

import java.io.Serializable;

public class UnsuccessResult implements Serializable{
    private boolean IsSuccess;
    private String Message;
    private String Data;

    public boolean isSuccess() {
        return IsSuccess;
    }

    public void setSuccess(boolean success) {
        IsSuccess = success;
    }

    public String getErrorMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getData() {
        return Data;
    }

    public void setData(String data) {
        Data = data;
    }
}
