/**
 * Receives one message object from whoever holds this callback.
 */
public interface Callback
{
	void onMessage(Object msg);
}
