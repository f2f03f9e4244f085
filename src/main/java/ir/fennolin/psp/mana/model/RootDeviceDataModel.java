/*
 * Wraps a single root device model under a data field.
 */
package ir.fennolin.psp.mana.model;

public class RootDeviceDataModel {
    private RootDeviceModel data;

    public RootDeviceModel getData() {
        return data;
    }

    public void setData(RootDeviceModel data) {
        this.data = data;
    }

}
