/*
 * Plain mutable record for one listing entry. The constructor stores its eight arguments unchanged
 * in public fields with no checks, so nulls pass straight through.
 */
package cat.api.api.supportClasses;

public class ContactedFlat {
    public String id;
    public String key;
    public String desc;
    public String picture;
    public String price;
    public boolean checked;
    /**
     * date and hour are separate strings, and nothing here parses or validates them.
     */
    public String date;
    public String hour;

    public ContactedFlat(String id, String key, String desc, String picture, String price, boolean checked, String date, String hour ) {
        this.id = id;
        this.key = key;
        this.desc = desc;
        this.picture = picture;
        this.price = price;
        this.checked = checked;
        this.date = date;
        this.hour = hour;
    }
}
