/* Part of the in-memory stand-in for the host application's data layer: a new type creating an item from its options. */
package com.im.df.impl.memory;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

final class MemoryNewType<T> implements DFNewType<T> {

    private final String type;
    private final String name;
    private final DFNewTypeOptions options;
    private final Set<Class<?>> capabilityTypes;
    private final Supplier<T> creator;

    MemoryNewType(String type, String name, DFNewTypeOptions options, Set<Class<?>> capabilityTypes, Supplier<T> creator) {
        this.type = type;
        this.name = name;
        this.options = options;
        this.capabilityTypes = capabilityTypes;
        this.creator = creator;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DFNewTypeOptions getOptions() {
        return options;
    }

    @Override
    public Set<Class<?>> getCapabilityTypes() {
        return capabilityTypes;
    }

    /** Refuses options that are not valid. */
    @Override
    public List<T> create(DFEnvironmentRW env) {
        String error = options.getErrorMessage();
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return List.of(creator.get());
    }

    @Override
    public String toString() {
        return name;
    }
}
