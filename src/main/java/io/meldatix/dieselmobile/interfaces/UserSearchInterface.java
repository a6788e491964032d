/*
 * User search screen that adds no members beyond the list base.
 */
package io.meldatix.dieselmobile.interfaces;

public interface UserSearchInterface extends BaseListInterface {

}
