package net.zentatro.apkinspector.details;

/**
 * One intent action of AppViewer's intents card and the number of times the manifest names it.
 */
public class intentDetail {
    public String intent;
    public int number;
}
