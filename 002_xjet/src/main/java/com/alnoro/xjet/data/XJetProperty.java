package com.alnoro.xjet.data;

/**
 * A property represents the value of a data container, for example
 * a {@link DatarefProperty dataref property}.
 *
 * @param <T> the value type of this property
 */
public interface XJetProperty<T> {

    /**
     * Returns the value of the underlying data source.
     *
     * @return the current value
     */
    public T getValue();

    /**
     * Sets the value of this property.
     *
     * @param value the new value
     */
    public void setValue(T value);

}
