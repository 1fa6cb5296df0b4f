/*
 * Renders each Contact in a ListView as one row: a 24-pixel avatar, a small green or gray dot for
 * the connection state, and the login, followed by the unread count when there is one. updateItem
 * is the ListView's entry point and hands non-empty slots to updateContact, which builds a new row
 * every time.
 */
package calbevik.chat.graphisme;

import java.awt.image.BufferedImage;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import calbevik.modeles.Contact;

/**
 * Cette cellule sert à styliser l'affichage des contacts
 * dans une ListView
 */
public class ContactListViewCell extends ListCell<Contact> {

    /**
     * Met à jour le cell pour le personnaliser
     * Si le contact est null ou si le cell est vide, le graphique est réinitialisé
     * @param item le contact
     * @param empty le cell est vide ou pas
     */
    @Override
    protected void updateItem(Contact item, boolean empty) {
        // Must come first, because the base ListCell records the item and the empty flag before
        // the graphic is replaced.
        super.updateItem(item, empty);
        // ListView reuses cells, so an empty or null slot must drop its previous row or a stale
        // contact would still show.
        if (empty || item == null) {
            setGraphic(null);
        } else {
            updateContact(item);
        }
    }

    /**
     * Met à jour les propriétés graphiques d'un contact
     * L'avatar est affiché (vide s'il n'y en a pas), suivi d'une pastille verte si le contact
     * est connecté, grise sinon, puis du login
     * S'il y a des messages non lus du contact, leur nombre est affiché entre parenthèses
     *
     * @param contact le contact
     */
    private void updateContact(Contact contact) {
        ImageView avatarView = new ImageView();
        // Both fit sizes are set and ImageView does not preserve the ratio by default, so any
        // avatar is drawn as a 24 by 24 square.
        avatarView.setFitWidth(24);
        avatarView.setFitHeight(24);
        // Only a BufferedImage can be converted here; any other Image, like null, leaves the view
        // without a picture.
        if (contact.getAvatar() instanceof BufferedImage avatar) {
            avatarView.setImage(SwingFXUtils.toFXImage(avatar, null));
        }

        Circle connectedCircle = new Circle(5, contact.isConnected() ? Color.LIMEGREEN : Color.GRAY);

        // Example: 3 unread messages give " (3)", shown as login (3); a count of zero adds
        // nothing.
        String unread = contact.getUnreadCount() > 0 ? " (%d)".formatted(contact.getUnreadCount()) : "";
        Text loginText = new Text(contact.getLogin() + unread);
        loginText.setFont(Font.font(14));

        HBox hbox = new HBox(avatarView, connectedCircle, loginText);
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.setSpacing(10);

        setGraphic(hbox);
    }
}
