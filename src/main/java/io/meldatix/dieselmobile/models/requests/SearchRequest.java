/*
 * Search parameters with defaults: position and count 0, an empty forum_ids list, an empty query,
 * and null topic_id and custom_fields until set.
 */
package io.meldatix.dieselmobile.models.requests;

import io.meldatix.dieselmobile.models.SearchField;

import java.util.ArrayList;
import java.util.List;

public class SearchRequest {
    public int position = 0;
    public int count = 0;
    public List<Integer> forum_ids = new ArrayList<>();
    public Integer topic_id = null;
    public String query = "";
    public List<SearchField> custom_fields;
}
