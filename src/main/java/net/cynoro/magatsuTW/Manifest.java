/*
 * Exposes one permission name string as a constant nested under a holder class.
 */
package net.cynoro.magatsuTW;

public final class Manifest {
    public static final class permission {
        /**
         * A static final String literal is a compile-time constant, so callers inline its value
         * when compiled.
         */
        public static final java.lang.String C2D_MESSAGE="net.cynoro.magatsuTW.permission.C2D_MESSAGE";
    }
}
