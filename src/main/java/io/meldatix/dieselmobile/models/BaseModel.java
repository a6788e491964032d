/*
 * Shared id and title for the models, layered on BaseErrorResponse.
 */
package io.meldatix.dieselmobile.models;

import io.meldatix.dieselmobile.models.responses.BaseErrorResponse;

public class BaseModel extends BaseErrorResponse {
    public int id;
    public String title;
}
