package cat.api.api.supportClasses;

import java.io.Serializable;

/**
 * A contact request received by a professional, as the dashboard reads it. Serializable, since
 * the list travels to ContactedFlatsProActivity in an intent.
 */
public class ContactedFlatPro implements Serializable {
    public String id;
    public String title;
    public String name;
    public String email;
    public String phone;
    public String date;

    /**
     * The fields are public and mutable; the constructor copies the arguments as given, nulls
     * included.
     */
    public ContactedFlatPro(String id, String title, String name, String email, String phone, String date) {
        this.id = id;
        this.title = title;
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.date = date;
    }
}
