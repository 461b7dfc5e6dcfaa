/*
 * Declares an empty public class with no fields or methods.
 */
package j106.gui;

public class MergeWindow {

}
