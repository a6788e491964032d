/*
 * Search form that shows TopicField inputs alongside the base progress and error methods.
 */
package io.meldatix.dieselmobile.interfaces;

import io.meldatix.dieselmobile.models.TopicField;

import java.util.List;

public interface SearchInterface extends BaseInterface {

    void showFields(List<TopicField> fields);

}
