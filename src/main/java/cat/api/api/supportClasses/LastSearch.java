/*
 * Mutable record of twenty-one values, all Strings except the int id. The constructor assigns each
 * argument to the like-named field with no parsing or checks, so price and surface bounds stay
 * text.
 */
package cat.api.api.supportClasses;

public class LastSearch {
    public int id;
    public String desc;
    public String title;
    public String time;
    public String operation;
    /**
     * Each coded field, such as operation, has a companion ...Text field. The two are set
     * independently, so nothing keeps them consistent.
     */
    public String operationText;
    public String type;
    public String typeText;
    public String province;
    public String provinceText;
    public String city;
    public String cityText;
    public String neighborhood;
    public String neighborhoodText;
    public String endpoint;
    public String minPrice;
    public String maxPrice;
    /**
     * The display variants sit beside minPrice and maxPrice rather than being derived from them,
     * so a caller that changes one must update the other.
     */
    public String minPriceDisplay;
    public String maxPriceDisplay;
    public String minMeters;
    public String maxMeters;




    /**
     * The parameters follow the field order exactly. Because nearly all are Strings, swapping
     * neighbours such as minPrice and maxPrice compiles but stores the wrong values.
     */
    public LastSearch(int id, String desc, String title, String time, String operation, String operationText,
                      String type, String typeText, String province, String provinceText, String city, String cityText,
                      String neighborhood, String neighborhoodText, String endpoint, String minPrice, String maxPrice,
                      String minPriceDisplay, String maxPriceDisplay, String minMeters, String maxMeters) {

        this.id = id;
        this.desc = desc;
        this.title = title;
        this.time = time;
        this.operation = operation;
        this.operationText = operationText;
        this.type = type;
        this.typeText = typeText;
        this.province = province;
        this.provinceText = provinceText;
        this.city = city;
        this.cityText = cityText;
        this.neighborhood = neighborhood;
        this.neighborhoodText = neighborhoodText;
        this.endpoint = endpoint;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.minPriceDisplay = minPriceDisplay;
        this.maxPriceDisplay = maxPriceDisplay;
        this.minMeters = minMeters;
        this.maxMeters = maxMeters;

    }
}
