package calbevik.chat.graphisme;

import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

import calbevik.chat.ChatApplication;
import calbevik.modeles.Room;

/**
 * Cette cellule sert à styliser l'affichage des salons
 * dans une ListView
 */
public class RoomListViewCell extends ListCell<Room> {

    /**
     * Met à jour le cell pour le personnaliser
     * Si le salon est null ou si le cell est vide, le graphique est réinitialisé
     * @param item les propriétés de la salle
     * @param empty le cell est vide ou pas
     */
    @Override
    protected void updateItem(Room item, boolean empty) {
        // Required so ListCell updates its own item and empty state. Cells are reused, so an empty
        // cell must drop its old graphic.
        super.updateItem(item, empty);
        if (empty || item == null) {
            setGraphic(null);
        } else {
            updateRoom(item);
        }
    }

    /**
     * Met à jour les propriétés graphiques d'une salle
     * Les salles possèdent un rectangle coloré spécifique à son nom et son abbréviation
     * Le nom du salon est affiché à côté de l'abbréviation
     * S'il y a des messages non lus dans le salon, leur nombre est affiché entre parenthèses
     *
     * @param room le salon
     */
    private void updateRoom(Room room) {
        Rectangle colorRectangle = new Rectangle(20, 20, getColorFromRoomName(room.getRoomName()));
        colorRectangle.setArcHeight(8);
        colorRectangle.setArcWidth(8);

        Text abbreviationText = new Text(room.abbreviation());
        abbreviationText.setFont(Font.font(12));
        abbreviationText.setFill(Color.WHITE);

        StackPane colorPane = new StackPane(colorRectangle, abbreviationText);
        colorPane.setAlignment(Pos.CENTER);

        String unreadCountText = "";
        int unreadCount = room.getUnreadCount();
        if (unreadCount > 0) {
            unreadCountText = " (%d)".formatted(unreadCount);
            ChatApplication.LOGGER.finest("unread: %s %s".formatted(room.getRoomName(), unreadCount));
        }

        // For example, "general" with 3 unread messages shows "general (3)".
        Text roomNameText = new Text(room.getRoomName() + unreadCountText);
        roomNameText.setFont(Font.font(14));

        HBox hbox = new HBox(colorPane, roomNameText);
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.setSpacing(10);

        // A new graphic is built on every update rather than reusing nodes.
        setGraphic(hbox);
    }

    /**
     * Retourne une couleur en fonction du nom de la salle
     *
     * @param roomName le nom de la salle
     * @return la couleur
     */
    private Color getColorFromRoomName(String roomName) {
        // String.hashCode is fixed for a given text, so a room keeps the same hue across updates
        // and runs. For example, a hash of 400 gives hue 40.
        return Color.hsb(Math.abs(roomName.hashCode()) % 360, 0.8, 0.8);
    }
}
