// Stand-in for com.alnoro.util.SingleServiceLoader: loads the one registered provider of a service.
package com.alnoro.util;

import java.util.Iterator;
import java.util.ServiceLoader;

public class SingleServiceLoader {
    /** The service's only provider, null when none is registered; several are an error. */
    public static <T> T loadService(Class<T> service) {
        Iterator<T> providers = ServiceLoader.load(service).iterator();
        if (!providers.hasNext()) {
            return null;
        }
        T provider = providers.next();
        if (providers.hasNext()) {
            throw new IllegalStateException("More than one provider of " + service.getName());
        }
        return provider;
    }
}
