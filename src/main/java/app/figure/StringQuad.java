/*
 * Holds four public string fields, each starting empty rather than null.
 */
package app.figure;

public class StringQuad {
    public String label = "";
    public String value = "";
    public String tag = "";
    public String extra = "";
}
