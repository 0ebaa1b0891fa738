package net.zentatro.apkinspector.details;

/**
 * One row of AppViewer's signature card, such as "Status: Signed".
 */
public class signatureDetail {
    public String signature;
}
