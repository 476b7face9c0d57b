/*
 * Stand-in for the string-concatenation helper the app's code calls under this name: the
 * launcher alias names and the countdown notification's room suffix are built with it.
 */
package androidx.datastore.preferences.protobuf;

public final class c_2 {
    public static String h(String first, String second) {
        return first + second;
    }

    public static String f(String first, int second, String third, int fourth) {
        return first + second + third + fourth;
    }
}
