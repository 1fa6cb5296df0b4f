/*
 * Holds one socket connection to the chat server. Each send method wraps its arguments in an Event
 * of a fixed type and writes it as one UTF-8 JSON line. A daemon thread started by the constructor
 * reads incoming lines, turns each one into an Event and queues it on the JavaFX thread for the
 * controller. Sending and receiving share only the socket, and close ends both: closing the socket
 * makes the blocked read fail, and the receive loop then exits.
 */
package calbevik.chat.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;

import org.json.JSONObject;

import calbevik.chat.ChatApplication;
import calbevik.chat.ChatController;
import calbevik.modeles.Contact;
import calbevik.modeles.Event;
import calbevik.modeles.Message;
import calbevik.modeles.Post;

/**
 * Client réseau du chat : envoie les événements au serveur, un par ligne,
 * et transmet ceux qu'il reçoit au contrôleur, sur le thread JavaFX.
 */
public class ChatClient {

    /**
     * Socket connectée au serveur.
     */
    private final Socket sock;

    /**
     * Flux pour envoyer les événements au serveur.
     */
    private final PrintStream out;

    /**
     * Flux pour recevoir les événements du serveur.
     */
    private final BufferedReader in;

    /**
     * Contrôleur qui traite les événements reçus.
     */
    private final ChatController controller;

    /**
     * Se connecte au serveur et démarre la réception des événements.
     *
     * @param host       nom de l'hôte
     * @param port       port du serveur
     * @param controller contrôleur qui traite les événements reçus
     * @throws IOException si la connexion est impossible
     */
    public ChatClient(String host, int port, ChatController controller) throws IOException {
        this.sock = new Socket(host, port);
        // Autoflush is on, so each println in sendEvent leaves at once instead of waiting in a
        // buffer.
        this.out = new PrintStream(sock.getOutputStream(), true, StandardCharsets.UTF_8);
        this.in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
        this.controller = controller;
        // Thread démon : la fermeture de la fenêtre termine le programme
        Thread receiver = new Thread(this::eventReceiveLoop);
        receiver.setDaemon(true);
        receiver.start();
    }

    /**
     * Boucle de réception : chaque ligne est un événement transmis au contrôleur.
     * Elle se termine quand la socket est fermée.
     */
    private void eventReceiveLoop() {
        try {
            String line;
            // readLine returns null when the server closes its side, which ends the loop normally.
            // Framing one event per line works because toJson never produces a line break.
            while ((line = in.readLine()) != null) {
                Event event = Event.fromJson(line);
                // handleEvent runs later on the JavaFX thread, the only thread allowed to touch
                // the window; runLater keeps the events in their arrival order.
                Platform.runLater(() -> controller.handleEvent(event));
            }
        } catch (IOException e) {
            // Also reached when close shuts the socket during a read, so it is logged at fine
            // level rather than as a warning.
            ChatApplication.LOGGER.fine("Fin de la réception : " + e.getMessage());
        }
    }

    /**
     * Envoie un événement au serveur.
     *
     * @param type    type de l'événement
     * @param content contenu de l'événement
     */
    private void sendEvent(String type, JSONObject content) {
        // One println per event is what gives the server exactly one JSON line per event.
        out.println(new Event(type, content).toJson());
    }

    public void sendAuthEvent(Contact contact) {
        sendEvent("AUTH", new JSONObject().put("login", contact.getLogin()));
    }

    public void sendListContactsEvent(String login, String avatarBase64) {
        // The content object carries both the login and the avatar text.
        sendEvent("LSTC", new JSONObject().put("login", login).put("avatar", avatarBase64));
    }

    public void sendListRoomsEvent() {
        sendEvent("LSTR", new JSONObject());
    }

    public void sendMessageEvent(Message message) {
        sendEvent("MESG", new JSONObject().put("to", message.getTo()).put("body", message.getBody()));
    }

    public void sendMessageToRoom(String room, String body) {
        sendEvent("MESGR", new JSONObject().put("room", room).put("body", body));
    }

    public void sendListPostsEvent(long since, String select) {
        sendEvent("LSTP", new JSONObject().put("select", select).put("since", since));
    }

    public void sendJoinRoomEvent(long since, String room) {
        sendEvent("JOIN", new JSONObject().put("room", room).put("since", since));
    }

    public void sendEditEvent(Post post) {
        // Edit and delete refer to a post by its UUID in text form; edit also sends the new body,
        // while delete sends the id alone.
        sendEvent("EDIT", new JSONObject().put("id", post.getId().toString()).put("body", post.getBody()));
    }

    public void sendDeleteEvent(Post post) {
        sendEvent("DELETE", new JSONObject().put("id", post.getId().toString()));
    }

    public void sendQuitEvent() {
        sendEvent("QUIT", new JSONObject());
    }

    /**
     * Ferme la connexion avec le serveur.
     */
    public void close() {
        try {
            // Closing the socket also unblocks the receive thread: its readLine then throws, and
            // the loop ends.
            sock.close();
        } catch (IOException e) {
            ChatApplication.LOGGER.warning("Erreur lors de la fermeture de la connexion : " + e.getMessage());
        }
    }
}
