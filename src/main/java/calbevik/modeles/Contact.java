/*
 * Holds one chat participant: a fixed login, an optional avatar image, a connection flag, an
 * unread counter and a current room. The contact converts to JSON with the avatar as base64 PNG
 * text, and the room is kept out of that form. The static helpers encode and decode the base64 PNG
 * form. They also cut a square avatar out of a horizontal sheet, choosing the square from the
 * login's hash, so the same login always gets the same picture from the same sheet.
 */
package calbevik.modeles;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Contact du chat : un login, un avatar, son état de connexion
 * et le nombre de messages non lus.
 */
public class Contact {

    /**
     * Login du contact.
     */
    private final String login;

    /**
     * Avatar du contact, null s'il n'en a pas.
     */
    private Image avatar;

    /**
     * Vrai si le contact est connecté.
     */
    private boolean connected;

    /**
     * Nombre de messages non lus de ce contact.
     */
    private int unreadCount;

    /**
     * Salon dans lequel se trouve le contact.
     */
    private String currentRoom;

    /**
     * Crée un contact déconnecté.
     *
     * @param login  login du contact
     * @param avatar avatar du contact, ou null
     */
    public Contact(String login, Image avatar) {
        this.login = login;
        this.avatar = avatar;
    }

    public String getLogin() {
        return login;
    }

    public Image getAvatar() {
        return avatar;
    }

    public void setAvatar(Image avatar) {
        this.avatar = avatar;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * Ajoute un message non lu.
     */
    public void incrementUnreadCount() {
        unreadCount++;
    }

    public void setCurrentRoom(String currentRoom) {
        this.currentRoom = currentRoom;
    }

    /**
     * Convertit le contact en objet JSON.
     *
     * @return {@code {login, connected, avatar}}, l'avatar en PNG base64, absent s'il n'y en a pas
     */
    public JSONObject toJsonObject() {
        // connected is always written. The avatar key is added only for a BufferedImage, so a
        // contact with null or another Image type goes out without a picture.
        JSONObject json = new JSONObject().put("login", login).put("connected", connected);
        if (avatar instanceof BufferedImage image) {
            json.put("avatar", imageToBase64(image));
        }
        return json;
    }

    /**
     * Encode une image en PNG base64.
     *
     * @param image l'image
     * @return le texte base64
     */
    public static String imageToBase64(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The image is written into memory as PNG, then the whole byte array is Base64 encoded
            // with the standard alphabet.
            ImageIO.write(image, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (IOException e) {
            // Wrapped as unchecked, so callers such as toJsonObject need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Décode une image PNG base64.
     *
     * @param base64 le texte base64
     * @return l'image
     */
    public static BufferedImage base64ToImage(String base64) {
        try {
            // ImageIO.read returns null when no reader recognises the bytes, so callers can
            // receive null. Malformed Base64 text makes the decoder throw
            // IllegalArgumentException.
            return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Découpe l'avatar d'un login dans une planche d'avatars carrés, posés côte à côte.
     * La case est choisie à partir du login.
     *
     * @param avatarsFile la planche d'avatars
     * @param login       le login
     * @return l'avatar du login
     * @throws IOException si la planche ne peut pas être lue
     */
    public static Image avatarFromLogin(File avatarsFile, String login) throws IOException {
        BufferedImage sheet = ImageIO.read(avatarsFile);
        // Cells are taken as squares whose side is the sheet height, so the number of cells is
        // width divided by height. Math.max keeps the modulus at least 1 when the sheet is
        // narrower than it is tall.
        int size = sheet.getHeight();
        // Example: a 240 by 48 sheet holds 5 cells. A login whose hash has absolute value 12 gets
        // index 2, which is the 48 by 48 square starting at x = 96.
        int index = Math.abs(login.hashCode()) % Math.max(1, sheet.getWidth() / size);
        return sheet.getSubimage(index * size, 0, size, size);
    }

    @Override
    public String toString() {
        return login;
    }
}
