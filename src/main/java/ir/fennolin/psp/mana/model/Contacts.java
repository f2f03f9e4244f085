package ir.fennolin.psp.mana.model;

/**
 * A phone number offered as a suggestion, with the name it has in the device contacts.
 */
public class Contacts {

    private String name;

    private String number;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
