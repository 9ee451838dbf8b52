/*
 * Holds one parsed address and its display name. parse turns semicolons into commas so that both
 * separate entries. It then hands the list to Utils.convertMailAddressList and copies each
 * MailAddress into an Address; group members arrive one by one.
 */
package com.dalvavik.mynotes.util;

import com.dalvavik.mynotes.data.data.MailAddress;

import java.util.List;

/**
 * One address of a list the user typed, such as Name &lt;a@b&gt;, c@d; c@e.
 */
public class Address {
    private final String address;
    private final String personal;

    private Address(String address, String personal) {
        this.address = address;
        this.personal = personal;
    }

    public static Address[] parse(String list) {
        // Example: "a@b; c@d" becomes "a@b, c@d" and yields two addresses.
        List<MailAddress> addresses = Utils.convertMailAddressList(list.replace(';', ','));
        Address[] result = new Address[addresses.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new Address(addresses.get(i).getMailAddress(), addresses.get(i).getName());
        }
        return result;
    }

    public String getAddress() {
        return address;
    }

    public String getPersonal() {
        return personal;
    }
}
