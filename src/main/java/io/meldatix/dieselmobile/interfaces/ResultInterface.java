/*
 * Search results list on the pagination base that takes the words to highlight as a single string.
 */
package io.meldatix.dieselmobile.interfaces;

public interface ResultInterface extends BasePaginationInterface {

    void setHighlightWords(String words);

}
