package calbevik;

import java.io.IOException;

import calbevik.chat.ChatApplication;
import calbevik.server.ChatServer;

/**
 * Lance soit le serveur de chat, soit l'application JavaFX, en fonction des arguments.
 */
public class ChatLauncher {

    /**
     * Point d’entrée principal.  
     *  - Si le premier argument est "server", lance ChatServer.  
     *  - Sinon, lance ChatApplication.
     * @param args arguments de ligne de commande
     * @throws IOException si le lancement du serveur ou de l'application échoue
     */
    public static void main(String[] args) throws IOException {
        // The test ignores case, so "server", "Server" or "SERVER" starts the server; with no
        // arguments at all the JavaFX client starts.
        if (args.length > 0 && "server".equalsIgnoreCase(args[0])) {
            System.out.println("Lancement du ChatServer...");
            ChatServer.main(args);
        } else {
            System.out.println("Lancement du ChatApplication...");
            ChatApplication.main(args);
        }
    }
}
