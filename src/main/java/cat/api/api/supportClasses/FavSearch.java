/*
 * Plain mutable record of an id, a text and two independent boolean flags, all set by the
 * constructor without checks.
 */
package cat.api.api.supportClasses;

public class FavSearch {

    public String id;
    public String desc;
    public boolean switched;
    public boolean checked;

    public FavSearch(String id, String desc, boolean switched, boolean checked) {
        this.id = id;
        this.desc = desc;
        this.switched = switched;
        this.checked = checked;
    }
}
