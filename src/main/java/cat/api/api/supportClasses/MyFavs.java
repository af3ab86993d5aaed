/*
 * Plain mutable record with the same six fields as StoredAlert. The constructor copies each
 * argument unchanged, so a null passes straight through.
 */
package cat.api.api.supportClasses;

public class MyFavs {
    public String id;
    public String key;
    public String desc;
    public String picture;
    public String price;
    public boolean checked;

    public MyFavs(String id, String key, String desc, String picture, String price, boolean checked ) {
        this.id = id;
        this.key = key;
        this.desc = desc;
        this.picture = picture;
        this.price = price;
        this.checked = checked;
        
    }


}
