/*
 * Public-field record for one product in a product list, which toProduct turns into a Product
 * backed by generated properties.
 */
package com.alnoro.xjet.product;

import java.util.Properties;

public class ProductListEntry {

    public  String name;
    public  String publisher;
    public  String type;
    public  String version;
    public  String dependencies;
    public  boolean useDRM;
    public  String installDir;

    public ProductListEntry() {

    }
    public ProductListEntry(String publisher, String name, String type, String version, String dependencies, String installDir, boolean useDRM) {
        super();
        this.name = name;
        this.publisher = publisher;
        this.type = type;
        this.version = version;
        this.dependencies = dependencies;
        this.installDir = installDir;
        this.useDRM = useDRM;
    }

    /**
     * Optional fields are copied only when non-null, because Properties rejects null values;
     * signature, type and version are set unconditionally, so a null there makes setProperty throw
     * NullPointerException. No installPath property is set, so the resulting Product has a null
     * install path.
     */
    public Product toProduct(String signature) {
        Properties p = new Properties();

        p.setProperty(Product.PROP_SIGNATURE, signature);
        if(name != null) p.setProperty(Product.PROP_NAME, name);
        if(publisher != null) p.setProperty(Product.PROP_PUBLISHER, publisher);
        p.setProperty(Product.PROP_PRODUCT_TYPE, type);
        p.setProperty(Product.PROP_VERSION, version);
        if(dependencies != null) p.setProperty(Product.PROP_DEPENDENCY, dependencies);
        if(installDir != null) p.setProperty(Product.PROP_INSTALL_DIR, installDir);

        return new Product(p);
    }

}
