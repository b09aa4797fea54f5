/*
 * Base of the app's string source: a text is served by its numeric id through lookupName, and the
 * quick reply texts come as two arrays that pair by index. get and getString are the same lookup
 * under the names some screens use.
 */
package mbridge.csms.api;

public abstract class AbstractCsmsSource {
    public abstract String lookupName(int id);
    public abstract String getName();
    public abstract String[] getKeys();
    public abstract String[] getValues();

    public String get(int id) { return lookupName(id); }

    public String getString(int id) { return lookupName(id); }
}
