/*
 * List screen that shows subscribed forums as SectionModel items.
 */
package io.meldatix.dieselmobile.interfaces;

import io.meldatix.dieselmobile.models.SectionModel;

import java.util.List;

public interface SubscribedForumsInterface extends BaseListInterface {

    void showForums(List<SectionModel> items);

}
