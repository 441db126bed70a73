import java.util.HashMap;
import java.util.Map;

/**
 * Loads resources on first use and keeps each one while it has users. Every acquire must be
 * paired with a release.
 */
public final class ResourceCache
{
    private static final Map<Integer, Resource> LOADED = new HashMap<>();
    /**
     * Resource keeps Object's equality, so users are counted per instance.
     */
    private static final Map<Resource, Integer> USERS = new HashMap<>();

    private ResourceCache()
    {
    }

    /**
     * The resource with the id, read from the file resourceID.layout when no one holds it.
     */
    public static Resource acquire(int id)
    {
        // Loads only when absent; each call adds one user.
        final Resource resource = LOADED.computeIfAbsent(id, Resource::new);
        USERS.merge(resource, 1, Integer::sum);
        return resource;
    }

    /**
     * Drops the resource when its last user releases it.
     */
    public static void release(Resource resource)
    {
        if (USERS.merge(resource, -1, Integer::sum) == 0)
        {
            USERS.remove(resource);
            // Drops the loaded entry too, so the next acquire reads the file again.
            LOADED.values().remove(resource);
        }
    }
}
