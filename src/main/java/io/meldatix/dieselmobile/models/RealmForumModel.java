package io.meldatix.dieselmobile.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmForumModel extends RealmObject {
    @PrimaryKey
    public int id;
    public String title;

    /**
     * Realm needs this no-argument constructor to create objects itself.
     */
    public RealmForumModel(){

    }

    public RealmForumModel(int id, String title){
        this.id = id;
        this.title = title;
    }
}
