/*
 * Extends the list contract with a notice that the paged item count changed.
 */
package io.meldatix.dieselmobile.interfaces;

public interface BasePaginationInterface extends BaseListInterface {

    void itemsCountChanged(int count);

}
