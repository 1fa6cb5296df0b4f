/*
 * Represents one protocol message as a type string plus a JSON content object. It converts to and
 * from the single-line JSON text that ChatClient writes and reads on the socket.
 */
package calbevik.modeles;

import org.json.JSONObject;

/**
 * Événement échangé entre le client et le serveur de chat.
 * Sur le réseau, un événement est un objet JSON d'une seule ligne :
 * {@code {"type": "...", "content": {...}}}.
 */
public class Event {

    /**
     * Type de l'événement (AUTH, CONT, POST, ...).
     */
    private final String type;

    /**
     * Contenu de l'événement.
     */
    private final JSONObject content;

    /**
     * Crée un événement.
     *
     * @param type    type de l'événement
     * @param content contenu de l'événement
     */
    public Event(String type, JSONObject content) {
        this.type = type;
        this.content = content;
    }

    /**
     * Récupère le type de l'événement.
     *
     * @return le type
     */
    public String getType() {
        return type;
    }

    /**
     * Récupère le contenu de l'événement.
     *
     * @return le contenu JSON
     */
    public JSONObject getContent() {
        return content;
    }

    /**
     * Convertit l'événement en JSON sur une seule ligne.
     *
     * @return la chaîne JSON
     */
    public String toJson() {
        // JSONObject.toString writes no indentation and escapes line breaks inside strings, so the
        // result is always one line, as line-based reading needs.
        return new JSONObject().put("type", type).put("content", content).toString();
    }

    /**
     * Reconstruit un événement à partir de sa chaîne JSON.
     *
     * @param json la chaîne JSON
     * @return l'événement
     */
    public static Event fromJson(String json) {
        JSONObject jsonObject = new JSONObject(json);
        // getString and getJSONObject throw JSONException when type or content is missing or has
        // the wrong kind.
        return new Event(jsonObject.getString("type"), jsonObject.getJSONObject("content"));
    }

    @Override
    public String toString() {
        return toJson();
    }
}
