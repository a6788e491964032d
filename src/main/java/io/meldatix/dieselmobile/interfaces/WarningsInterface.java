/*
 * List screen that receives WarningModel items to display.
 */
package io.meldatix.dieselmobile.interfaces;

import io.meldatix.dieselmobile.models.WarningModel;

import java.util.List;

public interface WarningsInterface extends BaseListInterface {

    void showWarnings(List<WarningModel> items);

}
