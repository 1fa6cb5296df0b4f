package calbevik.chat;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import net.synedra.validatorfx.Check;
import net.synedra.validatorfx.Validator;

import org.json.JSONException;
import org.json.JSONObject;

import calbevik.chat.graphisme.ContactListViewCell;
import calbevik.chat.graphisme.PostListViewCell;
import calbevik.chat.graphisme.RoomListViewCell;
import calbevik.chat.net.ChatClient;
import calbevik.modeles.Contact;
import calbevik.modeles.ContactMap;
import calbevik.modeles.Event;
import calbevik.modeles.Message;
import calbevik.modeles.Post;
import calbevik.modeles.PostVector;
import calbevik.modeles.Room;
import calbevik.modeles.RoomMap;

/**
 * Contrôleur principal pour l'application de chat.
 * Gère la logique et les interactions entre l'interface utilisateur et le client de chat.
 */
public class ChatController implements Initializable {

    /**
     * Menu item pour ajouter un hôte.
     */
    public MenuItem hostAddMenuItem;
    /**
     * Menu item pour changer l'avatar.
     */
    public MenuItem avatarMenuItem;
    /**
     * Menu item pour afficher les informations sur l'application.
     */
    public MenuItem aboutMenuItem;
    /**
     * ComboBox pour sélectionner l'hôte et le port.
     */
    public ComboBox<String> hostComboBox;
    /**
     * TextField pour entrer le login de l'utilisateur.
     */
    public TextField loginTextField;
    /**
     * Bouton pour basculer entre connexion et déconnexion.
     */
    public ToggleButton connectionButton;
    /**
     * ImageView pour afficher l'avatar de l'utilisateur.
     */
    public ImageView avatarImageView;
    /**
     * SplitPane pour séparer la liste des contacts et des posts.
     */
    public SplitPane exchangeSplitPane;
    /**
     * ListView pour afficher les posts.
     */
    public ListView<Post> postListView;
    /**
     * ListView pour afficher les salons.
     */
    public ListView<Room> roomsListView;
    /**
     * ListView pour afficher les contacts.
     */
    public ListView<Contact> contactsListView;
    /**
     * TextField pour saisir le message à envoyer.
     */
    public TextField messageTextField;
    /**
     * Bouton pour envoyer un message.
     */
    public Button sendButton;
    /**
     * Label pour afficher le statut de connexion.
     */
    public Label statusLabel;
    /**
     * Label pour afficher la date et l'heure.
     */
    public Label dateTimeLabel;

    /**
     * Validator pour vérifier le login.
     */
    private final Validator validator = new Validator();
    /**
     * PostVector pour gérer l'historique des posts.
     */
    private final PostVector postVector = new PostVector();
    /**
     * Liste des contacts disponibles.
     */
    private final ObservableList<Contact> contactsObservableList = FXCollections.observableArrayList();
    /**
     * Liste des posts affichés.
     */
    private final ObservableList<Post> postsObservableList = FXCollections.observableArrayList();
    /**
     * Liste des salons.
     */
    private final ObservableList<Room> roomsObservableList = FXCollections.observableArrayList();
    /**
     * Map pour stocker les contacts par login.
     */
    private final ContactMap contactMap = new ContactMap();
    /**
     * Map pour stocker les salons par nom.
     */
    private final RoomMap roomMap = new RoomMap();
    /**
     * Contact de l'utilisateur connecté.
     */
    private Contact contact;
    /**
     * Client de chat pour gérer la communication avec le serveur.
     */
    private ChatClient client;
    /**
     * Fenêtre principale de l'application.
     */
    private Stage mainStage;
    /**
     * Fichier de ressources pour l'internationalisation.
     */
    public ResourceBundle i18nBundle = ResourceBundle.getBundle("calbevik.chat.i18nBundle", Locale.getDefault());

    /**
     * Pattern pour valider hôte et port.
     */
    private final Pattern hostPortPattern = Pattern.compile("^([-.a-zA-Z0-9]+)(?::([0-9]{1,5}))?$");
    /**
     * Pattern de validation pour le login.
     * Ce pattern accepte des logins de 3 à 8 caractères,
     * commençant par une lettre minuscule suivie de lettres minuscules ou de chiffres.
     */
    private static final Pattern LOGIN_PATTERN = Pattern.compile("^[a-z][a-z0-9]{2,7}$");
    /**
     * Pattern pour vérifier la présence de caractères spéciaux dans le login.
     * Le login ne doit pas contenir de caractères spéciaux.
     */
    private static final Pattern SPECIAL_PATTERN = Pattern.compile("[!@#$%&*()_+=|<>?{}\\[\\]/\\\\~-]");
    /**
     * Login réservé pour l'application.
     * Ce login ne peut pas être utilisé par les utilisateurs.
     */
    private static final String RESERVED_LOGIN = "system";

    /**
     * FXMLLoader calls this once, after it has injected the public control fields, so every
     * control used below is already set.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        ChatApplication.LOGGER.info("Initialisation de l'interface graphique");

        //Avatar du client de chat
        Image image = new Image(Objects.requireNonNull(ChatController.class.getResourceAsStream("anonymous.png")));
        avatarImageView.setImage(image);

        // Valeurs de la ComboBox et statut
        hostComboBox.getItems().addAll("localhost:2024");
        // The default value must match hostPortPattern, otherwise the first connection attempt is
        // rejected in handleConnection.
        hostComboBox.setValue("localhost:2024");
        // This starts a background daemon thread that refreshes the clock label every second for
        // the life of the application.
        dateTimeLabel();
        // The status is computed once, while the button is still unselected, so it shows the
        // "conn" text followed by the default host.
        statusLabel();

        //Validation du Login
        validator.createCheck()
                .dependsOn("login", loginTextField.textProperty())
                .withMethod(this::checkLogin)
                .decorates(loginTextField)
                .immediate();

        // Désactive et active les champs en fonction du bouton
        connectionButton.disableProperty().bind(validator.containsErrorsProperty());
        // While connected, the login, the host and the add-host menu are locked, so the values
        // used to connect cannot change until disconnection.
        loginTextField.disableProperty().bind(connectionButton.selectedProperty());
        hostComboBox.disableProperty().bind(connectionButton.selectedProperty());
        hostAddMenuItem.disableProperty().bind(connectionButton.selectedProperty());

        // Initialisation contactListView
        contactsListView.setItems(contactsObservableList);
        contactsListView.setCellFactory(view -> new ContactListViewCell());


        // Configuration de l'écouteur pour changer les posts lors d'une sélection
        contactsListView.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> handleContactSelection(newValue)
        );

        // Associe la liste observable à la vue
        postListView.setItems(postsObservableList);
        postListView.setCellFactory(view -> new PostListViewCell(this));

        // Lie l'état désactivé du bouton d'envoi et du champ de message au bouton de connexion
        BooleanBinding disableLogic = connectionButton.selectedProperty().not()
                .or(
                        contactsListView.getSelectionModel().selectedItemProperty().isNull()
                                .and(roomsListView.getSelectionModel().selectedItemProperty().isNull())
                );

        // Applique le binding pour la désactivation du bouton et du champ de texte
        sendButton.disableProperty().bind(disableLogic);
        // Sending needs an open connection and a selected contact or room. Each selection handler
        // clears the other list, so at most one target is selected at a time.
        messageTextField.disableProperty().bind(disableLogic);

        // Associe la liste des salons
        roomsListView.setItems(roomsObservableList);
        roomsListView.setCellFactory(view -> new RoomListViewCell());

// Ajout de l'écouteur pour gérer la sélection dans la liste des salons
        roomsListView.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> handleRoomSelection(newValue)
        );

    }

    /**
     * Efface toutes les listes (contacts, posts, salons).
     */
    private void clearLists() {
        // contactMap must be cleared together with its list. handleContEvent only adds a contact
        // to the visible list when its login is absent from the map, so a leftover map entry would
        // keep that contact off the list for good.
        contactsObservableList.clear();
        postsObservableList.clear();
        contactMap.clear();
        roomMap.clear();
        roomsObservableList.clear();
    }

    /**
     * Affiche une boîte de dialogue d'erreur.
     *
     * @param title  titre de l'alerte
     * @param content message d'erreur à afficher
     */
    private void showAlert(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
        // The button label goes back to "connection" because every caller reports a failed or
        // ended connection. showAndWait blocks until the alert is closed.
        connectionButton.setText(i18nBundle.getString("connection"));
    }




    /**
     * Récupère le contact de l'utilisateur connecté.
     *
     * @return le contact de l'utilisateur.
     */
    public Contact getContact() {
        return contact;
    }

    /**
     * Récupère la collection de contacts.
     *
     * @return la map des contacts.
     */
    public ContactMap getContactsMap() {
        return contactMap;
    }

    /**
     * Récupère le gestionnaire de posts.
     *
     * @return le gestionnaire de posts.
     */
    public PostVector getPostVector() {
        return postVector;
    }

    /**
     * Récupère la map des salons (rooms).
     *
     * @return la map des salons.
     */
    public RoomMap getRoomMap() {
        return roomMap;
    }

    /**
     * Gère l'étiquette de date et d'heure.
     */
    private void dateTimeLabel() {
        // The label is changed through Platform.runLater because JavaFX controls may only be
        // touched on the FX thread. The format gives the abbreviated weekday, the day, the
        // abbreviated month, the year and the 24-hour time in the default locale.
        Thread dateUpdater = new Thread(() -> {
            while (true) {
                try {
                    var date = "%1$ta %1$te %1$tb %1$tY - %1$tT".formatted(new Date());
                    Platform.runLater(() -> dateTimeLabel.setText(date));
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt(); // Restore interrupted state
                }
            }
        });

        // Prevent the thread from blocking application exit
        dateUpdater.setDaemon(true);
        dateUpdater.start();
    }

    /**
     * Gère l'étiquette de statut.
     */
    private void statusLabel() {
        String selectedValue = hostComboBox.getValue();
        if (connectionButton.isSelected()) {
            statusLabel.setText("Contact " + contact + i18nBundle.getString("failed") + selectedValue);
        } else {
            statusLabel.setText(i18nBundle.getString("conn") + selectedValue);
        }

    }

    /**
     * Gère la validation du champ login.
     *
     * @param ctx Contexte de validation.
     */
    private void checkLogin(Check.Context ctx) {
        String login = loginTextField.getText();
        // For example, "abc" and "a1b2c3d4" pass, while "ab" (too short), "Abc" (capital first)
        // and "abcdefghi" (nine characters) fail.
        if (!LOGIN_PATTERN.matcher(login).matches()) {
            ctx.error(i18nBundle.getString("letter"));
        }
        // Any match here already fails LOGIN_PATTERN, so this check only adds a more specific
        // message. A login such as "ab#c" reports both errors.
        if (SPECIAL_PATTERN.matcher(login).find()) {
            ctx.error(i18nBundle.getString("character"));
        }
        // "system" matches LOGIN_PATTERN, so it needs its own check. It is also the sender used
        // for the local welcome posts.
        if (RESERVED_LOGIN.equals(login)) {
            ctx.error(i18nBundle.getString("system"));
        }
    }

    // Méthode pour gérer la connexion/déconnexion
    public void handleConnection(ActionEvent event) {
        // The toggle has already changed state when the action fires, so "selected" means the user
        // just asked to connect.
        if (connectionButton.isSelected()) {
            connectionButton.setText(i18nBundle.getString("deconnection"));

            String login = loginTextField.getText();
            Matcher matcher = hostPortPattern.matcher(hostComboBox.getValue());

            if (!matcher.matches()) {
                ChatApplication.LOGGER.warning("Hôte ou port invalide.");
                showAlert(i18nBundle.getString("error"), i18nBundle.getString("invalid"));
                // This unselects the toggle so the bindings unlock the login and host fields
                // again. setSelected does not fire an action, so this method is not re-entered.
                connectionButton.setSelected(false);
                return;
            }

            String hostName = matcher.group(1);
            // Group 1 is the host and group 2 is the optional port. For example, "localhost:3000"
            // gives port 3000 and "localhost" gives the default 2024. At most five digits are
            // accepted, so parseInt cannot overflow.
            int port = (matcher.group(2) != null) ? Integer.parseInt(matcher.group(2)) : 2024;

            try {

                // If the client cannot be created, the IOException skips everything below, and the
                // lists from any earlier session are left untouched.
                client = new ChatClient(hostName, port, this);

                // The own contact is placed in contactMap but not in the visible list. A later
                // CONT event for one's own login only updates that entry and never adds it to
                // contactsListView.
                clearLists(); // Nettoie toutes les listes

                // Création du contact avec l'avatar
                BufferedImage image = SwingFXUtils.fromFXImage(avatarImageView.getImage(), null);
                String avatarBase64 = Contact.imageToBase64(image);
                contact = new Contact(login, image);
                ChatApplication.LOGGER.info("Contact créé : " + contact);
                contactMap.add(contact);

                // Envoi des événements au serveur
                client.sendAuthEvent(contact);
                client.sendListContactsEvent(login, avatarBase64);
                client.sendListRoomsEvent(); // Demande des salons
                statusLabel.setText(i18nBundle.getString("connect") + login + "@" + hostName + ":" + port);

            } catch (IOException e) {
                ChatApplication.LOGGER.severe("Connexion impossible : " + e.getMessage());
                showAlert(i18nBundle.getString("error"), i18nBundle.getString("not serve"));
                connectionButton.setSelected(false);
            }
        } else {
            connectionButton.setText(i18nBundle.getString("connection"));
            // The quit event is sent before close() so that it still goes over the open
            // connection.
            client.sendQuitEvent();
            clearLists(); // Nettoie toutes les listes
            client.close();
            ChatApplication.LOGGER.info("Utilisateur déconnecté.");
            statusLabel.setText(i18nBundle.getString("not connected"));
        }
    }

    /**
     * Affiche les informations sur l'application.
     */
    public void onActionAbout(ActionEvent actionEvent) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(i18nBundle.getString("about"));
        alert.setHeaderText(null);
        alert.setContentText(i18nBundle.getString("abouttext"));
        alert.showAndWait();
    }

    public void onActionAvatarChange(ActionEvent actionEvent) {
        ChatApplication.LOGGER.info("Menu avatar sélectionné.");
        handleAvatar();
    }

    public void onClicImageView(MouseEvent mouseEvent) {
        ChatApplication.LOGGER.info("Avatar cliqué.");
        handleAvatar();
    }

    public void handleAvatar() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(i18nBundle.getString("avatar"));
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.jpeg"));

        // A null file means the chooser was cancelled, and the current avatar is kept.
        File selectedFile = fileChooser.showOpenDialog(null);
        if (selectedFile != null) {
            Image newImage = new Image(selectedFile.toURI().toString());
            avatarImageView.setImage(newImage);

            // Met à jour l'avatar et envoie l'information au serveur
            if (contact != null) {
                String avatarImage = Contact.imageToBase64(SwingFXUtils.fromFXImage(avatarImageView.getImage(), null));
                // The avatar change reuses the contacts-list event, carrying the new image as
                // base64.
                client.sendListContactsEvent(contact.getLogin(), avatarImage);
                ChatApplication.LOGGER.info("Avatar modifié et envoyé au serveur : " + selectedFile.getName());
                contactsListView.refresh();
            }
        } else {
            ChatApplication.LOGGER.info("Aucun fichier sélectionné pour l'avatar.");
        }
    }

    /**
     * Initialise la liste des contacts avec des exemples.
     */
    private void initContactListView() {
        File avatarsFile = new File(
                Objects.requireNonNull(getClass().getResource("avatars.png")).getFile()
        );
        try {
            var c1 = new Contact("riri", Contact.avatarFromLogin(avatarsFile, "riri"));
            var c2 = new Contact("fifi", Contact.avatarFromLogin(avatarsFile, "fifi"));

            c1.setConnected(false);
            c2.setConnected(true);

            contactsObservableList.add(c1);
            contactsObservableList.add(c2);

            contactMap.add(c1);
            contactMap.add(c2);
        } catch (IOException ioe) {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * Obtient le login du contact actuellement sélectionné dans ListView.
     *
     * @return le login du contact sélectionné ou null s'il n'y en a pas.
     */
    public String getSelectedContactLogin() {
        Contact selectedContact = contactsListView.getSelectionModel().getSelectedItem();
        // This returns null when nothing is selected. handlePostEvent relies on that to match no
        // conversation.
        if (selectedContact == null) {
            return null;
        }
        ChatApplication.LOGGER.info("Contact sélectionné : " + selectedContact.getLogin());
        return selectedContact.getLogin();
    }

    /**
     * Obtient le nom du salon actuellement sélectionné dans la RoomListView.
     *
     * @return le nom du salon sélectionné ou null s'il n'y en a pas.
     */
    public String getSelectedRoomName() {
        Room selectedRoom = roomsListView.getSelectionModel().getSelectedItem();
        if (selectedRoom == null) {
            return null;
        }
        ChatApplication.LOGGER.info("Contact sélectionné : " + selectedRoom.getRoomName());
        return selectedRoom.getRoomName();
    }

    public void onActionSend(ActionEvent event) {
        String messageText = messageTextField.getText();

        // Empty or whitespace-only text is refused, and the field keeps its content.
        if (messageText == null || messageText.isBlank()) {
            ChatApplication.LOGGER.warning("Impossible d'envoyer un message vide.");
            return;
        }

        // Vérifie si un contact est sélectionné
        Contact selectedContact = contactsListView.getSelectionModel().getSelectedItem();
        // The contact is checked first. The selection handlers keep at most one of the two lists
        // selected, so the room branch is only reached when no contact is selected.
        if (selectedContact != null) {
            String to = selectedContact.getLogin();
            Message message = new Message(to, messageText);

            ChatApplication.LOGGER.info("Message créé pour le contact : " + message);
            client.sendMessageEvent(message);
            // The field is cleared only after the message has been handed to the client.
            messageTextField.clear();
            ChatApplication.LOGGER.info("Message envoyé à " + to + ": " + messageText);
            return;
        }

        // Vérifie si un salon est sélectionné
        Room selectedRoom = roomsListView.getSelectionModel().getSelectedItem();
        if (selectedRoom != null) {
            String roomName = selectedRoom.getRoomName();
            client.sendMessageToRoom(roomName, messageText);
            messageTextField.clear();
            ChatApplication.LOGGER.info("Message envoyé au salon " + roomName + ": " + messageText);
            return;
        }

        // Aucune cible sélectionnée
        ChatApplication.LOGGER.warning("Aucun contact ou salon sélectionné pour l'envoi du message.");
    }

    /**
     * Gère la sélection d'un contact dans la liste.
     * Met à jour les posts associés et les messages non lus.
     *
     * @param contact Contact sélectionné.
     */
    private void handleContactSelection(Contact contact) {
        // The listener also fires with null when the selection is cleared, for example by
        // handleRoomSelection, and that case does nothing.
        if (contact != null) {
            ChatApplication.LOGGER.info("Clic sur " + contact);

            // Efface la sélection dans la liste des salons
            roomsListView.getSelectionModel().clearSelection();

            // Réinitialise le compteur de messages non lus
            contact.setUnreadCount(0);

            // Envoie une requête au serveur pour récupérer les posts
            client.sendListPostsEvent(0L, contact.getLogin());

            // Gère les messages système pour initialiser la conversation
            String welcomeMessage = i18nBundle.getString("welcome") + contact.getLogin();
            // The welcome post comes from the reserved "system" login, which checkLogin forbids,
            // so it cannot be confused with a real contact.
            Post welcomePost = new Post("system", contact.getLogin(), welcomeMessage);
            // The previous conversation is dropped. The welcome post becomes the first entry, and
            // the posts requested above are appended through handlePostEvent.
            postsObservableList.clear();
            postsObservableList.add(welcomePost);

            ChatApplication.LOGGER.info("Post ajouté : " + welcomePost);


        }
    }

    public void handleEvent(Event event) {
        ChatApplication.LOGGER.info("Événement reçu : " + event);

        // Unknown types are only logged. POST, DELETE and EDIT contents are turned into Post
        // objects before dispatch.
        switch (event.getType()) {

            case "CONT" -> handleContEvent(event.getContent());

            case "POST" -> handlePostEvent(Post.fromJson(event.getContent()));
            case "SYST" -> handleSystemEvent(event.getContent());
            case "ROOM" -> handleRoomEvent(event.getContent());
            case "DELETE" -> {
                // Suppression locale seulement : le serveur a déjà supprimé le post
                Post deleted = Post.fromJson(event.getContent());
                postVector.remove(deleted);
                postsObservableList.remove(deleted);
            }
            case "EDIT" -> {
                // Le post modifié remplace l'ancien (même identifiant) dans la conversation ouverte
                Post edited = Post.fromJson(event.getContent());
                postsObservableList.replaceAll(post -> post.equals(edited) ? edited : post);
            }
            default -> ChatApplication.LOGGER.warning("Type d'événement inconnu : " + event.getType());
        }
    }

    /**
     * Gère un événement de type contact ("CONT").
     * Met à jour la liste des contacts et la map associée.
     *
     * @param content Contenu de l'événement en JSON.
     */
    public void handleContEvent(JSONObject content) {
        // A missing "login" or "connected" key throws JSONException. Any failure is caught below
        // and logged at INFO, and the event is ignored.
        try {
            // Extraction des données du JSON
            String login = content.getString("login");
            boolean connected = content.getBoolean("connected");
            // An absent avatar yields null. An empty string is treated the same way in the checks
            // below.
            String avatarBase64 = content.optString("avatar", null);  // Users avatar is optional

            Contact existingContact = contactMap.get(login);
            // A known login is updated in place and never added to the list a second time.
            if (existingContact != null) {

                // Mise à jour du contact existant
                existingContact.setConnected(connected);
                if (avatarBase64 != null && !avatarBase64.isEmpty()) {
                    // An avatar that cannot be decoded is only logged. The contact keeps its
                    // previous avatar, and its connected state is still updated.
                    try {
                        existingContact.setAvatar(Contact.base64ToImage(avatarBase64));
                    } catch (Exception e) {
                        ChatApplication.LOGGER.warning("Échec de la conversion de l'avatar pour le contact : " + login);
                    }
                }
                ChatApplication.LOGGER.info("Mise à jour du contact existant : " + login);
            } else {
                // Ajout d'un nouveau contact
                java.awt.Image avatarImage = null;
                if (avatarBase64 != null && !avatarBase64.isEmpty()) {
                    try {
                        avatarImage = Contact.base64ToImage(avatarBase64);
                    } catch (Exception e) {
                        ChatApplication.LOGGER.warning("Échec de la conversion de l'avatar pour le nouveau contact : " + login);
                    }
                }

                // A new contact may carry a null avatar when none was sent or decoding failed.
                Contact newContact = new Contact(login, avatarImage);
                newContact.setConnected(connected);
                contactMap.add(newContact);
                contactsObservableList.add(newContact);

                ChatApplication.LOGGER.info("Nouveau contact ajouté : " + login);
            }

            // Rafraîchit les vues
            contactsListView.refresh();
            postListView.refresh();

        } catch (Exception exception) {
            ChatApplication.LOGGER.info("Erreur lors du traitement de l'événement CONT");


        }
    }

    /**
     * Gère un événement de type POST.
     * Ajoute le post à la liste des posts affichés si nécessaire, ou incrémente le compteur des messages non lus.
     *
     * @param post Post reçu.
     */
    public void handlePostEvent(Post post) {
        // Récupère le contact et le salon actuellement sélectionnés
        String selectedContactLogin = getSelectedContactLogin();
        // A direct post belongs to the open conversation when it travels between one's own login
        // and the selected login, in either direction. For example, with own login "riri" and
        // "fifi" selected, riri→fifi and fifi→riri are shown, while a post from "abc" to riri
        // counts as unread for abc. This assumes a connection, since contact is dereferenced.
        String selectedRoomName = getSelectedRoomName();

        // Détermine si le post concerne la conversation actuelle avec un contact
        boolean isPostInCurrentConversation = post.getTo().equals(contact.getLogin()) && post.getFrom().equals(selectedContactLogin) ||
                post.getFrom().equals(contact.getLogin()) && post.getTo().equals(selectedContactLogin);

        // Détermine si le post concerne le salon actuel
        boolean isPostInCurrentRoom = selectedRoomName != null && selectedRoomName.equals(post.getTo());

        // Si le post ne concerne ni la conversation ni le salon actuellement sélectionné
        if (!isPostInCurrentConversation && !isPostInCurrentRoom) {
            // A recipient starting with "#" is a room, and the unread count goes to that room. Any
            // other post is counted under its sender.
            if (post.getTo().startsWith("#")) {
                // Gère un post pour un salon
                Room room = getRoomMap().get(post.getTo());
                // Posts for a room unknown to roomMap, or from a sender unknown to contactMap, are
                // not counted anywhere.
                if (room != null) {
                    room.incrementUnreadCount(); // Ajoute un message non lu
                    roomsListView.refresh(); // Rafraîchit l'affichage de la liste
                    ChatApplication.LOGGER.info("Message non lu ajouté pour le salon : " + room.getRoomName());
                }
            } else {
                // Gère un post pour un contact
                Contact contact = getContactsMap().get(post.getFrom());
                if (contact != null) {
                    contact.incrementUnreadCount(); // Ajoute un message non lu
                    contactsListView.refresh(); // Rafraîchit l'affichage de la liste
                    ChatApplication.LOGGER.info("Message non lu ajouté pour le contact : " + contact.getLogin());
                }
            }
            ChatApplication.LOGGER.info("Post reçu pour un autre contact ou un autre salon. Comptabilisé comme non lu.");
            return;
        }

        // Si le post concerne le contact ou le salon actuel, l'ajoute à la liste principale
        if (!postsObservableList.contains(post)) {
            postsObservableList.add(post);
        }

        // Rafraîchit la vue pour afficher le post immédiatement
        postListView.refresh();
        getPostVector().add(post);
        ChatApplication.LOGGER.info("Post ajouté à la vue : " + post);
    }

    /**
     * Gère un événement de type Room.
     *
     * @param content Contenu de l'événement en JSON.
     */
    public void handleRoomEvent(JSONObject content) {
        try {
            Room newRoom = Room.fromJson(content);
            roomMap.add(newRoom);
            Platform.runLater(() -> roomsListView.getItems().add(newRoom));
            ChatApplication.LOGGER.info("Salon ajouté : %s".formatted(newRoom.getRoomName()));
        } catch (Exception e) {
            ChatApplication.LOGGER.severe("Erreur lors de la gestion de l'évènement ROOM : " + e.getMessage());
        }
    }
    /**
     * Gère la sélection d'un salon dans la liste.
     * Met à jour les posts associés et les messages non lus.
     *
     * @param room Salon sélectionné.
     */
    private void handleRoomSelection(Room room) {
        if (room != null) {
            ChatApplication.LOGGER.info("Clic sur le salon " + room);

            // Efface la sélection dans la liste des contacts
            contactsListView.getSelectionModel().clearSelection();

            // Réinitialise le compteur de messages non lus
            room.setUnreadCount(0);

            // Demande l'historique des messages du salon au serveur
            client.sendJoinRoomEvent(0L, room.getRoomName());

            // Ajoute un message de bienvenue dans la liste des posts
            String welcomeMessage = i18nBundle.getString("welcom") + room.getRoomName();
            Post welcomePost = new Post("system", room.getRoomName(), welcomeMessage);
            // As for contacts, the welcome post replaces the previous conversation and is
            // addressed to the room name.
            postsObservableList.clear();
            postsObservableList.add(welcomePost);

            ChatApplication.LOGGER.info("Post ajouté : " + welcomePost);

        }
    }



    @FXML
    private void onActionAddHost(ActionEvent event) {
        try {
            // Charger le fichier FXML pour la fenêtre de dialogue
            FXMLLoader loader = new FXMLLoader(getClass().getResource("chathostadd-view.fxml"), i18nBundle);
            Scene scene = new Scene(loader.load());

            // Créer une nouvelle fenêtre (Stage) pour la boîte de dialogue
            Stage dialog = new Stage();
            dialog.setTitle(i18nBundle.getString("add host"));
            // The dialog is modal and showAndWait blocks, so the controller below is only read
            // after the dialog has closed.
            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.setScene(scene);

            // Afficher la fenêtre de dialogue et attendre que l'utilisateur ferme la fenêtre
            dialog.showAndWait();

            // Récupérer le contrôleur de la boîte de dialogue pour obtenir le nouvel hôte
            ChatHostAddController addController = loader.getController();
            String newHost = addController.getHost();
            // A null result adds nothing, and a host already in the list is not added twice. A new
            // host also becomes the selected value.
            if (newHost != null && !hostComboBox.getItems().contains(newHost)) {
                hostComboBox.getItems().add(newHost);
                hostComboBox.setValue(newHost);
                ChatApplication.LOGGER.info("Nouveau serveur ajouté : " + newHost);
            }
        } catch (IOException e) {
            ChatApplication.LOGGER.severe("Erreur lors de l'ouverture de la fenêtre Add host : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Permet la modification et l'envoi d'un message
     * @param post nouveau message
     */
    public void editPost(Post post) {
        String newBody = showEditDialog(post.getBody());

        // A cancelled dialog returns null and a blank body is refused. In both cases the post is
        // unchanged and nothing is sent, although the view is still refreshed.
        if (newBody != null && !newBody.isBlank()) {
            // The body is changed locally before the event is sent, so the refresh below shows the
            // new text immediately.
            post.body = newBody; // Mise à jour locale
            client.sendEditEvent(post); // Envoie de l'évènement EDIT au serveur
        }

        postListView.refresh(); // Met à jour l'affichage
    }

    /**
     * Supprime le message en local et côté serveur
     * @param post message à supprimer
     */
    public void deletePost(Post post) {
        postVector.remove(post); // Suppression locale
        client.sendDeleteEvent(post); // Envoie de l'évènement DELETE au serveur
        postsObservableList.remove(post); // Suppression dans la vue
        postListView.refresh(); // Met à jour l'affichage
    }

    /**
     * Boite de dialogue permettant de modifier le contenu
     * d'un message
     * @param body contenu du message existant
     * @return contenu du nouveau message
     */
    private String showEditDialog(String body) {
        TextInputDialog dialog = new TextInputDialog(body); // Valeur initiale
        dialog.setTitle(i18nBundle.getString("modif mess"));
        dialog.setContentText(i18nBundle.getString("modmess"));

        // Closing or cancelling the dialog gives null, not the original body.
        return dialog.showAndWait().orElse(null); // Retourne le texte entré ou null si annulé
    }
    /**
     * Gère un événement de type SYSTEM.
     *
     * @param eventData Contenu de l'événement en JSON.
     */
    public void handleSystemEvent(JSONObject eventData) {
        try {
            // Extraction du message d'erreur
            String error = eventData.getString("error");

            // Affichage de l'alerte avec le message d'erreur
            showAlert(i18nBundle.getString("error"), error);

            // Déconnexion de l'utilisateur
            connectionButton.setSelected(false);
            connectionButton.setText(i18nBundle.getString("connection"));
            client.sendQuitEvent();
            client.close();

        } catch (JSONException e) {
            ChatApplication.LOGGER.severe("Erreur lors du traitement de l'événement SYSTEM : " + e.getMessage());
        }
    }


}
