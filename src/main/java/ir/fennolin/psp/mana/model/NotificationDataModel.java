package ir.fennolin.psp.mana.model;

/**
 * One notification. Its text sits in the nested data object.
 */
public class NotificationDataModel {

    private Data data;

    private String created_at;

    public Data getData() {
        return data;
    }

    public String getCreated_at() {
        return created_at;
    }

    public static class Data {

        private String text;

        public String getText() {
            return text;
        }
    }
}
