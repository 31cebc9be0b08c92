/*
 * Declares an empty public class that has no fields or methods.
 */
package com.gallelia.rum.plugin;

public class AlibabaCloudRUMPlugin {
}
