/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.field.fieldtypes;

/**
 * Makes the types of user fields.
 */
public class FieldTypeFactory {

    /**
     * @return a type that takes the kind of the value from the value, and whose values are search tags
     */
    public static FieldTypeFactory.FieldType<?> auto() {
        return new Auto<>(true);
    }

    /**
     * The type of a field's values.
     */
    public interface FieldType<T> {

        /**
         * @return the same type, with values that are no search tags
         */
        FieldTypeFactory.FieldType<T> withoutSearchTag();
    }

    private static class Auto<T> implements FieldType<T> {

        private final boolean searchTag;

        Auto(boolean searchTag) {
            this.searchTag = searchTag;
        }

        @Override
        public FieldType<T> withoutSearchTag() {
            return searchTag ? new Auto<>(false) : this;
        }
    }
}
