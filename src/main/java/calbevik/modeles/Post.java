/*
 * Holds one published post: a UUID and creation time fixed when the post is made, the sender, a
 * target login or room name, and a body that can change on edit. New posts get a random id and the
 * current clock. fromJson rebuilds a received post with its original id and date through the
 * private constructor. Identity rests on the id alone, so an edited copy still equals and hashes
 * like the original.
 */
package calbevik.modeles;

import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Message publié par un contact, à destination d'un contact ou d'un salon.
 * Deux posts sont égaux quand ils ont le même identifiant.
 */
public class Post {

    /**
     * Identifiant unique du post.
     */
    private final UUID id;

    /**
     * Date de création du post, en millisecondes.
     */
    private final long date;

    /**
     * Login de l'émetteur.
     */
    private final String from;

    /**
     * Login du destinataire ou nom du salon.
     */
    private final String to;

    /**
     * Contenu du post, modifiable lors d'une édition.
     */
    public String body;

    /**
     * Crée un nouveau post, avec un identifiant aléatoire et la date courante.
     *
     * @param from login de l'émetteur
     * @param to   login du destinataire ou nom du salon
     * @param body contenu du post
     */
    public Post(String from, String to, String body) {
        // Uses the millisecond clock, the same unit that PostVector.getPostsSince compares
        // against.
        this(UUID.randomUUID(), System.currentTimeMillis(), from, to, body);
    }

    /**
     * Private so that only fromJson can choose the id and date.
     */
    private Post(UUID id, long date, String from, String to, String body) {
        this.id = id;
        this.date = date;
        this.from = from;
        this.to = to;
        this.body = body;
    }

    public UUID getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getBody() {
        return body;
    }

    /**
     * Convertit le post en objet JSON.
     *
     * @return {@code {id, date, from, to, body}}
     */
    public JSONObject toJsonObject() {
        return new JSONObject()
                .put("id", id.toString())
                .put("date", date)
                .put("from", from)
                .put("to", to)
                .put("body", body);
    }

    /**
     * Reconstruit un post à partir de son objet JSON, en gardant son identifiant et sa date.
     *
     * @param json l'objet JSON
     * @return le post
     */
    public static Post fromJson(JSONObject json) {
        return new Post(UUID.fromString(json.getString("id")), json.getLong("date"),
                json.getString("from"), json.getString("to"), json.getString("body"));
    }

    @Override
    public boolean equals(Object o) {
        // Bodies, senders and dates are ignored: two posts with equal UUIDs are equal even if one
        // of them was edited.
        return o instanceof Post post && id.equals(post.id);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: hashing the id alone lets an edited post still be found in
        // hash-based collections.
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Post{id=%s, date=%s, from='%s', to='%s', body='%s'}".formatted(id, new Date(date), from, to, body);
    }
}
