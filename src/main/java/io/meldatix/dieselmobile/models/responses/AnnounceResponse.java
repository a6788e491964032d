/*
 * Reuses AnnounceModel's fields unchanged as a response type, adding nothing.
 */
package io.meldatix.dieselmobile.models.responses;

import io.meldatix.dieselmobile.models.AnnounceModel;

public class AnnounceResponse extends AnnounceModel
{
}
