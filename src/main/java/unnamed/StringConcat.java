/*
 * Joins two strings with the + operator, in the given order.
 */
package unnamed;

public final class StringConcat {
    public static String concat(String first, String second) {
        return first + second;
    }
}
