/*
 * Round-trips each model type through its JSON form and checks what must survive. An Event must
 * serialise to one line, and a Post must keep its id and date and be equal by id alone. PostVector
 * filters by date and finds posts by id. A Room keeps its login set, even when that set is null,
 * and a Contact avatar travels as base64 text.
 */
package calbevik.modeles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Les règles des modèles sur lesquelles reposent le client et le serveur.
 */
class ModelesTest {

    @Test
    void eventTravelsOnOneLine() {
        // The body holds a newline so the test can show that it is escaped in the JSON rather than
        // written raw; the line-based reading in ChatServerTest depends on one event per line.
        Event event = new Event("MESG", new JSONObject().put("to", "fifi").put("body", "deux\nlignes"));
        String json = event.toJson();
        assertFalse(json.contains("\n"));
        Event read = Event.fromJson(json);
        assertEquals("MESG", read.getType());
        assertEquals("deux\nlignes", read.getContent().getString("body"));
    }

    @Test
    void postKeepsItsIdAndDateThroughJsonAndIsEqualById() {
        Post post = new Post("riri", "fifi", "salut");
        Post read = Post.fromJson(post.toJsonObject());
        assertEquals(post, read);
        assertEquals(post.getDate(), read.getDate());
        // Changing the body of the copy leaves it equal, and a fresh Post with the same fields is
        // not equal, so equality rests on the generated id alone.
        read.body = "modifié";
        assertEquals(post, read);
        assertNotEquals(post, new Post("riri", "fifi", "salut"));
    }

    @Test
    void postsSinceKeepsOnlyLaterPostsInOrder() throws InterruptedException {
        PostVector posts = new PostVector();
        Post first = new Post("riri", "fifi", "un");
        posts.add(first);
        // The pause gives the second post a later date; the second assertion shows that a post
        // whose date equals the bound is excluded, so equal dates would lose the second post too.
        Thread.sleep(5);
        Post second = new Post("fifi", "riri", "deux");
        posts.add(second);
        assertEquals(List.of(first, second), posts.getPostsSince(0));
        assertEquals(List.of(second), posts.getPostsSince(first.getDate()));
        assertSame(second, posts.getPostById(second.getId()));
        // A post that was never added has a fresh id, so the lookup gives null.
        assertNull(posts.getPostById(new Post("a", "b", "c").getId()));
    }

    @Test
    void roomKeepsItsLoginsThroughJson() {
        Room prive = Room.fromJson(new Room("#prive", Set.of("riri", "fifi")).toJsonObject());
        assertEquals(Set.of("riri", "fifi"), prive.getLoginSet());
        // A null login set comes back as null, not as an empty set.
        assertNull(Room.fromJson(new Room("#general", null).toJsonObject()).getLoginSet());
    }

    @Test
    void contactAvatarTravelsAsBase64Png() {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        // One opaque pixel at (1,1) with a set colour; the decoded image must give back that exact
        // ARGB value.
        image.setRGB(1, 1, 0xFF112233);
        Contact contact = new Contact("riri", image);
        BufferedImage read = Contact.base64ToImage(contact.toJsonObject().getString("avatar"));
        assertEquals(3, read.getWidth());
        assertEquals(0xFF112233, read.getRGB(1, 1));
        // With no image, the avatar key is left out of the JSON entirely.
        assertFalse(new Contact("fifi", null).toJsonObject().has("avatar"));
    }
}
