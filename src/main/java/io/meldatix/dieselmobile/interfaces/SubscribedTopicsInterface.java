/*
 * List screen that shows subscribed topics as TopicModel items.
 */
package io.meldatix.dieselmobile.interfaces;

import io.meldatix.dieselmobile.models.TopicModel;

import java.util.List;

public interface SubscribedTopicsInterface extends BaseListInterface {

    void showTopics(List<TopicModel> items);

}
