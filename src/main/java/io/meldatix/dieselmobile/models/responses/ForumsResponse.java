/*
 * Listing for one forum: its name, child forums, topics, announces and important items, a flag for
 * whether new themes may be started, and advertising strings.
 */
package io.meldatix.dieselmobile.models.responses;

import com.google.gson.annotations.SerializedName;

import io.meldatix.dieselmobile.models.AnnounceModel;
import io.meldatix.dieselmobile.models.ForumModel;
import io.meldatix.dieselmobile.models.ImportantModel;
import io.meldatix.dieselmobile.models.TopicModel;

import java.util.List;

public class ForumsResponse extends BaseErrorResponse
{
	public String forum_name;
	public List<ForumModel> forums;
	public List<TopicModel> topics;
	public List<AnnounceModel> announces;
	public List<ImportantModel> important;
	public boolean can_start_new_theme;
	/**
	 * Gson fills bottomAd from the JSON key bottom_iframe and topicAd from topics_iframe, so the
	 * Java names differ from the keys.
	 */
	@SerializedName("bottom_iframe")
	public String bottomAd;
	@SerializedName("topics_iframe")
	public String topicAd;
	public String advertising;
}
