package net.zentatro.apkinspector.details;

/**
 * One row of AppViewer's install times card, such as "First Install: ...".
 */
public class timingsDetail {
    public String timing;
}
