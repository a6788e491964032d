/*
 * Drives a form built from a forum's custom fields: it loads the field definitions, then on "next"
 * either checks the input and sends a create or edit request for a topic or post, or starts a
 * search. Requests go through ApiClient, and every result reaches the screen through
 * CustomFieldsInterface, with the progress indicator and next button switched around each call.
 * getFields sets the shared isCustomFields flag, which decides whether required custom fields are
 * checked and which search path runs. For that reason getFields should finish before nextClicked
 * is used.
 */
package io.meldatix.dieselmobile.presenters

import android.content.Context
import io.meldatix.dieselmobile.R
import io.meldatix.dieselmobile.adapters.items.UploadingFileItem
import io.meldatix.dieselmobile.interfaces.CustomFieldsInterface
import io.meldatix.dieselmobile.models.CommentModel
import io.meldatix.dieselmobile.models.SearchField
import io.meldatix.dieselmobile.models.TopicField
import io.meldatix.dieselmobile.models.requests.CreateTopicRequest
import io.meldatix.dieselmobile.models.responses.CommentResponse
import io.meldatix.dieselmobile.models.responses.CreateTopicResponse
import io.meldatix.dieselmobile.utils.Analytics
import io.meldatix.dieselmobile.utils.ApiClient
import io.meldatix.dieselmobile.utils.ErrorUtils
import io.meldatix.dieselmobile.utils.ErrorUtils.CheckResponseCallback
import io.meldatix.dieselmobile.utils.ErrorUtils.checkResponse
import io.meldatix.dieselmobile.utils.ErrorUtils.checkSimpleResponse
import io.meldatix.dieselmobile.utils.ErrorUtils.getMessage
import io.meldatix.dieselmobile.views.CustomFieldsActivity
import io.meldatix.dieselmobile.views.SearchResultActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * forumId is mutable and only search reads it; the other actions take their ids as arguments.
 * isPost only affects validation, where it exempts phone fields from the required check.
 */
class CustomFieldsPresenter(private val context: Context, private val viewInterface: CustomFieldsInterface,
                            var forumId: Int, private val isPost: Boolean) {

    /**
     * Becomes true only after a successful field load whose body is non-null and non-empty; a
     * skipped or failed load leaves the earlier value, false at start.
     */
    private var isCustomFields = false;

    /**
     * When showFields is false the view gets null and no request is made, so isCustomFields keeps
     * its previous value; mustAuthorized is passed on to checkSimpleResponse for error handling.
     */
    fun getFields(id: Int, mustAuthorized: Boolean, showFields: Boolean) {
        if (!showFields) {
            viewInterface.showFields(null)
            return
        }

        viewInterface.setProgressVisible(true)
        // The next button stays disabled unless the load succeeds; neither the error branch nor
        // onFailure turns it back on.
        viewInterface.setNextEnabled(false)
        ApiClient.instance.getTopicFields(id, object : Callback<List<TopicField>> {
            override fun onResponse(call: Call<List<TopicField>>, response: Response<List<TopicField>>) {
                viewInterface.setProgressVisible(false)
                if (response.isSuccessful) {
                    viewInterface.setNextEnabled(true)
                    viewInterface.showFields(response.body())
                    // The flag is set after the fields are shown, so a body of [] gives
                    // showFields(empty list) and isCustomFields = false.
                    isCustomFields = response.body() != null && response.body()!!.isNotEmpty()
                } else {
                    // Any error message is shown only through tokenIsValid; when the token is
                    // reported invalid this screen shows nothing.
                    checkSimpleResponse(context, mustAuthorized, this, call, response, object : CheckResponseCallback {
                        override fun tokenIsValid(message: String) {
                            viewInterface.showError(message)
                        }

                        override fun tokenIsInvalid() {}
                    })
                }
            }

            override fun onFailure(call: Call<List<TopicField>>, t: Throwable) {
                viewInterface.setProgressVisible(false)
                viewInterface.showError(getMessage(context, t))
            }
        })
    }

    /**
     * Picks the action by the CustomFieldsActivity constant; a type matching none of them does
     * nothing. For EditPost, topicId is passed on as the post id, and the forumId argument is used
     * only by CreateTopic.
     */
    fun nextClicked(type: Int, forumId: Int, topicId: Int, fields: List<TopicField>, uploadingFiles: List<UploadingFileItem>?) {
        when(type) {
            CustomFieldsActivity.CreateTopic -> createTopic(forumId, fields, uploadingFiles)
            CustomFieldsActivity.EditTopic -> updateTopic(topicId, fields, uploadingFiles)
            CustomFieldsActivity.Search -> search(fields)
            CustomFieldsActivity.CreatePost -> createPost(topicId, fields, uploadingFiles)
            CustomFieldsActivity.EditPost -> updatePost(topicId, fields, uploadingFiles)
        }
    }

    /**
     * Progress is shown before validation, so every exit path hides it again: the callbacks when a
     * request is sent, and the else branch when validation fails.
     */
    fun createTopic(id: Int, fields: List<TopicField>, uploadingFiles: List<UploadingFileItem>?) {
        viewInterface.setProgressVisible(true)
        val request = CreateTopicRequest(context, id, fields, uploadingFiles)
        // Null means every required custom field is filled, or that no custom fields were loaded
        // (see getFirstNotFilledName).
        val notFilledField: String? = getFirstNotFilledName(request.custom_fields)
        // The request is sent only if the title, the message and all required custom fields are
        // present; the button is disabled only once sending really starts.
        if (request.title.isNotEmpty() && request.message.isNotEmpty() && notFilledField == null) {
            viewInterface.setNextEnabled(false)
            ApiClient.instance.createTopic(request, object : Callback<CreateTopicResponse> {
                override fun onResponse(call: Call<CreateTopicResponse>, response: Response<CreateTopicResponse>) {
                    viewInterface.setProgressVisible(false)
                    viewInterface.setNextEnabled(true)
                    if (response.isSuccessful) {
                        // A successful HTTP response is expected to carry a body. Its success flag
                        // separates a created topic from a refusal whose message is shown as is.
                        if (response.body()!!.success) {
                            viewInterface.topicCreateSuccess(response.body()!!.topic_id, request.title,
                                    response.body()!!.premoderation)
                            // The analytics event is logged only when a topic was really created,
                            // not on refusals or errors.
                            Analytics.facebookUserAction(context, "createTopic")
                        } else {
                            viewInterface.showError(response.body()!!.message)
                        }
                    } else {
                        checkResponse(context, true, this, call, response, object : ErrorUtils.CheckResponseCallback {
                            override fun tokenIsValid(message: String) {
                                viewInterface.showError(message)
                            }
                            override fun tokenIsInvalid() {}
                        })
                    }

                }

                override fun onFailure(call: Call<CreateTopicResponse>, t: Throwable) {
                    viewInterface.setProgressVisible(false)
                    viewInterface.setNextEnabled(true)
                    viewInterface.showError(getMessage(context, t))
                }
            })
        } else {
            // When both title and message are missing, one message names both fields through
            // concat_fields, and the method returns early after hiding progress.
            if (request.title.isEmpty() && request.message.isEmpty()) {
                viewInterface.showError(context.getString(R.string.fields_is_empty,
                        context.getString(R.string.concat_fields,
                                context.getString(R.string.topic_name), context.getString(R.string.description))))
                    viewInterface.setProgressVisible(false)
                    return
            }
            // Otherwise only the first problem is reported, in the order title, description,
            // custom field. For example, an empty message plus an unfilled custom field reports
            // only the description.
            if (request.title.isEmpty()) {
                viewInterface.showError(context.getString(R.string.field_is_empty, context.getString(R.string.topic_name)))
            } else if (request.message.isEmpty()) {
                viewInterface.showError(context.getString(R.string.field_is_empty, context.getString(R.string.description)))
            } else if (notFilledField != null) {
                viewInterface.showError(context.getString(R.string.field_is_empty, notFilledField))
            }

            viewInterface.setProgressVisible(false)
        }
    }

    /**
     * Builds the same request as createTopic and uses the same id both inside the request and as
     * the topic to update. Validation is the same, except that an empty title and an empty message
     * together report only the title.
     */
    fun updateTopic(id: Int, fields: List<TopicField>, uploadingFiles: List<UploadingFileItem>?) {
        viewInterface.setProgressVisible(true)
        val request = CreateTopicRequest(context, id, fields, uploadingFiles)
        val notFilledField: String? = getFirstNotFilledName(request.custom_fields)
        if (request.title.isNotEmpty() && request.message.isNotEmpty() && notFilledField == null) {
            viewInterface.setNextEnabled(false)
            ApiClient.instance.updateTopic(id, request, object : Callback<CommentResponse> {
                override fun onResponse(call: Call<CommentResponse>, response: Response<CommentResponse>) {
                    viewInterface.setProgressVisible(false)
                    viewInterface.setNextEnabled(true)
                    if (response.isSuccessful) {
                        if (response.body()!!.success) {
                            // Only the title goes back to the view, since a CommentResponse
                            // carries no topic id.
                            viewInterface.topicUpdateSuccess(request.title)
                        } else {
                            viewInterface.showError(response.body()!!.message)
                        }
                    } else {
                        checkResponse(context, true, this, call, response, object : ErrorUtils.CheckResponseCallback {
                            override fun tokenIsValid(message: String) {
                                viewInterface.showError(message)
                            }
                            override fun tokenIsInvalid() {}
                        })
                    }

                }

                override fun onFailure(call: Call<CommentResponse>, t: Throwable) {
                    viewInterface.setProgressVisible(false)
                    viewInterface.setNextEnabled(true)
                    viewInterface.showError(getMessage(context, t))
                }
            })
        } else {
            if (request.title.isEmpty()) {
                viewInterface.showError(context.getString(R.string.field_is_empty, context.getString(R.string.topic_name)))
            } else if (request.message.isEmpty()) {
                viewInterface.showError(context.getString(R.string.field_is_empty, context.getString(R.string.description)))
            } else if (notFilledField != null) {
                viewInterface.showError(context.getString(R.string.field_is_empty, notFilledField))
            }

            viewInterface.setProgressVisible(false)
        }
    }

    /**
     * The message comes from the first field of type "fullEdit", and there is no title check. A
     * post needs only a message and the required custom fields, with phone fields exempt when
     * isPost is set.
     */
    fun createPost(topicId: Int, fields: List<TopicField>, uploadingFiles: List<UploadingFileItem>?) {
        viewInterface.setProgressVisible(true)
        val request = CommentModel(context, getKeyword(fields, "fullEdit"), uploadingFiles, fields)
        val notFilledField: String? = getFirstNotFilledName(request.custom_fields)
        if (request.message.isNotEmpty() && notFilledField == null) {
            viewInterface.setNextEnabled(false)
            ApiClient.instance.sendComment(topicId, request, object : Callback<CommentResponse> {
                override fun onResponse(call: Call<CommentResponse>, response: Response<CommentResponse>) {
                    viewInterface.setProgressVisible(false)
                    viewInterface.setNextEnabled(true)
                    // Unlike the topic methods, a body with success = false goes to checkResponse
                    // together with HTTP errors, instead of showing the body's message directly.
                    if (response.isSuccessful && response.body()!!.success) {
                        // postPosition from the response tells the view where the new post landed.
                        viewInterface.postAddSuccess(response.body()!!.postPosition)
                    } else {
                        checkResponse(context, true, this, call, response, object : ErrorUtils.CheckResponseCallback {
                            override fun tokenIsValid(message: String) {
                                viewInterface.showError(message)
                            }
                            override fun tokenIsInvalid() {}
                        })
                    }
                }

                override fun onFailure(call: Call<CommentResponse>, t: Throwable) {
                    viewInterface.setProgressVisible(false)
                    viewInterface.setNextEnabled(true)
                    viewInterface.showError(getMessage(context, t))
                }
            })
        } else {
            if (request.message.isEmpty()) {
                viewInterface.showError(context.getString(R.string.field_is_empty, context.getString(R.string.description)))
            } else if (notFilledField != null) {
                viewInterface.showError(context.getString(R.string.field_is_empty, notFilledField))
            }

            viewInterface.setProgressVisible(false)
        }
    }

    /**
     * Same validation and request building as createPost, but it updates the post with id postId
     * and reports success without any data.
     */
    fun updatePost(postId: Int, fields: List<TopicField>, uploadingFiles: List<UploadingFileItem>?) {
        viewInterface.setProgressVisible(true)
        val request = CommentModel(context, getKeyword(fields, "fullEdit"), uploadingFiles, fields)
        val notFilledField: String? = getFirstNotFilledName(request.custom_fields)
        if (request.message.isNotEmpty() && notFilledField == null) {
            viewInterface.setNextEnabled(false)
            ApiClient.instance.updateComment(postId, request, object : Callback<CommentResponse> {
                override fun onResponse(call: Call<CommentResponse>, response: Response<CommentResponse>) {
                    viewInterface.setProgressVisible(false)
                    viewInterface.setNextEnabled(true)
                    if (response.isSuccessful && response.body()!!.success) {
                        viewInterface.postUpdateSuccess()
                    } else {
                        checkResponse(context, true, this, call, response, object : ErrorUtils.CheckResponseCallback {
                            override fun tokenIsValid(message: String) {
                                viewInterface.showError(message)
                            }
                            override fun tokenIsInvalid() {}
                        })
                    }
                }

                override fun onFailure(call: Call<CommentResponse>, t: Throwable) {
                    viewInterface.setProgressVisible(false)
                    viewInterface.setNextEnabled(true)
                    viewInterface.showError(getMessage(context, t))
                }
            })
        } else {
            if (request.message.isEmpty()) {
                viewInterface.showError(context.getString(R.string.field_is_empty, context.getString(R.string.description)))
            } else if (notFilledField != null) {
                viewInterface.showError(context.getString(R.string.field_is_empty, notFilledField))
            }

            viewInterface.setProgressVisible(false)
        }
    }

    /**
     * The keyword is the selected text of the first "editTitle" field, or "" if there is none.
     */
    fun search(fields: List<TopicField>) {
        val keyword = getKeyword(fields, "editTitle")
        // With no custom fields, fields must be non-empty, because the last entry's boolean is
        // read to choose between searching posts in this forum and searching topics.
        if (!isCustomFields) {
            if (keyword.isEmpty()) {
                viewInterface.showError(context.getString(R.string.keyword_is_empty))
            } else {
                if (fields[fields.size - 1].getSelectedBool(context)) {
                    SearchResultActivity.searchPostsInForum(context, keyword, forumId)
                } else SearchResultActivity.searchTopics(context, keyword, forumId)
            }
        } else {
            val searchFields: ArrayList<SearchField> = ArrayList()

            // The price field is found by TopicField equality against an editNumber field with the
            // first label, or with the second label if the first is absent; isPrice also requires
            // its range to be non-empty.
            var priceFieldPosition = fields.indexOf(TopicField("editNumber", "Цена"))
            if (priceFieldPosition == -1)
                priceFieldPosition = fields.indexOf(TopicField("editNumber", "Оплата"))
            val isPrice = priceFieldPosition != -1 && priceFieldPosition < fields.size && !fields[priceFieldPosition].isRangeEmpty()

            for (f: TopicField in fields) {
                // The text, image and title fields are left out of the structured criteria,
                // because the title travels separately as the keyword.
                if (f.type == "fullEdit" ||
                        f.type == "addImages" ||
                        f.type == "editTitle") continue

                val searchF = SearchField(f)
                // With a price range set, an empty currency field falls back to its first available value
                if (isPrice && f.isCurrency()) {
                    val value = f.getSelectedText()
                    // Example: a price range is set, the currency field is empty and its available
                    // values are ["A", "B"]; the search value becomes "A", so the field is no
                    // longer empty and is kept.
                    if (value.isEmpty() && f.getAvailableValues().size > 0 && f.getAvailableValues()[0].isNotEmpty()) {
                        searchF.searchValue = f.getAvailableValues()[0]
                    }
                }
                // Fields that still have no search value are dropped, so only criteria the user
                // actually set are sent.
                if (!searchF.isEmpty()) {
                    searchFields.add(searchF)
                }
            }

            // If no criterion is left, this falls back to a keyword search of posts in the forum,
            // and it needs a non-empty keyword. Otherwise the fields search runs, even with an
            // empty keyword.
            if (searchFields.isEmpty()) {
                if (keyword.isEmpty()) {
                    viewInterface.showError(context.getString(R.string.keyword_is_empty))
                } else {
                    SearchResultActivity.searchPostsInForum(context, keyword, forumId)
                }
            } else {
                SearchResultActivity.searchPostsWithFields(context, keyword, forumId, searchFields)
            }
        }
    }

    /**
     * Returns the selected text of the first field whose type matches key, or "" if no field
     * matches.
     */
    private fun getKeyword(fields: List<TopicField>, key: String): String {
        for (field in fields) {
            if (field.type == key) return field.getSelectedText()
        }
        return ""
    }

    /**
     * Returns the name of the first visible required field that is not filled, in list order. When
     * isCustomFields is false it always returns null, so nothing is required. When isPost is true,
     * phone fields are never reported; for example, an unfilled required phone field followed by
     * an unfilled required text field named "Model" gives "Model" for a post but the phone field's
     * name for a topic.
     */
    private fun getFirstNotFilledName(fields: List<TopicField>): String? {
        if (isCustomFields) {
            for (field in fields) {
                if (!field.isHidden && !field.requiredIsFilled() && (!isPost || !field.isPhone())) return field.name
            }
        }
        return null
    }
}
