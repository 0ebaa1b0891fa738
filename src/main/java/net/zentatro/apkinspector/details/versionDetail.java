package net.zentatro.apkinspector.details;

/**
 * One row of AppViewer's version card, such as "Version Code: 42".
 */
public class versionDetail {
    public String version;
}
