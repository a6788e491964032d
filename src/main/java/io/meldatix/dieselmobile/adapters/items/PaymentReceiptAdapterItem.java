/*
 * Holds one title and content pair of a payment receipt, plus whether it is drawn as a header,
 * body or footer row. The single constructor fills all three fields.
 */
package io.meldatix.dieselmobile.adapters.items;

public class PaymentReceiptAdapterItem {
    public static final int HeaderItem = 0;
    public static final int BodyItem = 1;
    public static final int FooterItem = 2;

    public int itemType;
    public String title;
    public String content;

    public PaymentReceiptAdapterItem(String title, String content, int itemType) {
        this.title = title;
        this.content = content;
        this.itemType = itemType;
    }
}
