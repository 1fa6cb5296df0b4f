/*
 * Starts a fresh ChatServer before each test and drives it through real sockets with Peer objects
 * that write one JSON event per line and read replies until an expected type. The login helper
 * authenticates and waits for the server's CONT about that login, so later sends come after the
 * server has accepted the login. Many tests send LSTR after the request under test and wait for
 * the ROOM reply as a barrier; they rely on the server handling one connection's events in order,
 * so earlier requests are done when ROOM arrives. Peers are gathered in a shared list so teardown
 * can close every socket.
 */
package calbevik.server;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import calbevik.modeles.Contact;
import calbevik.modeles.Event;

/**
 * Le protocole du serveur, piloté par des sockets comme le ferait le client.
 */
class ChatServerTest {

    /**
     * Replaced before each test by start; Peer takes its port from here.
     */
    private ChatServer server;
    /**
     * Each Peer adds itself in its constructor, so stop also closes peers that a test never kept a
     * reference to.
     */
    private final List<Peer> peers = new ArrayList<>();

    /**
     * Un client de test : envoie des événements et lit les réponses ligne par ligne.
     */
    class Peer {
        final Socket sock;
        final PrintStream out;
        final BufferedReader in;

        Peer() throws IOException {
            // Uses the port the server actually bound, since start asks for port 0.
            sock = new Socket("localhost", server.getPassiveSocket().getLocalPort());
            // With the 5 second read timeout, expect fails with an exception instead of hanging
            // when an awaited event never comes.
            sock.setSoTimeout(5000);
            // Autoflush makes each println reach the server at once, so a test can wait for
            // replies right after sending.
            out = new PrintStream(sock.getOutputStream(), true, StandardCharsets.UTF_8);
            in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            peers.add(this);
        }

        Peer send(String type, JSONObject content) {
            // toJson gives a single line, so println sends exactly one event per line.
            out.println(new Event(type, content).toJson());
            return this;
        }

        /** Lit les événements jusqu'au premier du type attendu. */
        JSONObject expect(String type) throws IOException {
            return expect(type, new ArrayList<>());
        }

        /** Idem, en gardant les événements sautés. */
        JSONObject expect(String type, List<Event> skipped) throws IOException {
            while (true) {
                // Events of other types are kept only when the caller passes its own list; the
                // one-argument form drops them.
                Event event = Event.fromJson(in.readLine());
                if (event.getType().equals(type)) {
                    return event.getContent();
                }
                skipped.add(event);
            }
        }

        /** Lit jusqu'au CONT de ce login dans l'état donné. */
        void expectContact(String login, boolean connected) throws IOException {
            JSONObject cont;
            // Skips CONTs about other logins and about this login in the other state, for example
            // a broadcast about another login arriving before the awaited one.
            do {
                cont = expect("CONT");
            } while (!cont.getString("login").equals(login) || cont.getBoolean("connected") != connected);
        }
    }

    private Peer login(String login) throws IOException {
        // The constructor has already added the Peer to peers before AUTH is sent, so the socket
        // is closed even if the test fails here.
        Peer peer = new Peer().send("AUTH", new JSONObject().put("login", login));
        peer.expectContact(login, true);
        return peer;
    }

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port, so tests do not collide over a fixed one.
        server = new ChatServer(0);
        Thread acceptor = new Thread(server::acceptClients);
        // The accept loop never returns, so a daemon thread keeps it from holding the JVM open.
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Ferme les clients ; le serveur reste ouvert, car sa boucle d'acceptation ne s'arrête pas.
     */
    @AfterEach
    void stop() throws IOException {
        // Only client sockets are closed, which ends the server's handling of each connection.
        for (Peer peer : peers) {
            peer.sock.close();
        }
    }

    @Test
    void authOfKnownLoginIsBroadcast() throws IOException {
        Peer riri = login("riri");
        login("fifi");
        // riri logged in first, so it must receive the broadcast of fifi coming online.
        riri.expectContact("fifi", true);
    }

    @Test
    void authOfUnknownLoginAnswersTheBundleMessage() throws IOException {
        Peer toto = new Peer().send("AUTH", new JSONObject().put("login", "toto"));
        // The expected text is built from the server's own resource bundle, with the login between
        // the two pieces, so the test holds whatever the bundle's wording is.
        String expected = server.i18nBundle.getString("the") + "toto" + server.i18nBundle.getString("exist");
        assertEquals(expected, toto.expect("SYST").getString("error"));
    }

    @Test
    void listContactsReturnsEveryContactAndSharesTheAvatar() throws IOException {
        // A blank 2x2 image encoded the same way Contact encodes avatars.
        String avatar = Contact.imageToBase64(new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB));
        Peer fifi = login("fifi");
        // This LSTC both asks for the contact list and hands the server riri's avatar.
        Peer riri = login("riri").send("LSTC", new JSONObject().put("login", "riri").put("avatar", avatar));
        List<String> logins = new ArrayList<>();
        // The loop stops at loulou, so riri and fifi must be listed before it for the later
        // containsAll to pass.
        while (!logins.contains("loulou")) {
            JSONObject cont = riri.expect("CONT");
            logins.add(cont.getString("login"));
            // Only riri has set an avatar, so only riri's CONT may carry the avatar key.
            assertEquals(cont.getString("login").equals("riri"), cont.has("avatar"));
        }
        assertTrue(logins.containsAll(List.of("riri", "fifi")));
        JSONObject cont;
        // fifi must also receive a CONT for riri that carries the new avatar.
        do {
            cont = fifi.expect("CONT");
        } while (!cont.getString("login").equals("riri") || !cont.has("avatar"));
        assertNotNull(server.getContactMap().get("riri").getAvatar());
    }

    /** Les salons envoyés à un contact, lus jusqu'à la réponse à un LSTC qui suit. */
    private List<String> roomsOf(String login) throws IOException {
        // The LSTC after LSTR is a marker: every ROOM event before its first CONT answers the
        // LSTR, in the order sent.
        Peer peer = login(login).send("LSTR", new JSONObject()).send("LSTC", new JSONObject());
        List<Event> skipped = new ArrayList<>();
        peer.expect("CONT", skipped);
        return skipped.stream().filter(e -> e.getType().equals("ROOM"))
                .map(e -> e.getContent().getString("name")).toList();
    }

    @Test
    void listRoomsGivesThePrivateRoomOnlyToItsMembers() throws IOException {
        // A login outside the private room sees only the general room.
        assertEquals(List.of("#general", "#prive"), roomsOf("riri"));
        assertEquals(List.of("#general"), roomsOf("loulou"));
    }

    @Test
    void messageReachesTheRecipientAndEchoesToTheSender() throws IOException {
        Peer riri = login("riri");
        Peer fifi = login("fifi");
        riri.send("MESG", new JSONObject().put("to", "fifi").put("body", "salut"));
        // The POST echoed to riri must have the same id as the one fifi received, since both are
        // the same stored post.
        JSONObject received = fifi.expect("POST");
        assertEquals("salut", received.getString("body"));
        assertEquals(received.getString("id"), riri.expect("POST").getString("id"));
    }

    @Test
    void messageToOneselfIsRefused() throws IOException {
        // If the first event read is ROOM with nothing skipped, the MESG to oneself produced no
        // reply.
        Peer riri = login("riri").send("MESG", new JSONObject().put("to", "riri").put("body", "moi"))
                .send("LSTR", new JSONObject());
        List<Event> skipped = new ArrayList<>();
        riri.expect("ROOM", skipped);
        assertTrue(skipped.isEmpty());
        assertTrue(server.getPostVector().isEmpty());
    }

    @Test
    void listPostsAndJoinReplayTheHistory() throws IOException {
        Peer riri = login("riri");
        // fifi is not connected yet, so this private post has to be stored for later.
        riri.send("MESG", new JSONObject().put("to", "fifi").put("body", "hors ligne"))
                .send("MESGR", new JSONObject().put("room", "#general").put("body", "bonjour"))
                .send("LSTR", new JSONObject());
        riri.expect("ROOM"); // les deux posts sont enregistrés
        Peer fifi = login("fifi");
        // Since 0 asks for the whole history, so JOIN replays the room post sent earlier.
        fifi.send("JOIN", new JSONObject().put("room", "#general").put("since", 0));
        assertEquals("bonjour", fifi.expect("POST").getString("body"));
        // LSTP selecting riri replays fifi's private posts with riri, including the one sent while
        // fifi was offline.
        fifi.send("LSTP", new JSONObject().put("select", "riri").put("since", 0));
        assertEquals("hors ligne", fifi.expect("POST").getString("body"));
        // loulou is neither sender nor recipient of the stored private post, so its LSTP must give
        // no POST before the ROOM barrier.
        Peer loulou = login("loulou").send("LSTP", new JSONObject().put("select", "riri").put("since", 0))
                .send("LSTR", new JSONObject());
        List<Event> skipped = new ArrayList<>();
        loulou.expect("ROOM", skipped);
        assertTrue(skipped.stream().noneMatch(e -> e.getType().equals("POST")));
    }

    @Test
    void roomsAreReservedToTheirMembers() throws IOException {
        Peer riri = login("riri");
        Peer fifi = login("fifi");
        Peer loulou = login("loulou");
        riri.send("MESGR", new JSONObject().put("room", "#prive").put("body", "secret")).send("LSTR", new JSONObject());
        riri.expect("ROOM"); // le post est diffusé et enregistré
        assertEquals("secret", fifi.expect("POST").getString("body"));
        // loulou is not a member: the JOIN, the MESGR to the private room and the MESGR to an
        // unknown room must all yield no POST, and only riri's post stays stored.
        loulou.send("JOIN", new JSONObject().put("room", "#prive").put("since", 0))
                .send("MESGR", new JSONObject().put("room", "#prive").put("body", "intrus"))
                .send("MESGR", new JSONObject().put("room", "#inconnu").put("body", "perdu"))
                .send("LSTR", new JSONObject());
        List<Event> skipped = new ArrayList<>();
        loulou.expect("ROOM", skipped);
        assertTrue(skipped.stream().noneMatch(e -> e.getType().equals("POST")));
        assertEquals(1, server.getPostVector().size());
    }

    @Test
    void roomMessageEditAndDeleteReachTheOthers() throws IOException {
        Peer riri = login("riri");
        Peer fifi = login("fifi");
        riri.send("MESGR", new JSONObject().put("room", "#general").put("body", "bonjour"));
        String id = fifi.expect("POST").getString("id");
        // EDIT and DELETE from the sender must reach fifi, and DELETE must also empty the post
        // vector.
        riri.send("EDIT", new JSONObject().put("id", id).put("body", "bonsoir"));
        assertEquals("bonsoir", fifi.expect("EDIT").getString("body"));
        riri.send("DELETE", new JSONObject().put("id", id));
        assertEquals(id, fifi.expect("DELETE").getString("id"));
        assertTrue(server.getPostVector().isEmpty());
    }

    @Test
    void onlyTheSenderMayEditOrDeleteItsPost() throws IOException {
        Peer riri = login("riri");
        Peer fifi = login("fifi");
        riri.send("MESG", new JSONObject().put("to", "fifi").put("body", "original")).send("LSTR", new JSONObject());
        riri.expect("ROOM"); // le post est enregistré
        String id = fifi.expect("POST").getString("id");
        // fifi is not the sender; its QUIT and the disconnection CONT riri waits for act as the
        // barrier proving the EDIT and DELETE were already handled.
        fifi.send("EDIT", new JSONObject().put("id", id).put("body", "falsifié"))
                .send("DELETE", new JSONObject().put("id", id)).send("QUIT", new JSONObject());
        riri.expectContact("fifi", false);
        // get(0) is the only stored post, and its body must be unchanged.
        assertEquals("original", server.getPostVector().get(0).getBody());
    }

    @Test
    void contactLoggingInAgainAfterALostConnectionGetsItsMessages() throws IOException {
        Peer fifi = login("fifi");
        // The socket is closed without QUIT, so the server must detect the lost connection and
        // broadcast riri as disconnected.
        login("riri").sock.close();
        fifi.expectContact("riri", false);
        Peer riri = login("riri");
        // After riri logs in again, the message must reach the new connection rather than the dead
        // one.
        fifi.send("MESG", new JSONObject().put("to", "riri").put("body", "re"));
        assertEquals("re", riri.expect("POST").getString("body"));
    }

    @Test
    void quitBroadcastsTheContactDisconnected() throws IOException {
        Peer riri = login("riri");
        Peer fifi = login("fifi").send("QUIT", new JSONObject());
        riri.expectContact("fifi", false);
        // Besides the broadcast, the contact map must record fifi as disconnected.
        assertFalse(server.getContactMap().get("fifi").isConnected());
        // Draining to end of stream shows that the server closes the connection after QUIT; an
        // open connection would hit the read timeout and throw instead.
        while (fifi.in.readLine() != null) {
            // le serveur ferme la connexion
        }
    }

    @Test
    void sendingToAClosedUnauthenticatedClientDoesNotThrow() throws IOException {
        Socket sock = new Socket("localhost", server.getPassiveSocket().getLocalPort());
        // The handler wraps the test's own end of a connection that never authenticated, and that
        // socket is closed before send, so send must absorb the write failure.
        ChatServer.ChatClientHandler handler = server.new ChatClientHandler(sock);
        sock.close();
        assertDoesNotThrow(() -> handler.send("{}"));
    }
}
