/*
 * The callback through which AppAsync tasks return their result on the main thread.
 */
package pellerix.commoncore8th.interfaces;

public interface AsyncResponse {
    void processFinish(Object output);
}
