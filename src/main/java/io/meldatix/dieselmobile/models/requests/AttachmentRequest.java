/*
 * Wraps one attachment string, stored exactly as passed.
 */
package io.meldatix.dieselmobile.models.requests;

public class AttachmentRequest {

    public String attachment;

    public AttachmentRequest(String attachment) {
        this.attachment = attachment;
    }
}
