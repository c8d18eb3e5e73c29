package com.alnoro.xjet.product;

import com.alnoro.xjet.drm.XJetDRM;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Models the parsed xjet-product.properties in a product directory
 *
 */
public class Product {

    public static final String PRODUCT_PROPS_FILE = "xjet-product.properties";
    public static final String DOWNLOAD_LOCK_FILE = "xjet.lock";

    public final static String PROP_SIGNATURE = "signature";
    public final static String PROP_NAME = "name";
    public final static String PROP_DESCRIPTION = "description";
    public final static String PROP_PUBLISHER = "publisher";
    public final static String PROP_DRM_ID = "releaseId";
    public final static String PROP_VERSION = "version";
    public final static String PROP_PUBLIC_KEY = "publicKey";
    public final static String PROP_PRODUCT_TYPE = "type";
    public final static String PROP_INSTALL_DIR = "installDir";
    public final static String PROP_INSTALL_PATH = "installPath";
    public final static String PROP_LICENSE = "license";
    public final static String PROP_RELEASE_NOTES = "releaseNotes";
    public final static String PROP_PRODUCT_URL = "productURL";
    public final static String PROP_MERCHANT_URL = "merchantURL";
    public final static String PROP_DEPENDENCY = "dependencies"; // The signature:version list
    public static final String PROP_USES_DRM = "usesDRM";
    public static final String PROP_STORE = "store";

    public final static String TYPE_AIRCRAFT = "Aircraft";
    public final static String TYPE_AIRCRAFT_MODULE = "AircraftModule";
    public final static String TYPE_SCENERY = "Scenery";
    public final static String TYPE_SCENERY_LAYER = "SceneryLayer";
    public final static String TYPE_SCENERY_LIBRARY = "SceneryLibrary";
    public final static String TYPE_MISC = "Misc";

    public final static String STORE_XORG = "XORG";
    public final static String STORE_ORBX = "ORBX";

    /** ID of store where the product was bought */
    private String store;

    /** Optional! The serial number for this product. Maintained by the XJet library */
    private String serialNumber;

    /** Properties from xjet-product.properties */
    private Properties props;

    /** Directory where this product is installed */
    private File installPath;

    private XJetDRM drm;

    /**
     * Create and check for correct product directory, setup product object from properties file
     *
     * @param productDir  directory containing xjet-product.properties
     * @throws IOException  if product properties can not be accessed
     */
    public Product(File productDir) throws IOException {
        // The install path becomes the given directory; an installPath property is ignored here.
        File pfile = new File(productDir, PRODUCT_PROPS_FILE);
        props = new Properties();
        try (FileInputStream in = new FileInputStream(pfile)) {
            props.load(in);
        }
        installPath = productDir;
    }

    /**
     * Performs a simple test is the given filder is a product directory
     */
    public static final boolean isProductDir(File candidate) {
        // Only Scenery and Aircraft count. Other types, a missing type, or an unreadable
        // properties file all give false.
        try {
            Product p = new Product(candidate);
            return ( TYPE_SCENERY.equals(p.getType()) || TYPE_AIRCRAFT.equals(p.getType()));

        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Setup product object from a Properties object
     */
    public Product(Properties props) {
        this.props = props;
        // Without an installPath property the install path stays null until it is set.
        if(props.get(PROP_INSTALL_PATH) != null) {
            installPath = new File(props.get(PROP_INSTALL_PATH).toString());
        }
    }

    public Properties getProperties() {
        return props;
    }

    public File getInstallPath() {
        return installPath;
    }

    public String getInstallDir() {
        return props.getProperty(PROP_INSTALL_DIR);
    }

    public void setInstallPath(File installPath) {
        this.installPath = installPath;
    }

    public String getName() {
        return (String) props.get(PROP_NAME);
    }

    public String getPublisher() {
        return (String) props.get(PROP_PUBLISHER);
    }

    public Version getVersion() {
        // Builds a new Version on every call. A missing version property throws
        // NullPointerException.
        return Version.valueOf(props.get(PROP_VERSION).toString());
    }

    public void setVersion(Version version) {
        props.setProperty(PROP_VERSION, version.toString());
    }

    public String getType() {
        return (String) props.get(PROP_PRODUCT_TYPE);
    }

    public String getSignature() {
        return (String) props.get(PROP_SIGNATURE);
    }

    public XJetDRM getDRM() {
        // Created on first use and then cached for this product.
        if(drm == null) {
            drm = new XJetDRM(this);
        }
        return drm;
    }

    /**
     * Returns the deps string from the xjet-product.properties file,
     * providing the deps are given in the form of "signature:version,[...]".
     *
     * If no deps are specified in the props file, returns null.
     */
    public String getDepString() {
        return props.getProperty(PROP_DEPENDENCY);
    }

    /**
     * Return map of dependencies (signature - version) for the product
     */
    public Map<String, Version> getDependencies() {
        // Example: "a:1.0,b:2.1" gives {a=1.0, b=2.1}. Only the first colon splits, so a version
        // may contain colons. Spaces are kept, and a repeated signature keeps its last version. An
        // item with no colon throws StringIndexOutOfBoundsException.
        String d = props.getProperty(PROP_DEPENDENCY, "");
        // Empty
        if (d.isEmpty()) {
            return new HashMap<>();
        }

        // Split dep string
        Map<String, Version> ret = new HashMap<>();
        for (String s: d.split(",")) {
            String sig = s.substring(0, s.indexOf(":"));
            String ds = s.substring(s.indexOf(":") +1);
            ret.put(sig, new Version(ds));
        }

        return ret;
    }


    /**
     * Products are equal by signature alone, whatever their versions. hashCode matches this, and
     * both throw NullPointerException when the signature is missing.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Product) ) {
            return false;
        }

        Product p2 = (Product) o;
        if( getSignature().equals(p2.getSignature()) ) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getSignature().hashCode();
    }


    /**
     * Sets a default install path for this product based on his type and X-Plane directory.
     *
     */
    public void setDefaultInstallPath(File xplanePath) {
        // Aircraft go to <xplane>/Aircraft/<publisher>/<installDir or name>, so publisher is
        // required. Scenery types go to <xplane>/Custom Scenery/<installDir> with no name
        // fallback, so installDir is required there.
        if (TYPE_AIRCRAFT.equals(getType())) {
            File aircraftDir = new File(xplanePath, "Aircraft");
            File manufacturerDir =  new File(aircraftDir, getPublisher());
            installPath = new File(manufacturerDir, (getInstallDir() != null ? getInstallDir() : getName())); // Use installdir prop if availible
        }
        else if (TYPE_SCENERY.equals(getType()) || TYPE_SCENERY_LAYER.equals(getType()) || TYPE_SCENERY_LIBRARY.equals(getType())) {
            File customSceneryDir = new File(xplanePath, "Custom Scenery");
            installPath = new File(customSceneryDir, getInstallDir());
        }
        else {
            // Other types use the given directory
            installPath = xplanePath;
        }
    }

    /**
     * Returns true if this is a product that should be displayed publicly
     *
     */
    public boolean isPublic() {
        // Only SceneryLayer products are hidden; every other type, including an unknown one, is
        // public.
        if ( TYPE_SCENERY_LAYER.equals(getType())) {
            return false;
        }
        return true;
    }

    /**
     * If actve, a download lock file is present in product directory.
     */
    public boolean hasDownloadLock() {
        return (new File(getInstallPath(), DOWNLOAD_LOCK_FILE)).exists();
    }

    /**
     * Sets the download lock
     *
     * @param lock
     *            use true to set a download lock file, false otherwise
     */
    public synchronized boolean setDownloadLock(boolean lock) throws IOException {
        // createNewFile is atomic, so false when locking means the lock file already existed.
        // False when unlocking means it could not be deleted, for example because it was absent.
        File f = new File(getInstallPath(), DOWNLOAD_LOCK_FILE);
        if (lock) {
            return f.createNewFile();
        } else {
            return f.delete();
        }
    }

    /**
     * Get name of store where this product was bought
     */
    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    /** Optional! Get serial number of this product. Maintained by XJet!!! */
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
