/*
 * Callback receiving each product loaded or served from cache by
 * ProductManager.getAvailableProduct.
 */
package com.alnoro.xjet.manager;

import com.alnoro.xjet.product.Product;

public interface ProductManagerListener {

    void availableProductDownloaded(Product product);

}
