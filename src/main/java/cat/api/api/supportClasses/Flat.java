/*
 * Serializable record of one listing's full details, filled in a single step by the constructor,
 * which assigns its twenty arguments to public fields in order. Nothing is validated or defaulted,
 * and every field stays writable afterwards.
 */
package cat.api.api.supportClasses;

import java.io.Serializable;
import java.util.HashMap;

public class Flat implements Serializable {

    public String id;
    public String title;
    /**
     * The map is stored by reference, not copied, so later changes the caller makes to it show
     * through this object.
     */
    public HashMap<String, String> images;
    public String price;
    public String city;
    public String province;
    public String neighborhood;
    public String meter;
    public String pricePerMeter;
    public String phone;
    /**
     * The coordinates are primitive doubles, so unlike the String fields they cannot be null and
     * must always be supplied.
     */
    public double latitude;
    public double longitude;
    public String companyName;
    public String companyImage;
    public String companyReference;
    /**
     * Shares the caller's map just as images does.
     */
    public HashMap<String, String> features;
    public String description;
    public String address;
    public String favorite;
    public String alert;

    /**
     * The arguments must follow the field order, and adjacent String parameters can be swapped
     * without any compile error.
     */
    public Flat(String id, String title, HashMap<String, String> images, String price, String city, String province,
                String neighborhood, String meter, String pricePerMeter, String phone, double latitude, double longitude,
                String companyName, String companyImage, String companyReference, HashMap<String, String> features,
                String description, String address, String favorite, String alert) {

        this.id = id;
        this.title = title;
        this.images = images;
        this.price = price;
        this.city = city;
        this.province = province;
        this.neighborhood = neighborhood;
        this.meter = meter;
        this.pricePerMeter = pricePerMeter;
        this.phone = phone;
        this.latitude = latitude;
        this.longitude = longitude;
        this.companyName = companyName;
        this.companyImage = companyImage;
        this.companyReference = companyReference;
        this.features = features;
        this.description = description;
        this.address = address;
        this.favorite = favorite;
        this.alert = alert;
    }
}
