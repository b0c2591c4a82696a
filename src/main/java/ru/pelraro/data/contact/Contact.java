package ru.pelraro.data.contact;

import java.util.ArrayList;
import java.util.List;

/**
 * A person read from the system contacts: name parts, nickname, one email and any number of phones.
 */
public class Contact {
    private String name;
    private String lastName;
    private String nick;
    private String email;
    private final List<Phone> phones = new ArrayList<Phone>();
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The live list: callers add phones to it directly.
     */
    public List<Phone> getPhones() {
        return phones;
    }

    /**
     * Given and family name, else the nickname, else the address.
     */
    public String getDisplayName() {
        String full = ((name == null ? "" : name) + " " + (lastName == null ? "" : lastName)).trim();
        return !full.isEmpty() ? full : nick != null && !nick.isEmpty() ? nick : email;
    }

    /**
     * Whether the user picked the contact in a list.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
