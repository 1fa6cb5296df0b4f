/*
 * Keeps posts in order in a synchronized Vector and adds lookups by id and by date. Both methods
 * hold the vector's lock while they scan, so no other synchronized access can change the list in
 * the middle of a scan.
 */
package calbevik.modeles;

import java.util.UUID;
import java.util.Vector;

/**
 * Liste ordonnée des posts échangés.
 */
public class PostVector extends Vector<Post> {

    /**
     * Cherche un post par son identifiant.
     *
     * @param id identifiant du post
     * @return le post, ou null s'il est absent
     */
    public synchronized Post getPostById(UUID id) {
        for (Post post : this) {
            if (post.getId().equals(id)) {
                return post;
            }
        }
        return null;
    }

    /**
     * Récupère les posts créés après une date donnée.
     *
     * @param since date en millisecondes (0 donne tous les posts)
     * @return un nouveau vecteur des posts postérieurs à cette date
     */
    public synchronized PostVector getPostsSince(long since) {
        PostVector posts = new PostVector();
        for (Post post : this) {
            // Strictly later: with since = 1000, a post dated 1000 is left out and one dated 1001
            // is kept.
            if (post.getDate() > since) {
                posts.add(post);
            }
        }
        return posts;
    }
}
