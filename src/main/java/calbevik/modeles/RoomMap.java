/*
 * Keeps rooms keyed by name in insertion order. add stores each room under its own name, so a
 * duplicate name replaces the earlier room in the same position.
 */
package calbevik.modeles;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Salons rangés par nom.
 */
public class RoomMap extends LinkedHashMap<String, Room> {

    /**
     * Ajoute un salon sous son nom.
     *
     * @param room le salon
     */
    public void add(Room room) {
        put(room.getRoomName(), room);
    }

    /**
     * Charge les salons du serveur : #general ouvert à tous, #prive réservé à riri et fifi.
     */
    public void loadDefaultRooms() {
        // An open room is added first, then one limited to two logins through an immutable Set.of.
        add(new Room("#general", null));
        add(new Room("#prive", Set.of("riri", "fifi")));
    }
}
