/*
 * Holds the custom C2D_MESSAGE permission name as a constant that code can reference.
 */
package org.velridex.newrock;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "org.velridex.newrock.permission.C2D_MESSAGE";
    }
}
