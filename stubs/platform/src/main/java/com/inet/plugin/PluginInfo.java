/*
 * Stand-in for the server platform that loads the plug-ins (not the real host): written from the callers in this tree.
 */
package com.inet.plugin;

@java.lang.annotation.Retention( java.lang.annotation.RetentionPolicy.RUNTIME )
public @interface PluginInfo {

    String id();

    String group() default "";

    String version();

    String icon() default "";

    String[] dependencies() default {};

    String[] optionalDependencies() default {};

    String[] packages() default {};

    String[] flags() default {};

    String[] internal() default {};

    String description() default "";

    String description_de() default "";

    String[] permissions() default {};
}
