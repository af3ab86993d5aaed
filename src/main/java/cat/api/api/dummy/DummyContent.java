package cat.api.api.dummy;

import java.util.ArrayList;
import java.util.List;

/**
 * Placeholder items that the list fragments' own onItemClick reads; nothing adds any.
 */
public class DummyContent {

    /**
     * Shared by every reader and starts empty.
     */
    public static final List<DummyItem> ITEMS = new ArrayList<DummyItem>();

    public static class DummyItem {
        public String id;
    }
}
