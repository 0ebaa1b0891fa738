package net.zentatro.apkinspector.details;

/**
 * One row of AppViewer's storage card, such as "App Size: 2.5 MB".
 */
public class storageDetail {
    public String storage;
}
