/*
 * Mutable record shaped like MyFavs, and like ContactedFlat without date and hour. The constructor
 * stores all six arguments as given.
 */
package cat.api.api.supportClasses;

public class StoredAlert {
    public String id;
    public String key;
    public String desc;
    public String picture;
    public String price;
    public boolean checked;

    public StoredAlert(String id, String key, String desc, String picture, String price, boolean checked ) {
        this.id = id;
        this.key = key;
        this.desc = desc;
        this.picture = picture;
        this.price = price;
        this.checked = checked;
    }
}
