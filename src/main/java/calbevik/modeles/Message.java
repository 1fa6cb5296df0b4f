/*
 * Holds an outgoing direct message as an immutable pair of recipient login and body text. Both
 * fields are set once by the constructor, and ChatClient sends exactly these two fields as the to
 * and body keys of a MESG event.
 */
package calbevik.modeles;

/**
 * Message saisi par l'utilisateur, à destination d'un contact.
 */
public class Message {

    /**
     * Login du destinataire.
     */
    private final String to;

    /**
     * Contenu du message.
     */
    private final String body;

    /**
     * Crée un message.
     *
     * @param to   login du destinataire
     * @param body contenu du message
     */
    public Message(String to, String body) {
        this.to = to;
        this.body = body;
    }

    /**
     * Récupère le destinataire.
     *
     * @return le login du destinataire
     */
    public String getTo() {
        return to;
    }

    /**
     * Récupère le contenu.
     *
     * @return le contenu du message
     */
    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "Message{to='%s', body='%s'}".formatted(to, body);
    }
}
