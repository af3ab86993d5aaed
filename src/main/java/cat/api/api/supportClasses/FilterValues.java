package cat.api.api.supportClasses;

import java.io.Serializable;

/**
 * Serializable, so field changes alter the serialized form of stored or passed instances.
 */
public class FilterValues implements Serializable {

    public int contractType = 1;
    public int flatType = 1;
    public int minPrice = 0;
    public int minSelectedPrice = 0;
    public int maxPrice = 500000;
    /**
     * Starts at 32 while maxPrice is 500000, so this likely indexes a price step rather than
     * holding an amount.
     */
    public int maxSelectedPrice = 32;

    /**
     * One flag per category, lined up by index with flatCategoryKey below, so both arrays must
     * keep the same length and order.
     */
    public int[] flatCategory = {0, 0, 0, 0};

    //Order of items for Categories
    public String[] flatCategoryKey = {"1","2","35","19"};

    public int minMeter = 0;
    public int minSelectedMeter = 0;
    public int maxMeter = 600;
    public int maxSelectedMeter = 600;

    public int[] flatFeature = {0, 0, 0, 0, 0, 0, 0, 0};
    public int rooms = 0;
    public int bathrooms = 0;

    /**
     * Resets every field to the same values as the initializers. A default changed in one place
     * must be changed in the other too.
     */
    public FilterValues() {
        this.contractType = 1;
        this.flatType = 1;
        this.minPrice = 0;
        this.minSelectedPrice = 0;
        this.maxPrice = 500000;
        this.maxSelectedPrice = 32;

        for (int i = 0; i < flatCategory.length; i++) this.flatCategory[i] = 0;

        this.flatCategoryKey[0] = "1";
        this.flatCategoryKey[1] = "2";
        this.flatCategoryKey[2] = "35";
        this.flatCategoryKey[3] = "19";

        this.minMeter = 0;
        this.minSelectedMeter = 0;
        this.maxMeter = 600;
        this.maxSelectedMeter = 600;

        for (int i = 0; i < flatFeature.length; i++) flatFeature[i] = 0;

        rooms = 0;
        bathrooms = 0;
    }

    /**
     * Whether the price range is to be sent: a minimum above 0, or a maximum below the last entry
     * of the contract's max array (position 31 for contracts 2 and 3, 20 for the rest).
     */
    public boolean priceChosen() {
        return minPrice != 0 || maxSelectedPrice < ((contractType == 2 || contractType == 3) ? 31 : 20);
    }

    /**
     * Whether the surface range is to be sent: a minimum above 0, or a maximum below the top, 600.
     */
    public boolean meterChosen() {
        return minMeter != 0 || maxMeter != 600;
    }

}
