/*
 * Collects an event name with optional attribute and dimension maps through chained setters, then
 * passes itself to PhoenixCloud.receiveLogEvent in logNow. Maps created on demand come from
 * InternalPools, so they may be recycled instances.
 */
package com.miterix;

import androidx.annotation.NonNull;

import com.cynovik.KoreHashMap;

import java.util.Map;

import javax.annotation.Nullable;

public class EventBuilder {


    private Map attributes, dimensions;
    private String eventName;
    private boolean template;

    public EventBuilder(String eventName) {
        this(eventName, null);
    }

    /**
     * The supplied map is kept by reference, so later setAttribute calls change the caller's map.
     */
    public EventBuilder(String eventName, @Nullable Map<String, Object> hashMap) {
        this.eventName = eventName;
        attributes = hashMap;
        dimensions = null;
        template = false;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Map<String, Object> getDimensions() {
        return dimensions;
    }

    public String getEventName() {
        return eventName;
    }

    public boolean isTemplate() {
        return template;
    }

    public void logNow() {
        PhoenixCloud.receiveLogEvent(this);
    }


    public EventBuilder makeClone(@NonNull String newEventName) {
        // With the same name the method returns this instance itself, so the caller shares its
        // maps instead of getting copies.
        if (newEventName.equals(eventName)) return this;
        EventBuilder out = new EventBuilder(newEventName);
        if (attributes != null && !attributes.isEmpty()) {
            KoreHashMap<String, Object> attributesCopy = InternalPools.getMap();
            // A null or empty source map leaves the clone's map null, and template is not carried
            // over, so the clone starts out as a non-template.
            attributesCopy.union(attributes);
            out.attributes = attributesCopy;
        }
        if (dimensions != null && !dimensions.isEmpty()) {
            KoreHashMap<String, Object> dimensionsCopy = InternalPools.getMap();
            dimensionsCopy.union(dimensions);
            out.dimensions = dimensionsCopy;
        }
        return out;
    }


    /**
     * Returns this so that calls can be chained; the first call takes a map from the pool.
     */
    public EventBuilder setAttribute(@NonNull String key, @Nullable Object value) {
        if (attributes == null) attributes = InternalPools.getMap();
        attributes.put(key, value);
        return this;
    }


    public EventBuilder setDimension(@NonNull String key, @Nullable Object value) {
        if (dimensions == null) dimensions = InternalPools.getMap();
        dimensions.put(key, value);
        return this;
    }

    public void setIsTemplate(boolean template) {
        this.template = template;
    }
}
