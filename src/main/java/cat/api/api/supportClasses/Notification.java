/*
 * Plain mutable record of an id, a text, a date string and a flag, each set by the constructor
 * without checks.
 */
package cat.api.api.supportClasses;

public class Notification {
    public String id;
    public String desc;
    public String date;
    public boolean checked;

    public Notification(String id, String desc, String date, boolean checked ) {
        this.id = id;
        this.desc = desc;
        this.date = date;
        this.checked = checked;
    }
}
