package com.teltedor.um.services.factory;

import com.teltedor.um.services.IndiaProvisioning;
import com.teltedor.um.services.impl.IndiaProvisioningImpl;

/**
 *
 * Get the Helper for Provisioning Services
 *
 * Manages singleTon
 *
 */
public class ProvisioningFactory {

    /**
     * Created lazily from the repository singleton; null until initFactory succeeds.
     */
    private static IndiaProvisioning indiaProvisioningService;

    /**
     * Get the provision service
     */
    public static IndiaProvisioning getIndiaProvisioningService() {
        // If initialization fails the stack trace is printed and null is returned, so callers must
        // check the result.
        if ( indiaProvisioningService == null )
        {
            try {
                initFactory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return indiaProvisioningService;
    }


    /**
     * Every call replaces the instance, unlike the repository factory, which keeps its first
     * singleton.
     */
    public static void initFactory() throws Exception {
        // A repository that cannot be initialized makes this throw, with its own cause.
        RepositoryFactory.initFactory();
        indiaProvisioningService = new IndiaProvisioningImpl(RepositoryFactory.getRepositoryService());
    }

}
