package ru.pelraro.data.contact;

/**
 * One phone number of a contact; type is a ContactsContract.CommonDataKinds.Phone TYPE_* value.
 */
public class Phone {
    private final Contact contact;
    private final int type;
    private final String number;

    public Phone(Contact contact, int type, String number) {
        this.contact = contact;
        this.type = type;
        this.number = number;
    }

    public int getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }
}
