/*
 * Carries a paging position and count plus four integer filter codes. Every field is private with
 * no getter and is set only by the constructor.
 */
package io.meldatix.dieselmobile.models.requests;

public class GetForumRequest {

    private int lastThemePosition;
    private int themesCount;
    private int topic_type;
    private int sort_by;
    private int time_interval;
    private int sorting_direction;

    public GetForumRequest(int lastThemePosition, int themesCount, int topic_type, int sort_by, int time_interval, int sorting_direction) {
        this.lastThemePosition = lastThemePosition;
        this.themesCount = themesCount;
        this.topic_type = topic_type;
        this.sort_by = sort_by;
        this.time_interval = time_interval;
        this.sorting_direction = sorting_direction;
    }

}
