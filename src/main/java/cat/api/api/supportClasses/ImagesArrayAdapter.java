package cat.api.api.supportClasses;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter over a flat's image URLs; FlatArrayAdapter keeps a field of this type.
 */
public class ImagesArrayAdapter extends ArrayAdapter<String> {

    /**
     * With no field id, ArrayAdapter needs the resource to be a TextView.
     */
    public ImagesArrayAdapter(Context context, int resource, List<String> images) {
        super(context, resource, images);
    }
}
