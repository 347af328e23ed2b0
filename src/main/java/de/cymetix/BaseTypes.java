/*
 * A generic item that pairs an id of any type with a title.
 */
package de.cymetix;

public class BaseTypes {
    public static class BaseItem<T> {
        public T id;
        public String title;

        public BaseItem(T id) {
            this.id = id;
        }
    }
}
