/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package javax.annotation;

@java.lang.annotation.Retention( java.lang.annotation.RetentionPolicy.RUNTIME )
public @interface SuppressFBWarnings {

    String[] value() default {};

    String justification() default "";
}
