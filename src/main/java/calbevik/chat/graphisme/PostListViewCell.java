/*
 * Renders each Post as a bold header with sender and time above the body text. It gives the user's
 * own posts a context menu whose two entries hand the post to the controller for editing or
 * deletion. The controller passed to the constructor supplies the current user, the translated
 * menu labels and both actions.
 */
package calbevik.chat.graphisme;

import java.util.Date;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import calbevik.chat.ChatController;
import calbevik.modeles.Post;

/**
 * Cette cellule sert à styliser l'affichage des posts
 * dans une ListView
 * Les posts de l'utilisateur connecté peuvent être modifiés ou supprimés par un menu contextuel
 */
public class PostListViewCell extends ListCell<Post> {

    /**
     * Contrôleur qui modifie et supprime les posts.
     */
    private final ChatController controller;

    /**
     * Crée une cellule de post.
     *
     * @param controller le contrôleur de l'application
     */
    public PostListViewCell(ChatController controller) {
        this.controller = controller;
    }

    /**
     * Met à jour le cell pour le personnaliser
     * Si le post est null ou si le cell est vide, le graphique et le menu sont réinitialisés
     * @param item le post
     * @param empty le cell est vide ou pas
     */
    @Override
    protected void updateItem(Post item, boolean empty) {
        super.updateItem(item, empty);
        // Cleared on every update because cells are reused: without it, a cell that once showed an
        // own post would keep that menu for another sender's post or for an empty slot.
        setContextMenu(null);
        if (empty || item == null) {
            setGraphic(null);
        } else {
            updatePost(item);
        }
    }

    /**
     * Met à jour les propriétés graphiques d'un post : l'émetteur et l'heure, puis le contenu
     *
     * @param post le post
     */
    private void updatePost(Post post) {
        // %tT formats the millisecond date as hour:minute:second, for example sender - 14:05:09.
        Text headerText = new Text("%s - %tT".formatted(post.getFrom(), new Date(post.getDate())));
        headerText.setFont(Font.font(null, FontWeight.BOLD, 12));
        Text bodyText = new Text(post.getBody());
        bodyText.setFont(Font.font(14));
        setGraphic(new VBox(headerText, bodyText));

        // A post counts as the user's own only when a contact is set and the sender login matches
        // it exactly; otherwise no menu is attached. The edit entry is added before delete, so
        // edit is item 0 and delete item 1.
        if (controller.getContact() != null && post.getFrom().equals(controller.getContact().getLogin())) {
            MenuItem editItem = new MenuItem(controller.i18nBundle.getString("edit"));
            editItem.setOnAction(event -> controller.editPost(post));
            MenuItem deleteItem = new MenuItem(controller.i18nBundle.getString("delete"));
            deleteItem.setOnAction(event -> controller.deletePost(post));
            setContextMenu(new ContextMenu(editItem, deleteItem));
        }
    }
}
