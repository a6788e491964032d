/*
 * List screen that receives favorite forums as Realm query results of RealmForumModel.
 */
package io.meldatix.dieselmobile.interfaces;

import io.meldatix.dieselmobile.models.RealmForumModel;
import io.realm.RealmResults;

public interface FavoriteForumsInterface extends BaseListInterface {

    void showForums(RealmResults<RealmForumModel> items);

}
