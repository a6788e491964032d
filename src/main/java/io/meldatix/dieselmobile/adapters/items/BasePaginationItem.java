/*
 * Wraps either a loaded value with its page number or a marker row such as Page, Loading or Error
 * in a paged list. type tells which of page, string and value hold meaning.
 */
package io.meldatix.dieselmobile.adapters.items;

public class BasePaginationItem<T> {
    public static final int Page = 0;
    public static final int Loading = 1;
    public static final int Error = 2;
    public static final int CriticalError = 3;
    public static final int Item = 4;

    public int page;
    public String string;
    public T value;

    public int type;

    /**
     * The first argument is stored as value, not as type, and the type is always set to Item.
     */
    public BasePaginationItem(T type, int page) {
        this.value = type;
        this.page = page;

        this.type = Item;
    }

    public BasePaginationItem(int type) {
        this.type = type;
    }

    public BasePaginationItem(int type, String string) {
        this.type = type;
        this.string = string;
    }

    public BasePaginationItem(int type, int page) {
        this.type = type;
        this.page = page;
    }
}
