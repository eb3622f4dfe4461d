/*
 * Base for serializable entities that each name a DAO class; setValue writes a field declared on
 * the runtime class itself, by reflection.
 */
package com.bridabex.subway.entities;

import java.io.Serializable;
import java.lang.reflect.Field;

public abstract class SubwayEntity implements Serializable {

    abstract public Class<?> getDAO();

    public void setValue(Object value, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        Field f = this.getClass().getDeclaredField(fieldName);
        f.set(this, value);
    }


}
