package sbgc.service.upgrade;

public interface IProgressListener {
	/**
	 * @return false to ask the running operation to stop
	 */
	boolean onProgressChange(int percent);

	void onProgressFinish(boolean isSuccess);
}
