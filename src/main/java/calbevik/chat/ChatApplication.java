package calbevik.chat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * Classe principale de l'application de chat utilisant JavaFX.
 */
public class ChatApplication extends Application {

    /**
     * Logger pour consigner les messages de l'application.
     */
    public static final Logger LOGGER =
            Logger.getLogger(ChatApplication.class.getCanonicalName());
    /**
     * Méthode appelée au démarrage de l'application. Charge la configuration
     * des logs, initialise la scène principale avec le fichier FXML,
     * et configure les propriétés de la scène.
     *
     * @param stage la fenêtre principale de l'application
     * @throws IOException si le fichier FXML ne peut pas être chargé
     */
    @Override
    public void start(Stage stage) throws IOException {
        // A missing logging.properties makes requireNonNull throw, and an unreadable one makes
        // readConfiguration throw. Both are caught and logged at INFO, so the window still opens
        // with the default logging configuration.
        // Charger la configuration du logging
        try (InputStream configFile = Objects.requireNonNull(
                ChatApplication.class.getClassLoader().getResource("logging.properties")
        ).openStream()) {
            LogManager.getLogManager().readConfiguration(configFile);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Impossible de lire le fichier de configuration", e);
        }

        // Charger les ressources internationalisées
        ResourceBundle bundle = ResourceBundle.getBundle("calbevik.chat.i18nBundle", Locale.getDefault());

        // Charger le fichier FXML
        FXMLLoader fxmlLoader = new FXMLLoader(
                ChatApplication.class.getResource("chat-view.fxml"),
                bundle
        );

        // Créer la scène
        Scene scene = new Scene(fxmlLoader.load());

        // Configurer les propriétés de la fenêtre
        stage.setMinHeight(400.0);
        stage.setMinWidth(600.0);
        // A missing rt.png throws NullPointerException here, and start() fails before the window
        // is shown.
        stage.getIcons().add(new Image(Objects.requireNonNull(
                ChatApplication.class.getResourceAsStream("rt.png"))));
        stage.setTitle("Alex Martin B2G1");
        stage.setScene(scene);
        stage.show();
    }

    /**
     * Point d'entrée principal de l'application.
     * Lance l'application JavaFX.
     *
     * @param args arguments de ligne de commande
     */
    public static void main(String[] args) {
        // These two messages are logged before start() reads logging.properties, so they follow
        // the default logging configuration. The FINEST line only appears if that configuration
        // lets FINEST through.
        LOGGER.info("Début du programme %s".formatted(ChatApplication.class.getCanonicalName()));
        LOGGER.finest("Thread n°%d".formatted(Thread.currentThread().getId()));
        // This blocks until the JavaFX application exits. start() runs later on the JavaFX thread.
        launch();
    }
}
