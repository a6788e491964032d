package io.meldatix.dieselmobile.models;

import java.util.List;

public class SectionModel extends BaseModel{
    public static int Advertising = 1;
    public static int Section =  0;
    public static int Forum =  2;

    /**
     * 0 - пустой Section
     * 1 - рекламный
     * 2 - обычный Forum, установлен с помощью конструктора SectionModel(ForumModel)
     * */
    public int type = Section;
    public String advertising;
    public List< ForumModel > forums;

    public SectionModel() {
    }

    public SectionModel(int type, String advertising) {
        this.type = type;
        this.advertising = advertising;
    }

    public SectionModel(ForumModel forum){
        this.type = Forum;
        this.id = forum.id;
        this.title = forum.title;
    }

    /**
     * A null forums list counts as zero.
     */
    public int getForumsSize() {
        return forums != null ? forums.size() : 0;
    }
}
