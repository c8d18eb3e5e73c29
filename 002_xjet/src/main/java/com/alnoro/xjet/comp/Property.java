/*
 * Runtime annotation that marks public fields and accessor methods as component properties;
 * persist opts the property into saving, and name overrides the derived property name.
 */
package com.alnoro.xjet.comp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
@Inherited
public @interface Property {
    boolean persist() default false;
    String[] persistCategories() default {}; //default is saved when no cats are used
    String name() default "";
}
