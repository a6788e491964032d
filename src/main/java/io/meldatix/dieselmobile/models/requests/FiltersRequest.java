/*
 * Holds four filter option lists under the JSON keys topic_type, sort_by, time_interval and
 * sorting_direction. Each list is read and replaced through its own getter and setter, and each is
 * null until set.
 */
package io.meldatix.dieselmobile.models.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FiltersRequest {

    @SerializedName("topic_type")
    @Expose
    private List<TopicTypeModel> topicType = null;
    @SerializedName("sort_by")
    @Expose
    private List<SortByModel> sortBy = null;
    @SerializedName("time_interval")
    @Expose
    private List<TimeIntervalModel> timeInterval = null;
    @SerializedName("sorting_direction")
    @Expose
    private List<SortingDirectionModel> sortingDirection = null;

    public List<TopicTypeModel> getTopicType() {
        return topicType;
    }

    public void setTopicType(List<TopicTypeModel> topicType) {
        this.topicType = topicType;
    }

    public List<SortByModel> getSortBy() {
        return sortBy;
    }

    public void setSortBy(List<SortByModel> sortBy) {
        this.sortBy = sortBy;
    }

    public List<TimeIntervalModel> getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(List<TimeIntervalModel> timeInterval) {
        this.timeInterval = timeInterval;
    }

    public List<SortingDirectionModel> getSortingDirection() {
        return sortingDirection;
    }

    public void setSortingDirection(List<SortingDirectionModel> sortingDirection) {
        this.sortingDirection = sortingDirection;
    }

}
