/*
 * Runs a line-based chat server. A TCP listener accepts sockets and wraps each one in an inner
 * handler, and each handler gets its own thread that reads UTF-8 lines, parses them as JSON events
 * and dispatches on the event type. All handlers share the server's contact map, room map, post
 * history and the copy-on-write client list, which every broadcast iterates while other threads
 * add or remove handlers. A client must send AUTH first, because most operations read the
 * handler's contact, which stays null until doLogin succeeds. Private messages, room messages,
 * edits and deletes are stored as posts and pushed back out as JSON events to the matching
 * handlers.
 */
package calbevik.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import calbevik.modeles.Contact;
import calbevik.modeles.ContactMap;
import calbevik.modeles.Event;
import calbevik.modeles.Post;
import calbevik.modeles.PostVector;
import calbevik.modeles.Room;
import calbevik.modeles.RoomMap;

/**
 * Serveur de chat qui gère les connexions clients, les messages et les événements.
 */
public class ChatServer {

    /**
     * Logger pour journaliser les événements du serveur.
     */
    private static final Logger LOGGER = Logger.getLogger(ChatServer.class.getCanonicalName());

    /**
     * Carte des contacts du serveur.
     */
    private final ContactMap contactMap;

    /**
     * Vecteur des messages (posts) envoyés entre les contacts.
     */
    private PostVector postVector;

    /**
     *Carte des salons de discution.
     */
     private final RoomMap roomMap;

    /**
     * Socket passive utilisée pour accepter les connexions clients.
     */
    private ServerSocket passiveSocket;

    /**
     * Liste des gestionnaires de clients connectés.
     */
    private List<ChatClientHandler> clientList;

    /**
     * Ressources de traduction des messages envoyés aux clients.
     */
    public ResourceBundle i18nBundle = ResourceBundle.getBundle("calbevik.chat.i18nBundle", Locale.getDefault());

    /**
     * Récupère le gestionnaire de contacts.
     *
     * @return Le gestionnaire de contacts.
     */
    public ContactMap getContactMap() {
        // Returns the shared map itself, so every handler thread reads and mutates the same
        // Contact objects, including their connection flags and avatars.
        return contactMap;
    }

    /**
     * Récupère le vecteur de messages.
     *
     * @return Le vecteur de messages.
     */
    public PostVector getPostVector() {
        // Returns the single shared history that doMessage and doMessageRoom append to and that
        // the edit, delete and replay methods read.
        return postVector;
    }


    /**
     * Obtient la carte des salons de discussion.
     *
     * @return Une instance de RoomMap contenant les salons charges.
     */
      public RoomMap getRoomMap() {
             // Returns the shared map used for access checks in JOIN and MESGR, for listing in
             // LSTR and for routing edits and deletes of room posts.
             return roomMap;
         }

    /**
     * Point d'entrée principal du serveur.
     *
     * @param args Arguments de la ligne de commande (non utilisés).
     * @throws IOException En cas d'erreur d'entrée/sortie lors de la création du serveur.
     */
    public static void main(String[] args) throws IOException {
        // Création et démarrage du serveur sur le port 2024
        new ChatServer(2024).acceptClients();
    }

    /**
     * Initialise le serveur en ouvrant un socket passif et en préparant les gestionnaires de clients.
     *
     * @param port Port sur lequel le serveur écoute les connexions.
     * @throws IOException En cas d'erreur d'entrée/sortie lors de l'ouverture du socket.
     */
    public ChatServer(int port) throws IOException {
        // The ServerSocket is bound before the client list and room map exist and before any
        // defaults load, so a port already in use makes the constructor throw IOException with
        // nothing loaded.
        this.postVector = new PostVector();
        this.contactMap = new ContactMap();
        this.passiveSocket = new ServerSocket(port);
        // A CopyOnWriteArrayList lets the accept thread add handlers and handler threads remove
        // themselves while other threads loop over the list to broadcast. Each loop walks a
        // snapshot and never throws ConcurrentModificationException.
        this.clientList = new CopyOnWriteArrayList<>();
        this.roomMap = new RoomMap();
        // Contacts and rooms are loaded once here, and nothing in this class adds logins or rooms
        // later, so AUTH, MESG and JOIN can only succeed for entries created by these two calls.
        this.contactMap.loadDefaultContacts();
        this.roomMap.loadDefaultRooms();

        LOGGER.info("Serveur en écoute sur le port " + port);
    }

    /**
     * Accepte les connexions clients en boucle infinie.
     */
    public void acceptClients() {
        // count only numbers connection attempts in the logs. It is incremented after the try, so
        // a failed accept still uses up a number. With %02d the third client logs as 03 and the
        // 123rd as 123.
        int count = 1;

        // Boucle infinie pour accepter les connexions clients
        while (true) {
            try {
                LOGGER.info("Attente du client n°%02d".formatted(count));
                // accept blocks until a client connects. The loop never exits, so acceptClients
                // never returns and the thread that calls it does nothing but accept.
                Socket clientSocket = passiveSocket.accept(); // Attente de connexion
                LOGGER.info("[%s:%d] Connexion établie (client n°%02d)"
                        .formatted(clientSocket.getInetAddress().getHostAddress(), clientSocket.getPort(), count));

                // Gestion de la nouvelle connexion
                handleNewClient(clientSocket);
            } catch (IOException e) {
                // An IOException from accept or from opening the handler's streams is logged, and
                // the loop goes on to the next connection instead of stopping the server.
                LOGGER.severe("Erreur lors de l'acceptation d'un client : " + e.getMessage());
            }
            count++;
        }
    }

    /**
     * Gère une nouvelle connexion de client.
     *
     * @param clientSocket Socket du client connecté.
     * @throws IOException En cas d'erreur d'entrée/sortie lors de la gestion du client.
     */
    private void handleNewClient(Socket clientSocket) throws IOException {
        // Création d'un gestionnaire pour le client
        ChatClientHandler handler = new ChatClientHandler(clientSocket);
        // The handler is added before the announcement so that later broadcasts include it. The
        // loop below skips it by identity.
        clientList.add(handler);
        Event infoEvent = new Event("INFO", new JSONObject().put("message", "Connexion de " + handler.getIpPort()));
        // The announcement is routed through each handler's contact. Handlers that have not
        // authenticated have a null contact, so findClient finds no handler for them and they miss
        // it.
        for (ChatClientHandler otherHandler : clientList) {
            if (otherHandler != handler) {
                // Annonce de la nouvelle connexion aux autres clients
                sendEventToContact(otherHandler.getContact(), infoEvent);
            }
        }
        // Logged at FINE, so it appears only when the logger level allows it.
        LOGGER.fine("[handleNewClient] -> Ajout du client [%s] dans la liste (%d clients connectés)"
                .formatted(handler.getIpPort(), clientList.size()));
        // Démarrage de la boucle de réception des événements pour ce client
        new Thread(handler::eventReceiveLoop).start();
    }

    /**
     * Retire un gestionnaire de client de la liste des clients connectés.
     *
     * @param handler Gestionnaire de client à retirer.
     * @throws IOException En cas d'erreur d'entrée/sortie lors de la fermeture du gestionnaire.
     */
    public void removeClient(ChatClientHandler handler) throws IOException {
        // The handler is removed first so that the CONT broadcast below does not write to the
        // departing client.
        clientList.remove(handler);
        Contact contact = handler.getContact();
        // A client that never authenticated has no contact, so no status change is broadcast for
        // it.
        if (contact != null) {
            contact.setConnected(false);
            sendEventToAllContacts(new Event("CONT", contact.toJsonObject()));
        }
        // Called from the QUIT branch on the handler's own thread. After it returns, handleEvent
        // returns false and eventReceiveLoop stops reading.
        handler.close();
        LOGGER.info("Client [%s] déconnecté. Nombre de clients restants : %d".formatted(handler.getIpPort(), clientList.size()));
    }

    /**
     * Envoie un message à tous les autres clients connectés,
     * à l'exception de celui qui a envoyé le message.
     *
     * @param sender  Gestionnaire du client émetteur.
     * @param message Message à envoyer.
     */
    public void sendAllOtherClients(ChatClientHandler sender, String message) {
        // Sends raw text, not a JSON event. Its only caller is echoLoop, which prefixes each line
        // with the sender's ip:port.
        for (ChatClientHandler handler : clientList) {
            if (handler != sender) {
                try {
                    handler.send(message); // Envoi du message au client
                } catch (Exception e) {
                    // A failure on one recipient does not stop the loop, and the remaining
                    // handlers still get the message.
                    LOGGER.severe("Erreur d'envoi au client [%s]: %s".formatted(handler.getIpPort(), e.getMessage()));
                    // This only closes the failing handler. It stays in clientList until its own
                    // receive loop ends and removes it.
                    handler.close(); // Fermer le gestionnaire en cas d'erreur
                }
            }
        }
    }


    /**
     * Ferme le serveur et tous les gestionnaires de clients.
     */
    public void close() {
        // Every handler is closed before the listening socket. handler.close logs its own errors,
        // so the catch here only sees the IOException from passiveSocket.close.
        try {
            for (ChatClientHandler handler : clientList) {
                handler.close(); // Fermeture de chaque gestionnaire
            }
            passiveSocket.close(); // Fermeture du socket principal
            LOGGER.info("Serveur arrêté.");
        } catch (IOException e) {
            LOGGER.severe("Erreur lors de la fermeture du serveur : " + e.getMessage());
        }
    }

    /**
     * Cherche un gestionnaire de client associé à un contact spécifique.
     *
     * @param contact Contact recherché.
     * @return Gestionnaire de client associé au contact, ou `null` si non trouvé.
     */
    public ChatClientHandler findClient(Contact contact) {
        // Linear scan that returns the first handler whose contact equals the argument under
        // Contact.equals. Handlers without a contact are skipped.
        for (ChatClientHandler handler : clientList) {
            if (handler.getContact() != null && handler.getContact().equals(contact)) {
                return handler;
            }
        }
        // null means the contact has no live handler, either because it is offline or because the
        // argument was null.
        return null;
    }

    /**
     * Envoie un événement JSON à un contact spécifique.
     *
     * @param contact Contact destinataire.
     * @param event   Événement JSON à envoyer.
     */
    public void sendEventToContact(Contact contact, Event event) {
        // Cherche le client associé au contact et envoie l'événement
        ChatClientHandler handler = findClient(contact);
        // An event for a contact without a handler is dropped, not queued, so offline users only
        // get such data through later LSTP or JOIN replays.
        if (handler != null) {
            handler.send(event.toJson());
        }
    }

    /**
     * Envoie un événement JSON à tous les contacts connectés.
     *
     * @param event Événement JSON à diffuser.
     */
    public void sendEventToAllContacts(Event event) {
        // Every handler in the list gets the event, including unauthenticated ones and the client
        // that caused it.
        for (ChatClientHandler handler : clientList) {
            handler.send(event.toJson()); // Envoie l'événement à chaque client connecté
        }
    }

    /**
     * Envoie un événement JSON aux contacts connectés qui ont accès au salon.
     *
     * @param room  Salon concerné.
     * @param event Événement JSON à diffuser.
     */
    public void sendEventToRoom(Room room, Event event) {
        // A room whose login set is null is open to all, and otherwise only logins in the set
        // receive the event. Unauthenticated handlers never receive room events, because ctc is
        // null for them.
        for (ChatClientHandler handler : clientList) {
            Contact ctc = handler.getContact();
            if (ctc != null && (room.getLoginSet() == null || room.getLoginSet().contains(ctc.getLogin()))) {
                handler.send(event.toJson());
            }
        }
    }


    /**
     * Récupère la socket passive utilisée par le serveur.
     *
     * @return Instance de `ServerSocket`.
     */
    public ServerSocket getPassiveSocket() {
        // Returns the live listening socket. Closing it makes a blocked accept fail with an
        // IOException.
        return passiveSocket;
    }

    /**
     * Récupère la liste des gestionnaires de clients.
     *
     * @return Liste des gestionnaires de clients.
     */
    public List<ChatClientHandler> getClientList() {
        // Returns the live shared list, not a copy, so changes made through it affect every
        // broadcast.
        return clientList;
    }

    /**
     * Gère une connexion individuelle avec un client.
     */
    public class ChatClientHandler {
        /**
         * Inner class, so each handler reaches the server's maps, history, clientList and
         * broadcast methods directly.
         */
        private final Socket sock;                  // Socket du client
        private final PrintStream out;              // Flux pour envoyer des messages au client
        private final BufferedReader in;            // Flux pour recevoir des messages du client
        private final String ipPort;                // Adresse IP et port du client
        /**
         * Only echoLoop checks END_MESSAGE. eventReceiveLoop ends on QUIT or end of stream
         * instead.
         */
        public static final String END_MESSAGE = "fin";  // Message de fin de connexion
        /**
         * Null until a successful AUTH. Most do* methods and findClient treat a null contact as
         * not logged in.
         */
        private Contact contact;

        /**
         * Initialise le gestionnaire de client.
         *
         * @param sock Socket du client connecté.
         * @throws IOException En cas d'erreur d'entrée/sortie.
         */
        public ChatClientHandler(Socket sock) throws IOException {
            this.sock = sock;
            // Captured once at construction, so logs keep showing the peer address even after the
            // socket is closed.
            this.ipPort = "%s:%d".formatted(sock.getInetAddress().getHostAddress(), sock.getPort());
            // With autoflush true, each println is flushed to the socket at once. Both streams use
            // UTF-8, so accented text survives in both directions.
            this.out = new PrintStream(sock.getOutputStream(), true, StandardCharsets.UTF_8);
            this.in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            // Log de connexion du client
            LOGGER.info("[%s] Connexion établie".formatted(ipPort));
        }

        /**
         * Récupère le contact associé à ce gestionnaire.
         *
         * @return Instance de `Contact`.
         */
        public Contact getContact() {
            return contact;
        }

        /**
         * Récupère l'adresse IP et le port du client.
         *
         * @return Chaîne représentant l'IP et le port.
         */
        public String getIpPort() {
            return ipPort;

        }

        /**
         * Envoie un message au client.
         *
         * @param message Message à envoyer.
         */
        public void send(String message) {
            // PrintStream swallows write IOExceptions and sets an error flag instead. checkError
            // is therefore the only way to see a broken connection here, and in that case the
            // method only logs a warning without closing.
            try {
                out.println(message);
                if (out.checkError()) {
                    LOGGER.warning("Erreur d'envoi au client [%s]. Flux peut être fermé.".formatted(ipPort));
                }
            } catch (Exception e) {
                LOGGER.severe("Exception lors de l'envoi au client [%s] : %s".formatted(ipPort, e.getMessage()));
                // Only runtime exceptions from println reach this close. If a contact is set,
                // close also broadcasts an offline notice.
                close(); // Fermer la connexion si une exception est levée
            }
        }

        /**
         * Reçoit un message du client.
         *
         * @return Message reçu ou `null` si le client s'est déconnecté.
         * @throws IOException En cas d'erreur d'entrée/sortie.
         */
        public String receive() throws IOException {
            // Returns null at end of stream, which both loops use as the disconnect signal. Each
            // message must fit on one line.
            return in.readLine(); // Lecture d'une ligne depuis le flux d'entrée
        }

        /**
         * Boucle pour renvoyer les messages reçus aux autres clients.
         */
        public void echoLoop() {
            String line;
            try {
                // Boucle tant que le client n'envoie pas le message de fin
                while ((line = receive()) != null && !END_MESSAGE.equals(line)) {
                    LOGGER.info("[%s] Message reçu : %s".formatted(ipPort, line));
                    sendAllOtherClients(this, "[%s] %s".formatted(ipPort, line));
                }
            } catch (IOException e) {
                LOGGER.severe("[%s] Erreur : %s".formatted(ipPort, e.getMessage()));
            } finally {
                close();
            }
        }

        /**
         * Boucle pour traiter les événements JSON reçus du client.
         * Chaque événement est lu depuis le flux d'entrée, traité via la méthode handleEvent,
         * et l'exécution continue tant qu'aucun signal d'arrêt (QUIT) n'est reçu.
         */
        public void eventReceiveLoop() {
            String jsonEvent;
            try {
                // One client's lines are handled in order on this thread, so its events never
                // overlap each other, but they can run at the same time as other clients' events.
                while ((jsonEvent = receive()) != null) {
                    // handleEvent returns false only for QUIT. An exception escaping handleEvent,
                    // such as one from Event.fromJson, is not caught by the IOException catch, but
                    // the finally still cleans up and the thread ends.
                    if (!handleEvent(jsonEvent)) {
                        break;
                    }
                }
            } catch (IOException e) {
                LOGGER.severe("[%s] Erreur lors de la réception : %s".formatted(ipPort, e.getMessage()));
            } finally {
                // The finally runs after end of stream, QUIT, I/O error or an uncaught exception,
                // so the handler always leaves clientList. After QUIT, removeClient has already
                // removed it, and List.remove on an absent element changes nothing.
                clientList.remove(this);
                close();
            }
        }


        /**
         * Traite un événement JSON reçu du client et effectue l'action correspondante.
         *
         * @param jsonEvent JSON contenant l'événement à traiter.
         * @return `false` si le client a demandé à quitter, `true` sinon.
         * @throws JSONException En cas d'erreur de format JSON.
         * @throws IllegalStateException Si le client est déjà connecté.
         */
        public boolean handleEvent(String jsonEvent) throws JSONException, IllegalStateException {
            // Parsing sits outside the try, so any exception thrown while parsing propagates to
            // eventReceiveLoop instead of being logged here.
            Event event = Event.fromJson(jsonEvent);
            LOGGER.info("[%s] Événement reçu : %s".formatted(ipPort, event));
            try {
                // Dispatch matches the exact type string. An unknown type is only logged, and the
                // connection stays open.
                switch (event.getType()) {
                    case "AUTH" -> doLogin(event.getContent());
                    case "LSTC" -> doListContacts(event.getContent());
                    case "LSTR" -> doListRooms(event.getContent());
                    case "MESG" -> doMessage(event.getContent());
                    case "LSTP" -> doListPosts(event.getContent());
                    case "JOIN" -> doJoinRoom(event.getContent());
                    case "MESGR" -> doMessageRoom(event.getContent());
                    case "EDIT" -> doEditMessage(event.getContent());
                    case "DELETE" -> doDeleteMessage(event.getContent());
                    // QUIT broadcasts the offline status and closes the socket through
                    // removeClient, then returns false from inside the switch, which skips the
                    // final return true.
                    case "QUIT" -> {
                        removeClient(this);
                        return false;
                    }
                    default ->
                            LOGGER.warning("[%s] Type d'événement inconnu : %s".formatted(ipPort, event.getType()));
                }
            } catch (Exception e) {
                // Errors from the do* methods, such as an IllegalStateException for a duplicate
                // login or an unauthenticated request, are only logged on the server, and the
                // client receives no error event.
                LOGGER.severe("[%s] Erreur de traitement : %s".formatted(ipPort, e.getMessage()));
            }
            return true;
        }

        /**
         * Permet au client de s'authentifier en fonction de son login.
         *
         * @param jsonContent JSON contenant le champ "login".
         * @throws IllegalStateException Si le login est déjà connecté.
         * @throws JSONException En cas d'erreur de format JSON.
         */
        public void doLogin(JSONObject jsonContent) throws IllegalStateException, JSONException {
            // getString throws JSONException when "login" is missing, and handleEvent logs it.
            String login = jsonContent.getString("login");
            LOGGER.info("[%s] Tentative d'authentification avec le login : %s".formatted(ipPort, login));

            // Vérification de l'existence du contact
            Contact contact = getContactMap().get(login);
             if (contact == null) {
                 // An unknown login gets a SYST event whose error text is built from two bundle
                 // strings around the login. The handler stays unauthenticated and the client can
                 // retry.
                 send(new Event("SYST", new JSONObject().put("error", i18nBundle.getString("the") +  login + i18nBundle.getString("exist"))).toJson());
                 LOGGER.warning("[%s] Login non autorisé : %s".formatted(ipPort, login));
                 return;
            }

            // Locking the shared Contact makes the check and the set atomic. Of two connections
            // sending AUTH for the same login at once, only one can mark it connected, and the
            // other throws.
            synchronized (contact) {
                // Vérification si le contact est déjà connecté
                if (contact.isConnected()) {
                    // The throw leaves this handler without a contact, so the client may send AUTH
                    // again with another login.
                    throw new IllegalStateException("Le contact " + login + " est déjà connecté.");
                }

                // Authentification réussie, marquer le contact comme connecté
                contact.setConnected(true);
            }
            // From this point findClient can route events for this contact to this handler.
            this.contact = contact; // Stocker le contact dans le handler

            // Diffuser l'état de connexion aux autres contacts
            Event contactEvent = new Event("CONT", contact.toJsonObject());
            // The broadcast goes to every handler, this one included, so the new client also
            // receives its own CONT event.
            sendEventToAllContacts(contactEvent);
            LOGGER.info("[%s] Authentification réussie pour le login : %s".formatted(ipPort, login));
        }

        /**
         * Gère la commande pour lister les contacts.
         *
         * @param jsonContent Contenu JSON envoyé par le client.
         * @throws JSONException En cas d'erreur de format JSON.
         * @throws IllegalStateException Si le client n'est pas authentifié.
         */
        public void doListContacts(JSONObject jsonContent) throws JSONException, IllegalStateException {
            // Requires a completed AUTH. Checking the connected flag also rejects a handler whose
            // contact has since been marked offline.
            if (contact == null || !contact.isConnected()) {
                throw new IllegalStateException("Client non authentifié. Impossible de lister les contacts.");
            }

            // Mise à jour de l'avatar si inclus dans la requête
            if (jsonContent.has("login") && jsonContent.has("avatar")) {
                String login = jsonContent.getString("login");
                String avatarBase64 = jsonContent.getString("avatar");
                Contact targetContact = getContactMap().get(login);
                if (!login.equals(contact.getLogin())) {
                    LOGGER.warning("Mise à jour de l'avatar refusée pour : " + login);
                } else if (targetContact != null) {
                    // Contact.base64ToImage decodes the base64 text. The new avatar is broadcast
                    // to everyone before the full list is sent below.
                    targetContact.setAvatar(Contact.base64ToImage(avatarBase64));
                    sendEventToAllContacts(new Event("CONT", targetContact.toJsonObject())); // Nouvel avatar pour tous
                    LOGGER.info("Avatar mis à jour pour : " + login);
                } else {
                    LOGGER.warning("Aucun contact trouvé pour mettre à jour l'avatar : " + login);
                }
            }

            // Envoi de la liste des contacts au client
            LOGGER.info("Envoi de la liste des contacts au client : " + contact.getLogin());
            // Sends one CONT event per contact in the map, offline contacts included, to this
            // client only, by routing through its own contact.
            for (Contact ctc : getContactMap().values()) {
                Event contactEvent = new Event("CONT", ctc.toJsonObject());
                sendEventToContact(this.contact, contactEvent); // Envoi à ce client uniquement
            }
        }

        public void doMessage(JSONObject jsonContent)throws JSONException, IllegalStateException {
            // 1. Récupérer les informations de destination et le corps du message
            String destinataire = jsonContent.getString("to");
            String body = jsonContent.getString("body");
            // Example: with logins A and B in the map, a client logged in as A may send to B.
            // Sending to A or to an unknown login throws, and nothing is stored.
            if (!getContactMap().containsKey(destinataire) || contact.getLogin().equals(destinataire)) {
                throw new IllegalStateException("Destinataire invalide ou identique à l'émetteur.");
            }
           // 2. Créer un Post avec l'émetteur, le destinataire et le message
            Post post = new Post(contact.getLogin(), destinataire, body);
            // 3. Envoyer l'événement POST au destinataire, s'il est connecté
            Event postEvent = new Event("POST", post.toJsonObject());
            // An offline recipient gets nothing now, but the post is still stored below and can be
            // fetched later through LSTP.
            ChatClientHandler destinataireHandler = findClient(getContactMap().get(destinataire));
            if (destinataireHandler != null) {
                destinataireHandler.send(postEvent.toJson());
            } else {
                LOGGER.warning("Le destinataire [%s] n'est pas connecté. Message non envoyé.".formatted(destinataire));
            }
            // 4. Envoyer l'événement POST à l'émetteur pour confirmation
            sendEventToContact(contact, postEvent);
            // 5. Ajouter le post au vecteur de posts pour l'historique
            getPostVector().add(post);
            LOGGER.info("[%s] Post envoyé : %s".formatted(contact, post));
        }

        /**
         * Replays the stored conversation between this client and the login named in "select",
         * limited to the posts that getPostsSince returns for "since".
         */
        public void doListPosts(JSONObject jsonContent) throws JSONException, IllegalStateException {
            if (this.contact == null || !this.contact.isConnected()) {
                throw new IllegalStateException("Le client doit être authentifié pour demander la liste des posts.");
            }

            String select = jsonContent.getString("select");
            // Both "select" and "since" are required, and a missing field throws JSONException
            // before anything is sent.
            long since = jsonContent.getLong("since");
            //  Récupérer les posts via le PostVector
            PostVector filteredPosts = postVector.getPostsSince(since);
            for (Post post : filteredPosts) {
                    // Vérifier que le post a été échangé entre ce client et le contact sélectionné
                    if (post.getFrom().equals(select) && post.getTo().equals(contact.getLogin())
                            || post.getFrom().equals(contact.getLogin()) && post.getTo().equals(select)) {
                        // Example: logged in as A with select B, posts A→B and B→A are sent, while
                        // C→A and A→#salon are skipped.
                        Event postEvent = new Event("POST", post.toJsonObject());
                        sendEventToContact(this.contact, postEvent);
                    }
                }
            }

        /**
         * Sends each room as a separate ROOM event. Rooms with a null login set are listed for
         * everyone, and other rooms only for logins in their set.
         */
        public void doListRooms(JSONObject jsonContent) {
            if (this.contact == null || !this.contact.isConnected()) {
                throw new IllegalStateException("Client non authentifié. Impossible de lister les salons.");
            }

            // Parcours des salons
            for (Room room : roomMap.values()) {
                // Vérifier si le contact a accès au salon
                if (room.getLoginSet() == null || room.getLoginSet().contains(this.contact.getLogin())) {
                    // Envoyer l'événement "ROOM" avec les informations du salon
                    Event roomEvent = new Event("ROOM", room.toJsonObject());
                    sendEventToContact(this.contact, roomEvent);
                }
            }

            LOGGER.info("[%s] Liste des salons envoyée.".formatted(contact.getLogin()));
        }

        // Gère la commande JOIN.
        public void doJoinRoom(JSONObject jsonContent) throws JSONException {
            // JOIN needs both "room" and "since". Membership follows the same rule as doListRooms.
            String roomName = jsonContent.getString("room");
            long lastSeen = jsonContent.getLong("since");
            Room room = getRoomMap().get(roomName);
            // && binds tighter than ||, so this reads "room missing, or room restricted and this
            // login not in its set". A rejected join leaves the current room unchanged.
            if (room == null || room.getLoginSet() != null && !room.getLoginSet().contains(contact.getLogin())) {
                throw new IllegalStateException("Salon introuvable ou non autorisé.");
            }

            // Ajout du client au salon
            contact.setCurrentRoom(roomName);
            LOGGER.info("[%s] Rejoint le salon : %s".formatted(contact.getLogin(), roomName));

            // Envoi des anciens posts depuis la date donnée
            PostVector roomPosts = postVector.getPostsSince(lastSeen);
            for (Post post : roomPosts) {
                // Room posts are the ones whose recipient equals the room name, because
                // doMessageRoom stores the room name in the post's to field.
                if (post.getTo().equals(roomName)) {
                    Event postEvent = new Event("POST", post.toJsonObject());
                    sendEventToContact(this.contact, postEvent);  // Envoi au client qui rejoint le salon
                }
            }

            LOGGER.info("Envoi des posts du salon [%s] depuis %d.".formatted(contact.getLogin(), lastSeen));
        }

        /**
         * Only the author may edit. An "id" that is not a valid UUID makes UUID.fromString throw
         * IllegalArgumentException, which handleEvent logs.
         */
        public void doEditMessage(JSONObject jsonContent) throws JSONException, IllegalStateException {
            UUID postId = UUID.fromString(jsonContent.getString("id"));
            String newMessage = jsonContent.getString("body");

            Post post = getPostVector().getPostById(postId);

            if (post == null || !post.getFrom().equals(this.contact.getLogin())) {
                throw new IllegalStateException("Message introuvable ou non autorisé.");
            }

            // The stored Post is changed in place, so later LSTP and JOIN replays return the new
            // text.
            post.body = newMessage; // Modifier le message
            Event editEvent = new Event("EDIT", post.toJsonObject());

            // A recipient starting with "#" is routed as a room name and anything else as a login.
            // A room name without that prefix therefore falls into the private branch.
            if (post.getTo().startsWith("#")) {
                // Diffuser dans un salon
                Room room = getRoomMap().get(post.getTo());
                if (room != null) {
                    sendEventToRoom(room, editEvent); // Diffuser aux membres du salon
                    LOGGER.info("[%s] Message modifié dans le salon [%s]: %s"
                            .formatted(this.contact.getLogin(), post.getTo(), post));
                } else {
                    LOGGER.warning("Salon introuvable : " + post.getTo());
                }
            } else {
                // Message privé : Envoyer au destinataire uniquement
                Contact recipient = getContactMap().get(post.getTo());
                if (recipient != null) {
                    // For a private post the EDIT event goes only to the recipient. The author
                    // gets no confirmation.
                    sendEventToContact(recipient, editEvent);
                    LOGGER.info("[%s] Message privé modifié pour [%s]: %s"
                            .formatted(this.contact.getLogin(), post.getTo(), post));
                } else {
                    LOGGER.warning("Contact introuvable : " + post.getTo());
                }
            }
        }

        /**
         * Uses the same UUID lookup and author check as doEditMessage. The post leaves the history
         * before the event is built, but the event still carries the post's full JSON.
         */
        public void doDeleteMessage(JSONObject jsonContent) throws JSONException, IllegalStateException {
            UUID postId = UUID.fromString(jsonContent.getString("id"));

            Post post = getPostVector().getPostById(postId);
            if (post == null || !post.getFrom().equals(this.contact.getLogin())) {
                throw new IllegalStateException("Message introuvable ou non autorisé.");
            }

            getPostVector().remove(post);
            Event deleteEvent = new Event("DELETE", post.toJsonObject());

            // Routed the same way as EDIT: a "#" prefix means members of the room, otherwise only
            // the private recipient.
            if (post.getTo().startsWith("#")) {
                // Diffuser dans un salon
                Room room = getRoomMap().get(post.getTo());
                if (room != null) {
                    sendEventToRoom(room, deleteEvent); // Diffuser aux membres du salon
                    LOGGER.info("[%s] Message supprimé dans le salon [%s]: %s"
                            .formatted(this.contact.getLogin(), post.getTo(), post));
                } else {
                    LOGGER.warning("Salon introuvable : " + post.getTo());
                }
            } else {
                // Message privé : Envoyer au destinataire uniquement
                Contact recipient = getContactMap().get(post.getTo());
                if (recipient != null) {
                    sendEventToContact(recipient, deleteEvent);
                    LOGGER.info("[%s] Message privé supprimé pour [%s]: %s"
                            .formatted(this.contact.getLogin(), post.getTo(), post));
                } else {
                    LOGGER.warning("Contact introuvable : " + post.getTo());
                }
            }
        }

        /**
         * Posts to a room with the same access rule as JOIN. Unlike doMessage, the sender receives
         * its own post through sendEventToRoom because it passes the membership check.
         */
        public void doMessageRoom(JSONObject jsonContent) throws JSONException {
            String roomName = jsonContent.getString("room");
            String body = jsonContent.getString("body");
            Room room = getRoomMap().get(roomName);
            if (room == null || room.getLoginSet() != null && !room.getLoginSet().contains(contact.getLogin())) {
                throw new IllegalStateException("Salon introuvable ou non autorisé.");
            }

            // Créer un objet Post pour le message
            Post post = new Post(contact.getLogin(), roomName, body);
            Event postEvent = new Event("POST", post.toJsonObject());

            // Diffuser le message aux membres du salon connectés
            sendEventToRoom(room, postEvent);

            // Ajouter le message au vecteur de posts pour conserver l'historique
            getPostVector().add(post);

            LOGGER.info("[%s] Message posté dans le salon [%s] : %s".formatted(contact.getLogin(), roomName, body));
        }

        /**
         * Ferme la connexion avec le client.
         */
        public void close() {
            // When a contact is set, this marks it offline and broadcasts a CONT event carrying
            // only login and connected false to every handler still in clientList.
            if (contact != null) {
                contact.setConnected(false); // Mettez à jour l'état de connexion
                JSONObject jsonContact = new JSONObject();
                jsonContact.put("login", contact.getLogin());
                jsonContact.put("connected", false);
                // Notification de déconnexion
                Event disconnectEvent = new Event("CONT", jsonContact);
                sendEventToAllContacts(disconnectEvent);
            }
            try {
                // Closing the socket closes both streams. A later send then only sets the
                // PrintStream error flag, and a later receive throws IOException.
                sock.close(); // Ferme aussi les flux d'entrée et de sortie
            } catch (IOException e) {
                LOGGER.severe("[%s] Erreur lors de la fermeture : %s".formatted(ipPort, e.getMessage()));
            }
        }

    }

}
