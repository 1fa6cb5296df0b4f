/*
 * Exercises the real chat window without a screen. Each test starts a fresh ChatServer on a free
 * port, opens one or more windows from chat-view.fxml and drives them by firing buttons and menu
 * items. All work on JavaFX controls goes through fx, which runs it on the JavaFX thread and
 * waits. Asynchronous results are polled with waitFor, which gives up after about five seconds.
 * Dialogs are found by title, then read and confirmed with answer, and post lists are compared by
 * their bodies in order.
 */
package calbevik.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import calbevik.modeles.Contact;
import calbevik.modeles.Post;
import calbevik.modeles.Room;
import calbevik.server.ChatServer;

/**
 * La fenêtre du client (chat-view.fxml et son contrôleur), sans écran, face à un vrai serveur.
 */
class ChatControllerTest {

    /**
     * The same bundle the window loads, so expected texts follow the translations instead of fixed
     * strings.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("calbevik.chat.i18nBundle");
    private int port;

    @BeforeAll
    static void startFx() {
        // Starts the JavaFX toolkit once for the class without any Application; a second startup
        // in the same JVM would throw IllegalStateException.
        Platform.startup(() -> { });
    }

    /**
     * Un serveur neuf par test ; sa boucle d'acceptation ne s'arrête pas, il reste donc ouvert.
     */
    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back just after, so tests never clash on a
        // fixed port.
        ChatServer server = new ChatServer(0);
        port = server.getPassiveSocket().getLocalPort();
        // A daemon thread, so the JVM can exit even though the accept loop never returns.
        Thread acceptor = new Thread(server::acceptClients);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Exécute sur le thread JavaFX et attend le résultat. */
    static <T> T fx(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        // Must not be called from the JavaFX thread itself: the task could never run while that
        // thread waits in get.
        Platform.runLater(task);
        try {
            // Any failure, including the five-second timeout or an exception inside the callable,
            // becomes an AssertionError so the test fails.
            return task.get(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void fx(Runnable runnable) {
        fx(() -> {
            runnable.run();
            return null;
        });
    }

    /** Attend qu'une condition, lue sur le thread JavaFX, devienne vraie. */
    static void waitFor(BooleanSupplier condition) {
        // Up to 100 checks with 50 ms pauses, about five seconds in all; each check runs on the
        // JavaFX thread, so it reads the controls between their updates.
        for (int i = 0; i < 100; i++) {
            if (fx(condition::getAsBoolean)) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition jamais remplie");
    }

    /** Attend la fenêtre de ce titre et renvoie sa racine. */
    static Parent window(String title) {
        // Dialogs are also Stage windows, so the title search finds them too; when several windows
        // share a title, the first match is used.
        waitFor(() -> Window.getWindows().stream()
                .anyMatch(w -> w instanceof Stage s && title.equals(s.getTitle())));
        return fx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage s && title.equals(s.getTitle()))
                .findFirst().orElseThrow().getScene().getRoot());
    }

    /** Lit le texte d'une boîte de dialogue, y saisit éventuellement un texte et la valide. */
    static String answer(String title, String text) {
        // A dialog's scene root is its DialogPane, hence the cast.
        DialogPane pane = (DialogPane) window(title);
        return fx(() -> {
            // Read before typing or confirming, while the dialog still shows this text.
            String content = pane.getContentText();
            // lookup returns the first node with the text-field style class, the input of a text
            // input dialog.
            if (text != null) {
                ((TextField) pane.lookup(".text-field")).setText(text);
            }
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return content;
        });
    }

    /** Ouvre la fenêtre principale, comme ChatApplication.start. */
    static ChatController open() {
        return fx(() -> {
            // Passing the bundle lets the FXML resolve its translated keys, as in the application.
            FXMLLoader loader = new FXMLLoader(ChatApplication.class.getResource("chat-view.fxml"), BUNDLE);
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.show();
            return loader.getController();
        });
    }

    /** Ouvre une fenêtre et lance la connexion sur ce port. */
    static ChatController connect(String login, int port) {
        ChatController controller = open();
        // Queued without waiting, so the test thread stays free to answer any dialog the
        // connection step opens, as the error tests do.
        Platform.runLater(() -> {
            controller.hostComboBox.setValue("localhost:" + port);
            controller.loginTextField.setText(login);
            controller.connectionButton.fire();
        });
        return controller;
    }

    /** Se connecte et attend la liste des salons. */
    ChatController login(String login) {
        ChatController controller = connect(login, port);
        // A non-empty room list is taken as the sign that the server has accepted the login.
        waitFor(() -> controller.roomsListView.getItems().size() > 0);
        return controller;
    }

    /** Le contact de ce login dans la liste ; à appeler sur le thread JavaFX. */
    static Contact contact(ChatController controller, String login) {
        // orElseThrow makes a missing login fail the test with NoSuchElementException.
        return controller.contactsListView.getItems().stream()
                .filter(c -> c.getLogin().equals(login)).findFirst().orElseThrow();
    }

    static void select(ChatController controller, String name) {
        // A leading # marks a room name, as for Room; any other name is treated as a contact
        // login.
        if (name.startsWith("#")) {
            fx(() -> controller.roomsListView.getSelectionModel().select(
                    controller.roomsListView.getItems().stream().filter(r -> r.getRoomName().equals(name))
                            .findFirst().orElseThrow()));
        } else {
            fx(() -> controller.contactsListView.getSelectionModel().select(contact(controller, name)));
        }
    }

    static void send(ChatController controller, String text) {
        // Text and click happen in one JavaFX call, so the button sees the text just set.
        fx(() -> {
            controller.messageTextField.setText(text);
            controller.sendButton.fire();
        });
    }

    static List<String> bodies(ChatController controller) {
        return fx(() -> controller.postListView.getItems().stream().map(Post::getBody).toList());
    }

    static void waitForBodies(ChatController controller, String... bodies) {
        // Compares the full ordered list of bodies, so an extra, missing or reordered post keeps
        // the wait going.
        waitFor(() -> controller.postListView.getItems().stream().map(Post::getBody).toList()
                .equals(List.of(bodies)));
    }

    @Test
    void windowOpensWithItsDefaults() {
        ChatController controller = open();
        // The window starts with an avatar, the default host, and a status made of the conn text
        // plus that host.
        assertNotNull(fx(() -> controller.avatarImageView.getImage()));
        assertEquals("localhost:2024", fx(() -> controller.hostComboBox.getValue()));
        assertEquals(BUNDLE.getString("conn") + "localhost:2024", fx(() -> controller.statusLabel.getText()));
        // The date label is filled only after the window opens, hence the wait.
        waitFor(() -> !controller.dateTimeLabel.getText().isEmpty());
    }

    @Test
    void aboutShowsTheApplicationInformation() {
        ChatController controller = open();
        // Fired through runLater without waiting, so the test can answer the dialog it opens.
        Platform.runLater(controller.aboutMenuItem::fire);
        assertEquals(BUNDLE.getString("abouttext"), answer(BUNDLE.getString("about"), null));
    }

    @Test
    void connectionButtonFollowsTheLoginRule() {
        ChatController controller = open();
        // Each of these samples must leave the button disabled; the sample is passed as the
        // failure message, so a failing run names it.
        for (String wrong : new String[]{"ab", "Abc", "ab#c", "system"}) {
            assertTrue(fx(() -> {
                controller.loginTextField.setText(wrong);
                return controller.connectionButton.isDisabled();
            }), wrong);
        }
        // A login the server knows enables the button.
        assertFalse(fx(() -> {
            controller.loginTextField.setText("riri");
            return controller.connectionButton.isDisabled();
        }));
    }

    @Test
    void connectingListsContactsAndRooms() {
        // The first client logs in first, so the second sees one other contact online and one
        // offline.
        login("fifi");
        ChatController riri = login("riri");
        // Two entries each: the second client's contact list holds the other two default logins,
        // not its own.
        waitFor(() -> riri.roomsListView.getItems().size() == 2 && riri.contactsListView.getItems().size() == 2);
        assertEquals(List.of("#general", "#prive"),
                fx(() -> riri.roomsListView.getItems().stream().map(Room::getRoomName).toList()));
        assertTrue(fx(() -> contact(riri, "fifi").isConnected()));
        assertFalse(fx(() -> contact(riri, "loulou").isConnected()));
        // The status joins the connect text with login@host:port.
        assertEquals(BUNDLE.getString("connect") + "riri@localhost:" + port, fx(() -> riri.statusLabel.getText()));
    }

    @Test
    void unknownLoginIsRefusedAndDisconnected() {
        ChatController toto = connect("toto", port);
        // The error dialog names the refused login between the the and exist texts, and the
        // connection button is then released.
        assertEquals(BUNDLE.getString("the") + "toto" + BUNDLE.getString("exist"),
                answer(BUNDLE.getString("error"), null));
        waitFor(() -> !toto.connectionButton.isSelected());
    }

    @Test
    void missingServerIsReported() throws IOException {
        int freePort;
        // Opening and then closing a socket on port 0 yields a port that nothing listens on, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        ChatController riri = connect("riri", freePort);
        assertEquals(BUNDLE.getString("not serve"), answer(BUNDLE.getString("error"), null));
        waitFor(() -> !riri.connectionButton.isSelected());
    }

    @Test
    void messagesReachTheContactAndCountAsUnreadElsewhere() {
        ChatController riri = login("riri");
        ChatController fifi = login("fifi");
        select(riri, "fifi");
        send(riri, "salut");
        // Each conversation starts with the welcome text plus the other login, followed by the
        // posts in order.
        waitForBodies(riri, BUNDLE.getString("welcome") + "fifi", "salut");
        // The receiver has no conversation selected yet, so the message raises the unread count of
        // the sender's contact instead of being shown.
        waitFor(() -> contact(fifi, "riri").getUnreadCount() == 1);
        select(fifi, "riri");
        // Selecting the contact shows the message that was already received.
        waitForBodies(fifi, BUNDLE.getString("welcome") + "riri", "salut");
        send(fifi, "coucou");
        waitForBodies(riri, BUNDLE.getString("welcome") + "fifi", "salut", "coucou");
    }

    @Test
    void roomReplaysItsHistoryAndSharesMessages() {
        ChatController riri = login("riri");
        ChatController fifi = login("fifi");
        select(riri, "#general");
        send(riri, "bonjour");
        // Room conversations start with the welcom text plus the room name, a different key from
        // the one used for contacts.
        waitForBodies(riri, BUNDLE.getString("welcom") + "#general", "bonjour");
        select(fifi, "#general");
        // The second client opens the room after the post, so it receives the room's history.
        waitForBodies(fifi, BUNDLE.getString("welcom") + "#general", "bonjour");
        send(riri, "encore");
        waitForBodies(fifi, BUNDLE.getString("welcom") + "#general", "bonjour", "encore");
    }

    @Test
    void roomPostsCountAsUnreadWhileAnotherConversationIsOpen() {
        ChatController riri = login("riri");
        ChatController fifi = login("fifi");
        // With a contact conversation open, posts to the room are counted as unread instead of
        // shown.
        select(fifi, "riri");
        select(riri, "#general");
        send(riri, "bonjour");
        waitFor(() -> fifi.getRoomMap().get("#general").getUnreadCount() == 1);
        // The sender switches away and back before the second post, and the receiver's count must
        // still reach 2.
        select(riri, "fifi");
        select(riri, "#general");
        send(riri, "encore");
        waitForBodies(riri, BUNDLE.getString("welcom") + "#general", "bonjour", "encore");
        waitFor(() -> fifi.getRoomMap().get("#general").getUnreadCount() == 2);
    }

    /** La cellule qui montre ce post, ou null ; à appeler sur le thread JavaFX. */
    static ListCell<?> cell(ChatController controller, String body) {
        // Only cells the list has actually rendered are found, so this returns null until the post
        // is drawn.
        return controller.postListView.lookupAll(".list-cell").stream().map(node -> (ListCell<?>) node)
                .filter(cell -> cell.getItem() instanceof Post post && post.getBody().equals(body))
                .findFirst().orElse(null);
    }

    /** Choisit une entrée du menu contextuel de la cellule qui montre ce post. */
    static void fireCellMenu(ChatController controller, String body, int item) {
        waitFor(() -> cell(controller, body) != null);
        // Index 0 is the edit entry and index 1 delete, in the order PostListViewCell builds its
        // menu. Queued without waiting because edit opens a dialog.
        Platform.runLater(() -> cell(controller, body).getContextMenu().getItems().get(item).fire());
    }

    @Test
    void ownPostsCanBeEditedAndDeletedAndTheOtherSideFollows() {
        List<String> errors = new CopyOnWriteArrayList<>();
        Logger serverLogger = Logger.getLogger(ChatServer.class.getCanonicalName());
        // Records the server's processing errors while still letting every record through: add
        // runs only for matching messages, and it returns true.
        serverLogger.setFilter(record -> !record.getMessage().contains("Erreur de traitement")
                || errors.add(record.getMessage()));
        ChatController riri = login("riri");
        ChatController fifi = login("fifi");
        select(riri, "fifi");
        select(fifi, "riri");
        send(riri, "salut");
        waitForBodies(fifi, BUNDLE.getString("welcome") + "riri", "salut");
        fireCellMenu(riri, "salut", 0);
        // Types the new body into the edit dialog and confirms it.
        answer(BUNDLE.getString("modif mess"), "bonsoir");
        waitForBodies(riri, BUNDLE.getString("welcome") + "fifi", "bonsoir");
        waitForBodies(fifi, BUNDLE.getString("welcome") + "riri", "bonsoir");
        waitFor(() -> cell(fifi, "bonsoir") != null);
        // The receiver's cell shows another sender's post, so it gets no context menu.
        assertNull(fx(() -> cell(fifi, "bonsoir").getContextMenu()));
        fireCellMenu(riri, "bonsoir", 1);
        waitForBodies(riri, BUNDLE.getString("welcome") + "fifi");
        waitForBodies(fifi, BUNDLE.getString("welcome") + "riri");
        send(fifi, "fin"); // traité par le serveur après un éventuel renvoi du DELETE par fifi
        waitForBodies(riri, BUNDLE.getString("welcome") + "fifi", "fin");
        // The filter is removed before the assertion, so later tests see the server logger as it
        // was.
        serverLogger.setFilter(null);
        // No processing error may have been logged during the edit and the delete.
        assertEquals(List.of(), errors);
    }

    @Test
    void addHostDialogRefusesAnInvalidHostAndSelectsAValidOne() {
        ChatController controller = open();
        Platform.runLater(controller.hostAddMenuItem::fire);
        Parent dialog = window(BUNDLE.getString("add host"));
        TextField host = (TextField) dialog.lookup("#hostTextField");
        Button submit = (Button) dialog.lookup("#submitButton");
        assertTrue(fx(() -> {
            // This malformed host text must leave the submit button disabled.
            host.setText("hôte invalide");
            return submit.isDisabled();
        }));
        fx(() -> {
            host.setText("example.org:2025");
            submit.fire();
        });
        // Submitting a valid host both selects it in the combo box and adds it to the items.
        waitFor(() -> "example.org:2025".equals(controller.hostComboBox.getValue()));
        assertTrue(fx(() -> controller.hostComboBox.getItems().contains("example.org:2025")));
    }

    @Test
    void disconnectingClearsTheListsAndTellsTheOthers() {
        ChatController riri = login("riri");
        ChatController fifi = login("fifi");
        waitFor(() -> contact(fifi, "riri").isConnected());
        // Firing the connection button again disconnects.
        fx(riri.connectionButton::fire);
        // Checked in the next JavaFX call, so both lists must already be cleared without waiting
        // for the server.
        assertTrue(fx(() -> riri.contactsListView.getItems().isEmpty() && riri.roomsListView.getItems().isEmpty()));
        assertEquals(BUNDLE.getString("not connected"), fx(() -> riri.statusLabel.getText()));
        // The other client learns of the disconnection through the server, hence the wait.
        waitFor(() -> !contact(fifi, "riri").isConnected());
    }
}
