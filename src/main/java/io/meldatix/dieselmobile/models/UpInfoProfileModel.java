/*
 * Holds up_time, ups_available, personal_account, cost and a list of ServiceTopicModel entries.
 */
package io.meldatix.dieselmobile.models;

import java.util.List;

public class UpInfoProfileModel {
    public String up_time;
    public int ups_available;
    public int personal_account;
    public double cost;
    public List<ServiceTopicModel> ups;
}
