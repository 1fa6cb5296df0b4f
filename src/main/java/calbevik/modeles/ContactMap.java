/*
 * Keeps contacts keyed by login in insertion order. add uses the contact's own login as the key,
 * so a second contact with the same login replaces the first but keeps the first one's position in
 * the order.
 */
package calbevik.modeles;

import java.util.LinkedHashMap;

/**
 * Contacts rangés par login.
 */
public class ContactMap extends LinkedHashMap<String, Contact> {

    /**
     * Ajoute un contact sous son login.
     *
     * @param contact le contact
     */
    public void add(Contact contact) {
        put(contact.getLogin(), contact);
    }

    /**
     * Charge les contacts connus du serveur, déconnectés et sans avatar.
     */
    public void loadDefaultContacts() {
        for (String login : new String[]{"riri", "fifi", "loulou"}) {
            add(new Contact(login, null));
        }
    }
}
