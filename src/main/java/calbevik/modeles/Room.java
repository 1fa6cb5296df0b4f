/*
 * Describes one chat room: its name, an optional set of allowed logins and a local unread counter.
 * The JSON form leaves out the logins for an open room. fromJson keeps null when the key is
 * absent, so the open-room meaning survives the round trip. The unread counter is never written to
 * JSON.
 */
package calbevik.modeles;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Salon de discussion. Son nom commence par « # ».
 * Les logins autorisés sont dans un ensemble ; null signifie un salon ouvert à tous.
 */
public class Room {

    /**
     * Nom du salon.
     */
    private final String roomName;

    /**
     * Logins autorisés, null pour un salon ouvert à tous.
     */
    private final Set<String> loginSet;

    /**
     * Nombre de messages non lus dans le salon.
     */
    private int unreadCount;

    /**
     * Crée un salon.
     *
     * @param roomName nom du salon
     * @param loginSet logins autorisés, ou null pour un salon ouvert à tous
     */
    public Room(String roomName, Set<String> loginSet) {
        this.roomName = roomName;
        this.loginSet = loginSet;
    }

    public String getRoomName() {
        return roomName;
    }

    public Set<String> getLoginSet() {
        return loginSet;
    }

    /**
     * Abréviation du salon : les deux premières lettres de son nom, sans le « # », en majuscules.
     *
     * @return l'abréviation
     */
    public String abbreviation() {
        // Drops the first character, the # prefix. Example: #general gives GE, and a one-letter
        // name like #a gives A.
        String name = roomName.substring(1);
        return name.substring(0, Math.min(2, name.length())).toUpperCase();
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Ajoute un message non lu.
     */
    public void incrementUnreadCount() {
        unreadCount++;
    }

    /**
     * Convertit le salon en objet JSON.
     *
     * @return {@code {name, logins}}, logins absent pour un salon ouvert à tous
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject().put("name", roomName);
        if (loginSet != null) {
            // JSONObject stores the collection as a JSON array, which fromJson reads back with
            // getJSONArray.
            json.put("logins", loginSet);
        }
        return json;
    }

    /**
     * Reconstruit un salon à partir de son objet JSON.
     *
     * @param json l'objet JSON
     * @return le salon
     */
    public static Room fromJson(JSONObject json) {
        // Stays null unless the key is present, so an open room is rebuilt as open; when the key
        // is present, a fresh mutable HashSet is built.
        Set<String> logins = null;
        if (json.has("logins")) {
            logins = new HashSet<>();
            for (Object login : json.getJSONArray("logins")) {
                logins.add((String) login);
            }
        }
        return new Room(json.getString("name"), logins);
    }

    @Override
    public String toString() {
        return roomName;
    }
}
