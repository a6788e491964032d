/*
 * Paginated screen that receives a list of SectionModel sections.
 */
package io.meldatix.dieselmobile.interfaces;

import io.meldatix.dieselmobile.models.SectionModel;

import java.util.List;

public interface SectionsInterface extends BasePaginationInterface {

    void showSections(List<SectionModel> sections);

}
