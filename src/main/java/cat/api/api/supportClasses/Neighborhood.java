package cat.api.api.supportClasses;

import java.io.Serializable;

/**
 * A zone of a city with the number of flats that the search finds in it. Serializable, since the
 * list travels to NeighborhoodActivity in an intent.
 */
public class Neighborhood implements Serializable {
    public String id;
    public String name;
    public int total;

    /**
     * The values are kept as given, with no checks; total counts flats, so it is a count, not an
     * index.
     */
    public Neighborhood(String id, String name, int total) {
        this.id = id;
        this.name = name;
        this.total = total;
    }
}
