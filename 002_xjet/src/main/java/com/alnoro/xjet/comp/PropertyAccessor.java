/*
 * Pairs one getter and one setter strategy for a single property, each backed either by a
 * reflected public field or by a reflected public method. The per-class manager in BaseComponent
 * builds these and calls get and set with the component instance as the target. Reflection
 * failures are wrapped: method getters and field setters throw PropertyException, while field
 * getters and method setters throw NoSuchPropertyException.
 */
package com.alnoro.xjet.comp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * PropertyAccessor accesses a single property on a component.
 */
public class PropertyAccessor {
    private PropertyGetter getter;
    private PropertySetter setter;
    
    static class MethodGetter implements PropertyGetter {
        private String prop;
        private Method method;
        MethodGetter(String prop, Method method) {
            this.prop = prop;
            this.method = method;
        }
        @Override
        public Object get(Component component) throws PropertyException {
            try {
                // Exceptions thrown inside the getter arrive wrapped in InvocationTargetException
                // and are wrapped again here, with the original kept as the cause.
                return method.invoke(component);
            } catch (Exception e) {
                throw new PropertyException("Error getting prop " + prop + " on " + component.toString(), e);
            }
        }
    }

    static class FieldGetter implements PropertyGetter {
        private String prop;
        private Field field;
        FieldGetter(String prop, Field field) {
            this.prop = prop;
            this.field = field;
        }
        @Override
        public Object get(Component component) throws NoSuchPropertyException {
            try {
                return field.get(component);
            } catch (Exception e) {
                throw new NoSuchPropertyException(component, prop, e);
            }
        }
    }

    static class MethodSetter implements PropertySetter {
        private String prop;
        private Method method;
        MethodSetter(String prop, Method method) {
            this.prop = prop;
            this.method = method;
        }
        @Override
        public void set(Component component, Object value) throws NoSuchPropertyException {
            try {
                method.invoke(component, value);
            } catch (Exception e) {
                throw new NoSuchPropertyException(component, prop, e);
            }
        }
    }

    static class FieldSetter implements PropertySetter {
        private String prop;
        private Field field;
        FieldSetter(String prop, Field field) {
            this.prop = prop;
            this.field = field;
        }
        @Override
        public void set(Component component, Object value) throws PropertyException {
            try {
                // Field.set unboxes wrapper values for primitive fields and fails with
                // IllegalArgumentException on a type mismatch; that failure becomes a
                // PropertyException.
                field.set(component, value);
            } catch (Exception e) {
                throw new PropertyException("Could not set field prop " + prop + " on " + component.toString(), e);
            }
        }
    }

    /**
     * Either part may be null when a property has only a getter or only a setter; calling the
     * missing side then throws NullPointerException.
     */
    PropertyAccessor(PropertyGetter getter, PropertySetter setter) {
        this.getter = getter;
        this.setter = setter;
    }
    
    public Object get(Component component) throws PropertyException {
        return getter.get(component);
    }
    
    public void set(Component component, Object value) throws PropertyException {
        setter.set(component, value);
    }
}
