/*
 * Mail folder entry with a name, a label and a count.
 */
package io.meldatix.dieselmobile.models;

public class MailDir {
    public String name;
    public String label;
    public int count;
}
