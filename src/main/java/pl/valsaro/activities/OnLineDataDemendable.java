/*
 * Two ways a download task reports back to its activity: success through showDefault, and failure
 * through showError with a code.
 */
package pl.valsaro.activities;

/**
 * An activity showing data downloaded from the server, told by its task how the download ended.
 */
public interface OnLineDataDemendable {

	/**
	 * @param errorCode one of the NetworkErrors codes
	 */
	void showError(int errorCode);

	void showDefault();
}
