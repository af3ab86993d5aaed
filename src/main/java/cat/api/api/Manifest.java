/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package cat.api.api;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="cat.api.api.permission.C2D_MESSAGE";
    }
}
